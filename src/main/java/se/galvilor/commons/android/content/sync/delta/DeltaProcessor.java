/*
 * Applies a downloaded delta ZIP to local content storage in two passes over the same file. The
 * first pass finds the operations list and the new hash tree among the ZIP entries. The second
 * pass uses that list to decide which data entries to write and which paths to delete. Only paths
 * named by an add or update operation are written, and removals run after all extraction is done.
 * The parsed tree stays in this object and can be read afterwards through getContentNode.
 */
package se.galvilor.commons.android.content.sync.delta;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import se.galvilor.commons.android.Constants;
import se.galvilor.commons.android.ProgressUtility;
import se.galvilor.commons.android.content.ContentStorage;
import se.galvilor.commons.android.content.sync.ContentNode;

/**
 * Processes content delta downloaded by {@link DeltaDownloader}.
 */
public class DeltaProcessor {
    private static final String LOG_TAG = "Galvilor_fw";
    private static final String LOG_CATEGORY = "DeltaProcessor: ";

    /**
     * Entry names start with "update.delta", which stripZipEntryPath removes. So
     * "update.delta/metadata.operations" becomes "/metadata.operations", and
     * "update.delta/data/img/a.png" becomes "/data/img/a.png".
     */
    private static final String METADATA_PREFIX = "/metadata";
    private static final String METADATA_OPERATIONS_PATH = METADATA_PREFIX + ".operations";
    private static final String METADATA_HASHTREE_PATH = METADATA_PREFIX + ".hashtree";
    private static final String DATA_DIR = "/data";
    private static final String UPDATE_DELTA_PATH = "update.delta";

    /** Local file storage */
    private final ContentStorage mContentStorage;

    /** To be extracted from delta metadata */
    private FileOperation[] mOperations;

    /** To be extracted from delta metadata */
    private ContentNode mContentTree;

    /** For progress callback */
    private final ProgressUtility progress;

    /**
     * The context is only checked for null and is not stored. progress is not checked, but every
     * progress callback dereferences it.
     */
    public DeltaProcessor(Context ctx, ContentStorage contentStorage, ProgressUtility progress) {
        if (contentStorage == null) throw new IllegalArgumentException("contentStorage cannot be null.");
        if (ctx == null) throw new NullPointerException("context cannot be null.");
        this.progress = progress;
        mContentStorage = contentStorage;
    }

    /**
     * Returns the tree from the most recent processDelta call. It is null before any call, or when
     * that delta had no hash tree entry.
     */
    @SuppressWarnings("javadoc")
    public ContentNode getContentNode() {
        return mContentTree;
    }

    /**
     * Processes content delta.
     * 
     * @param delta Content delta, probably downloaded using {@link DeltaDownloader}
     * @throws IOException If the file cannot be read
     */
    public void processDelta(File delta) throws IOException {
        if (delta == null) throw new IllegalArgumentException("deltaFile cannot be null.");

        final long now = System.currentTimeMillis();

        // Clears results from any earlier delta, so a delta lacking metadata cannot reuse the
        // previous operations or tree.
        mOperations = null;
        mContentTree = null;

        // The metadata may appear after the data entries in the ZIP, so it is read in a full first
        // pass. The file is then reopened, because a ZipInputStream cannot be rewound.
        BufferedInputStream bin = new BufferedInputStream(new FileInputStream(delta), Constants.STREAM_BUFFER_SIZE);
        try {
            extractMetadata(bin);
        } finally {
            bin.close();
        }

        // fetchDeltaContent depends on mOperations, which is only set by the pass above, so the
        // order of these two passes matters.
        bin = new BufferedInputStream(new FileInputStream(delta), Constants.STREAM_BUFFER_SIZE);
        try {
            fetchDeltaContent(bin);
        } finally {
            bin.close();
        }

        if (Log.isLoggable(LOG_TAG, Log.DEBUG))
            Log.d(LOG_TAG, LOG_CATEGORY + "Delta processing finished in " + (System.currentTimeMillis() - now) + "ms");
    }

