/*
 * Unchecked exception with a fixed message, thrown when stored data contradicts itself.
 */
package se.galvilor.matfestival.util;

public class InconsistentDbException extends IllegalStateException {

    public InconsistentDbException() {
        super("DB is inconsistent");
    }

}
