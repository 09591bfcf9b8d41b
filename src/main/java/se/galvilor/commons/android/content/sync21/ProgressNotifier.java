package se.galvilor.commons.android.content.sync21;

/**
 * Receives progress as a percentage from 0 to 100.
 */
public interface ProgressNotifier {
    /**
     * Notify progress.
     *
     * @param progress
     *            a value between 0 and 100 representing the notified progress
     *            in percent.
     */
    void notifyProgress(int progress);
}