    /*
     * Reads operations list and hash tree from the delta file.
     */
    private void extractMetadata(InputStream in) throws IOException {
        final ZipInputStream zin = new ZipInputStream(in);

        // available() on the fresh buffered file stream gives the bytes remaining at the start.
        // Later values subtracted from this give an approximate byte position for progress.
        final int totalBytes = in.available();
        int totalRead = 0;
        onProgressMetadata(totalRead, totalBytes);

        for (ZipEntry entry; (entry = zin.getNextEntry()) != null;) {
            // For example, with 1000 bytes at the start and 400 still available, 600 bytes count
            // as read. The figure includes read-ahead buffering.
            totalRead = totalBytes - in.available();
            onProgressMetadata(totalRead, totalBytes);

            final String path = stripZipEntryPath(entry.getName());

            if (METADATA_OPERATIONS_PATH.equals(path)) {
                final Gson gson = new Gson();
                // The reader stops at the end of the current entry because ZipInputStream reports
                // end of stream there. It is not closed, since closing would close zin and end the
                // pass. It decodes with the platform default charset.
                mOperations = gson.fromJson(new java.io.InputStreamReader(zin), FileOperation[].class);

                if (Log.isLoggable(LOG_TAG, Log.DEBUG))
                    Log.d(LOG_TAG, LOG_CATEGORY + "Operations list extracted");
            } else if (METADATA_HASHTREE_PATH.equals(path)) {
                // If both metadata entries are present more than once, the last one read wins.
                mContentTree = ContentNode.deserializeJson(zin);

                if (Log.isLoggable(LOG_TAG, Log.DEBUG))
                    Log.d(LOG_TAG, LOG_CATEGORY + "Hash tree extracted");
            }
        }
    }

    /*
     * Writes added and updated delta content to disk and deletes removed files.
     */
    private void fetchDeltaContent(InputStream in) throws IOException {
        // nothing to do if no operations
        if (mOperations == null || mOperations.length <= 0) return;

        // Both lists are sized for the worst case, where every operation falls into one of them.
        final List<String> addOps = new ArrayList<String>(mOperations.length);
        final List<String> delOps = new ArrayList<String>(mOperations.length);

        if (Log.isLoggable(LOG_TAG, Log.DEBUG))
            Log.d(LOG_TAG, LOG_CATEGORY + "Fetching " + mOperations.length + " operations script");

        for (FileOperation fo : mOperations) {
            // Null array elements, such as those from JSON nulls, are skipped.
            if (fo == null) continue;

            // An operation whose path has a ".." segment is dropped before it can cause a write or
            // a delete.
            if (leavesContentStorage(fo.path)) {
                if (Log.isLoggable(LOG_TAG, Log.WARN))
                    Log.w(LOG_TAG, LOG_CATEGORY + "Ignoring operation outside content storage: " + fo.path);
                continue;
            }

            // Add and update are treated the same way: the entry is written, and any existing file
            // is overwritten. Type codes other than "a", "u" and "r" are silently ignored.
            if (FileOperation.OPERATION_ADD.equals(fo.type)) {
                if (Log.isLoggable(LOG_TAG, Log.VERBOSE))
                    Log.v(LOG_TAG, LOG_CATEGORY + "Operation add " + fo.path);

                addOps.add(fo.path);
            } else if (FileOperation.OPERATION_UPDATE.equals(fo.type)) {
                if (Log.isLoggable(LOG_TAG, Log.VERBOSE))
                    Log.v(LOG_TAG, LOG_CATEGORY + "Operation update " + fo.path);

                addOps.add(fo.path);
            } else if (FileOperation.OPERATION_REMOVE.equals(fo.type)) {
                if (Log.isLoggable(LOG_TAG, Log.VERBOSE))
                    Log.v(LOG_TAG, LOG_CATEGORY + "Operation remove " + fo.path);

                delOps.add(fo.path);
            }
        }

        if (Log.isLoggable(LOG_TAG, Log.DEBUG))
            Log.d(LOG_TAG, LOG_CATEGORY + "Extracting new contents");

        int progress = 0;

        // This is a fresh pass over the reopened file, starting again from the first entry.
        final ZipInputStream zin = new ZipInputStream(in);

        for (ZipEntry entry; (entry = zin.getNextEntry()) != null;) {
            final String path = stripZipEntryPath(entry.getName());

            if (Log.isLoggable(LOG_TAG, Log.VERBOSE))
                Log.v(LOG_TAG, LOG_CATEGORY + "Delta zip entry: " + path);

            // Removes the first "/data", so "/data/img/a.png" becomes "/img/a.png". That is the
            // form used in operation paths and by ContentStorage.
            final String uriPath = path.replaceFirst(DATA_DIR, "");

            // Only paths listed by an add or update operation are written. Every other entry,
            // including the two metadata entries, falls through to the warning.
            if (addOps.contains(uriPath)) {
                if (Log.isLoggable(LOG_TAG, Log.VERBOSE))
                    Log.v(LOG_TAG, LOG_CATEGORY + "Writing content to " + uriPath);

                final File outfile = mContentStorage.getAbsoluteLocalPath(uriPath);

                // Directory entries only create directories. For file entries,
                // FileUtils.openOutputStream also creates any missing parent directories.
                if (entry.isDirectory()) {
                    outfile.mkdirs();
                } else {
                    // IOUtils.copy reads until the end of the current entry. Closing bout closes
                    // only the file, not zin.
                    final BufferedOutputStream bout = new BufferedOutputStream(FileUtils.openOutputStream(outfile), Constants.STREAM_BUFFER_SIZE);
                    try {
                        IOUtils.copy(zin, bout);
                    } finally {
                        bout.close();
                    }
                }
            } else {
                if (Log.isLoggable(LOG_TAG, Log.WARN))
                    Log.w(LOG_TAG, LOG_CATEGORY + "File missing from meta description: " + uriPath);
            }

            // Every ZIP entry counts one step, whether it was written or not, measured against the
            // number of operations.
            onProgress(++progress, mOperations.length);
            if (Log.isLoggable(LOG_TAG, Log.DEBUG))
                Log.d(LOG_TAG, LOG_CATEGORY + uriPath + " - progress " + progress + " from " + mOperations.length * 2);
        }

        if (Log.isLoggable(LOG_TAG, Log.DEBUG))
            Log.d(LOG_TAG, LOG_CATEGORY + "Deleting unnecessary contents");

        // Deletions run only after every entry has been extracted.
        for (String path : delOps) {
            mContentStorage.deleteLocal(path);
            onProgress(++progress, mOperations.length);
        }

        // Reports the stage as complete, whatever count the steps above reached.
        onProgress(mOperations.length, mOperations.length);
    }

