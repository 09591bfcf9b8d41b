/*
 * Keeps database tables in step with plist files. Each DataType names one plist path, and every
 * callback receives a list of changed paths and acts only on the data types whose path is in that
 * list. Added files are parsed into their tables one type at a time through
 * PlistToDataTableAdapter, with progress reported per type. Deleted files have their rows removed
 * through each type's onPlistFileDeleted inside one DbBatchHelper, and an update runs deletion and
 * then parsing. Any failure is rethrown as RuntimeException, and progressUtility is optional,
 * checked for null at each use.
 */
package se.galvilor.commons.android.content.db;

import android.util.Log;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import se.galvilor.commons.android.ProgressUtility;
import se.galvilor.commons.android.GalvilorApplication;
import se.galvilor.commons.android.content.ContentStorage;
import se.galvilor.commons.android.content.PlistWatcher;

public class DataBasePlistWatcher implements PlistWatcher {
    private static final String LOG_CATEGORY = DataBasePlistWatcher.class.getSimpleName() + ": ";
    private static final String LOG_TAG = "Galvilor_fw";

    /**
     * Iteration order of this collection sets the order in which types are parsed and in which
     * rows are deleted.
     */
    protected Collection<DataType> mDataTypes;
    protected final ContentStorage mContentStorage;
    protected final GalvilorApplication mApplication;

    /**
     * May stay null; without it parsing and deletion still run, just with no progress reports.
     */
    protected ProgressUtility progressUtility;

    @Override
    public void setProgressUtility(ProgressUtility progressUtility) {
        this.progressUtility = progressUtility;
    }

    public DataBasePlistWatcher(final ContentStorage contentStorage, final GalvilorApplication application,
                                final Collection<DataType> dataTypes) {
        this.mDataTypes = dataTypes;
        this.mContentStorage = contentStorage;
        this.mApplication = application;
    }

    @Override
    public void onPlistFileAdded(final List<String> files) {
        long timestamp = 0;

        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, LOG_CATEGORY + "Added " + files.size() + " files");
            Log.d(LOG_TAG, LOG_CATEGORY + "Starting parsing...");
            timestamp = System.currentTimeMillis();
        }

        if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
            Log.v(LOG_TAG, LOG_CATEGORY + "Files added: " + Arrays.toString(files.toArray()));
        }

        String path;

        int dataTypeIndex = 0;
        if (progressUtility != null) {
            // Set once before the loop; the per-type index below then moves through every data
            // type, parsed or not.
            progressUtility.setPlistFilesCount(mDataTypes.size() - 1);
        }

        for (DataType dataType : mDataTypes) {
            if (progressUtility != null) {
                progressUtility.setCurrentPlistFileIndex(dataTypeIndex);
            }

            path = dataType.getPlistPath();

            // If the file was added, parse and store it in the database.
            if (files.contains(path)) {
                // A new adapter per type, given the same progress utility, so it can report
                // progress within that file.
                PlistToDataTableAdapter adapter = new PlistToDataTableAdapter(mContentStorage, mApplication, dataType, progressUtility);
                try {
                    adapter.parse(path);
                } catch (Exception e) {
                    // The first failed parse stops the loop, so types after it in the collection
                    // are not parsed in this call.
                    throw new RuntimeException(e);
                }
            }

            if (progressUtility != null) {
                // Each type ends with a full-stage report, so types whose files were not added
                // still advance the progress.
                progressUtility.notifySyncProgress(ProgressUtility.PROGRESS_STAGE_PARSE_PLIST, 1000, 1000);
            }

            dataTypeIndex++;
        }

        if (progressUtility != null) {
            progressUtility.notifySyncProgress(ProgressUtility.PROGRESS_STAGE_PARSE_PLIST, 1000, 1000);
        }

        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, LOG_CATEGORY + "Parsing finished in " + (System.currentTimeMillis() - timestamp) + "ms");
        }
    }

    @Override
    public void onPlistFileDeleted(final List<String> files) {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, LOG_CATEGORY + "deleted " + files.size() + " files");
        }

        if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
            Log.v(LOG_TAG, LOG_CATEGORY + "Files deleted: " + Arrays.toString(files.toArray()));
        }

        // All deletions share one batch. It is committed only if every data type succeeds;
        // otherwise it is rolled back and the failure ends the call, as a parse failure does.
        final DbBatchHelper dbHelper = ContentProviderBase.createDbBatchHelper(mApplication, mDataTypes, mApplication
                .getDatabaseVersion());
        try {
            String path;
            for (DataType dataType : mDataTypes) {
                path = dataType.getPlistPath();

                // If a plist file was deleted, remove its contents from the database.
                if (files.contains(path)) {
                    dataType.onPlistFileDeleted(dbHelper);
                }
            }

            dbHelper.commit();
        } catch (Exception e) {
            dbHelper.rollback();
            throw new RuntimeException(e);
        } finally {
            dbHelper.close();
        }

        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            // The count is read after close, from the helper object rather than the database.
            Log.d(LOG_TAG, LOG_CATEGORY + dbHelper.getRecordsDeletedCount() + " records deleted from the database.");
        }
    }

    @Override
    public void onPlistFileUpdated(final List<String> files) {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, LOG_CATEGORY + "updated " + files.size() + " files");
        }

        if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
            Log.v(LOG_TAG, LOG_CATEGORY + "Files updated: " + Arrays.toString(files.toArray()));
        }

        // First remove all contents from the updated plist files.
        onPlistFileDeleted(files);

        // ... and then parse it again.
        onPlistFileAdded(files);
    }

    /**
     * No work is needed when a batch of file changes ends.
     */
    @Override
    public void onFinished() {
    }
}
