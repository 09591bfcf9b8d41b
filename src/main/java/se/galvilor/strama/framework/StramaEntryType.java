/*
 * Entry type identified by a name, used as a list fragment argument.
 */
package se.galvilor.strama.framework;

public interface StramaEntryType {

    String getName();

}