    /*
     * Operation progress callbacks.
     */

    private void onProgressMetadata(int step, int totalSteps) {
        progress.notifySyncProgress(ProgressUtility.PROGRESS_STAGE_DELTA_EXTRACT, step, totalSteps);
    }

    private void onProgress(int step, int totalSteps) {
        progress.notifySyncProgress(ProgressUtility.PROGRESS_STAGE_DELTA_EXECUTE, step, totalSteps);
    }

    /*
     * Other utility methods.
     */

    private static String stripZipEntryPath(String path) {
        // replaceFirst takes a regular expression, so the "." in UPDATE_DELTA_PATH matches any
        // single character.
        return path.replaceFirst(UPDATE_DELTA_PATH, "");
    }

    /**
     * Splits on "/" and looks for an exact ".." segment. "img/../../x" returns true, "a..b/c"
     * returns false, and null returns false.
     */
    private static boolean leavesContentStorage(String path) {
        if (path == null) return false;
        for (String segment : path.split("/")) {
            if ("..".equals(segment)) return true;
        }
        return false;
    }

    /*
     * File operations list definitions, used for parsing the file list JSON.
     */

    private static final class FileOperation implements Serializable {
        /** File marked for addition by server */
        public static final String OPERATION_ADD = "a";
        /** File marked for update by server */
        public static final String OPERATION_UPDATE = "u";
        /** File marked for removal by server */
        public static final String OPERATION_REMOVE = "r";

        /**
         * Gson fills these public fields from each JSON object through the no-argument
         * constructor. type is one of the three codes above.
         */
        public String type;
        public String path;

        public FileOperation() { }

        @Override
        public String toString() {
            return type + ": " + path;
        }
    }
}
