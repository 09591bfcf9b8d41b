/*
 * A checked exception that DeltaDownloader throws when the synchronization server answers outside
 * the 2xx range.
 */
package se.galvilor.commons.android.content.sync.delta;

public class DeltaSynchronizationException extends Exception {
    private static final long serialVersionUID = -1922128198201876329L;

    public DeltaSynchronizationException() {
        super();
    }

    public DeltaSynchronizationException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public DeltaSynchronizationException(String detailMessage) {
        super(detailMessage);
    }

    public DeltaSynchronizationException(Throwable throwable) {
        super(throwable);
    }

}
