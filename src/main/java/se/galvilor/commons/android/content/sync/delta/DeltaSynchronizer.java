package se.galvilor.commons.android.content.sync.delta;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.Iterator;
import java.util.Properties;

import se.galvilor.commons.android.AppUtil;
import se.galvilor.commons.android.Constants;
import se.galvilor.commons.android.Preferences;
import se.galvilor.commons.android.ProgressUtility;
import se.galvilor.commons.android.content.ContentStorage;
import se.galvilor.commons.android.content.sync.ContentHash;
import se.galvilor.commons.android.content.sync.ContentNode;
import se.galvilor.commons.android.content.sync.PlistCollector;

/**
 * Provides synchronization of remotely stored content by investigating changes between two hash trees.
 */
public class DeltaSynchronizer {
    /**
     * Listener that can be used to get events fired during synchronization.
     */
    public static interface Listener {
        /**
         * Each error callback is followed by a null return, except
         * onDeltaOperationsProcessingError, which precedes a rethrown IOException.
         */
        void onDownloadProgress(long incrementalBytes, long totalBytes);
        void onNoRemoteHashTree();
        void onDeltaDownloadError();
        void onDeltaOperationsProcessingError();
        void onFinalHashDoesNotMatch();
    }

    private static final String LOG_TAG = "Galvilor_fw";
    private static final String LOG_CATEGORY = "DeltaSynchronizer: ";

    /** Property key for app name. */
    private static final String PROP_APP_NAME = "sw.comm.sync.delta.app_name";
    /** Property key for delta web service URL. */
    private static final String PROP_DELTA_URL = "sw.comm.sync.delta.url";
    /**
     * Missing or empty means false; Boolean.parseBoolean gives true only for "true" in any letter
     * case, so any other text also means false.
     */
    private static final String PROP_DELTA_DEBUG = "build.mode";

    private final ContentStorage mContentStorage;
    private final Context mContext;
    private final String mAppName;
    private final String mDeltaUrl;
    private final boolean mUseDebugMode;
    private Listener mListener;
    private final ProgressUtility progressUtility;

    /**
     * @param contentStorage content storage
     * @param context the context of the calling application
     * @param properties must contain the {@link #PROP_APP_NAME} and {@link #PROP_DELTA_URL} keys. The
     *            {@link #PROP_DELTA_DEBUG} can be set to configure the web service debug output
     * @return a new synchronizer instance
     */
    public static DeltaSynchronizer newInstance(final ContentStorage contentStorage,
                                                final Context context,
                                                final Properties properties,
                                                final ProgressUtility progressUtility) {
        // progressUtility is not checked here and is passed on as given, so it may be null.
        if (contentStorage == null) {
            throw new IllegalArgumentException("contentStorage cannot be null.");
        }
        if (context == null) {
            throw new IllegalArgumentException("context cannot be null.");
        }
        if (properties == null) {
            throw new IllegalArgumentException("properties cannot be null.");
        }

        final String appName = properties.getProperty(PROP_APP_NAME);
        if (TextUtils.isEmpty(appName)) {
            throw new IllegalArgumentException("properties must contian value for key " + PROP_APP_NAME + ".");
        }

        final String deltaUrl = properties.getProperty(PROP_DELTA_URL);
        if (TextUtils.isEmpty(deltaUrl)) {
            throw new IllegalArgumentException("properties must contian value for key " + PROP_DELTA_URL + ".");
        }

        final String useDebugStr = properties.getProperty(PROP_DELTA_DEBUG);
        final boolean useDebug;
        if (TextUtils.isEmpty(useDebugStr)) {
            useDebug = false;
        } else {
            useDebug = Boolean.parseBoolean(useDebugStr);
        }
        return new DeltaSynchronizer(contentStorage, context, appName, deltaUrl, useDebug, progressUtility);
    }

    /**
     * Does no validation; callers other than newInstance must supply non-empty appName and
     * deltaUrl and non-null storage and context.
     */
    DeltaSynchronizer(final ContentStorage contentStorage,
                      final Context context,
                      final String appName,
                      final String deltaUrl,
                      final boolean useDebugMode,
                      final ProgressUtility progressUtility) {
        mContentStorage = contentStorage;
        mContext = context;
        mAppName = appName;
        mDeltaUrl = deltaUrl;
        mUseDebugMode = useDebugMode;
        this.progressUtility = progressUtility;
    }

    /**
     * Sets an event listener to this instance.
     *
     * @param listener the event listener
     */
    public void setListener(final Listener listener) {
        mListener = listener;
    }

    /**
     * Synchronizes the content in the {@link ContentStorage} with the content stored at the URL provided at construction time.
     *
     * @param plistCollector collects added, deleted and updated nodes
     * @param localContentTree the local content tree or null if the tree should be read from disk
     * @param progressUtility used to report progress while downloading and processing the delta
     * @return the new local content tree or null if anything went wrong
     * @throws IOException if an I/O error occurs
     */
    @TargetApi(Build.VERSION_CODES.FROYO)
    public ContentNode synchronize(final PlistCollector plistCollector,
                                   final ContentNode localContentTree,
                                   final ProgressUtility progressUtility) throws IOException {
        // Get the latest content tree hash for later validation
        final ContentHash finalHash = mContentStorage.downloadRemoteRootHash();
        // Without the remote root hash the result cannot be validated, so the sync stops before
        // any local tree is loaded or anything is downloaded.
        if (finalHash == null) {
            onNoRemoteHashTree();
            return null;
        }

        final ContentNode localContentTreeInternal;
        // Null means the tree is read from its serialized form, or rebuilt from local files if
        // none exists.
        if (localContentTree == null) {
            localContentTreeInternal = loadLocalContentTree();
        } else {
            localContentTreeInternal = localContentTree;
        }

        // Prepare the delta request
        final DeltaDownloader.DeltaRequest request = new DeltaDownloader.DeltaRequest();
        request.setAppName(mAppName);
        request.setAppVersionName(AppUtil.getAppVersionName(mContext));
        request.setAppVersionCode(AppUtil.getAppVersionCode(mContext));
        request.setFrameworkVersion(Constants.FRAMEWORK_VERSION);
        // Get the timestamp of the last sync option
        request.setLastUpdate(Preferences.readSyncDate(mContext));
        // Set the new ID
        request.setNewRootHash(finalHash);
        // The the current value of the local content tree as start value
        request.setOldRootHash(localContentTreeInternal.getHash());

        request.setLocalContentTree(localContentTreeInternal);
        request.setUseDebugMode(mUseDebugMode);

        // Execute the web service request
        final URL url = new URL(mDeltaUrl);

        // Download the delta file and store it to a cache file
        final DeltaDownloader downloader = new DeltaDownloader(mContext, progressUtility);
        final File cacheDir;
        // getExternalCacheDir exists only from API 8 (FROYO); older releases build the same path
        // by hand and create it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            cacheDir = mContext.getExternalCacheDir();
        } else {
            cacheDir = new File(Environment.getExternalStorageDirectory(), "/Android/data/" + mContext.getApplicationInfo().packageName + "/cache/");
            cacheDir.mkdirs();
        }
        // If cacheDir is null, createTempFile uses the system temporary directory instead.
        final File cacheFile = File.createTempFile("delta", null, cacheDir);
        final OutputStream output = new BufferedOutputStream(new FileOutputStream(cacheFile), Constants.STREAM_BUFFER_SIZE);
        // A DeltaSynchronizationException discards the partial file and returns null; other
        // IOExceptions from the download discard it too and reach the caller.
        try {
            downloader.download(url, request, output);
        } catch (final DeltaSynchronizationException e) {
            onDeltaDownloadError();
            cacheFile.delete();

            return null;
        } catch (final IOException e) {
            cacheFile.delete();
            throw e;
        } finally {
            // Closing flushes the buffered bytes, so the processor reads the complete delta file.
            output.close();
        }

        // Process all delta operations
        ContentNode newLocalContentTree;
        // The outer finally deletes the delta file whether processing succeeds or throws.
        try {
            final DeltaProcessor deltaProcessor = new DeltaProcessor(mContext, mContentStorage, progressUtility);
            try {
                deltaProcessor.processDelta(cacheFile);
                newLocalContentTree = deltaProcessor.getContentNode();
            } catch (final IOException e) {
                onDeltaOperationsProcessingError();
                throw e;
            }
        } finally {
            cacheFile.delete();
        }

        // Rebuilding must come after processing so the hashes reflect the files the delta changed.
        if (newLocalContentTree == null) {
            // Build hash tree once processing is complete
            newLocalContentTree = mContentStorage.buildLocalContentTree();
        } else if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, LOG_CATEGORY + "Relying on hash tree from delta file.");
        }
        // The diff is against the tree from before this sync, so the collector receives only
        // changes made by this delta.
        updatePlistInformation(plistCollector, localContentTreeInternal, newLocalContentTree);

        if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
            logContentTree(newLocalContentTree);
        }

        // Storage and plistCollector have already been changed at this point; a mismatch affects
        // only the return value and the listener.
        if (!newLocalContentTree.getHash().equals(finalHash)) {
            onFinalHashDoesNotMatch();

            return null;
        }

        return newLocalContentTree;
    }

    /**
     * Merge walk over two child lists that must both be sorted by NODE_ALPHA_PATH_COMPARATOR,
     * which must also order null after every node. A null node marks an exhausted side, so the
     * remaining nodes of the other side become added or deleted. Example: old [a,b,d], new [a,c,d]
     * gives a equal, b deleted, c added, d equal. Subtrees with equal hashes are skipped entirely.
     */
    private void updatePlistInformation(final PlistCollector plistCollector, final ContentNode oldTree, final ContentNode newTree) {
        final Iterator<ContentNode> oldIterator = oldTree.getChildren().iterator();
        final Iterator<ContentNode> newIterator = newTree.getChildren().iterator();

        boolean oldHasNext = oldIterator.hasNext();
        boolean newHasNext = newIterator.hasNext();

        boolean advanceOld = true;
        boolean advanceNew = true;

        ContentNode oldNode = null;
        ContentNode newNode = null;

        // Only the side that advanced refreshes its hasNext flag; the other keeps its current node
        // for the next comparison.
        while (oldHasNext || newHasNext) {
            if (advanceOld) {
                if (oldHasNext) {
                    oldNode = oldIterator.next();
                } else {
                    oldNode = null;
                }
            }
            if (advanceNew) {
                if (newHasNext) {
                    newNode = newIterator.next();
                } else {
                    newNode = null;
                }
            }

            final int nodesComparison = ContentNode.NODE_ALPHA_PATH_COMPARATOR.compare(oldNode, newNode);
            if (nodesComparison > 0) {
                // Old node is greater, new case
                plistCollector.collectAdded(newNode);

                advanceOld = false;
                advanceNew = true;
                newHasNext = newIterator.hasNext();
            } else if (nodesComparison < 0) {
                // New node is greater, delete case
                plistCollector.collectDeleted(oldNode);

                advanceOld = true;
                advanceNew = false;
                oldHasNext = oldIterator.hasNext();
            } else {
                // No new or deleted nodes, possible content change
                if (!oldNode.getHash().equals(newNode.getHash())) {
                    if (oldNode.isLeaf()) {
                        // Update case
                        plistCollector.collectUpdated(oldNode);
                    } else {
                        updatePlistInformation(plistCollector, oldNode, newNode);
                    }
                }
                advanceOld = true;
                advanceNew = true;
                oldHasNext = oldIterator.hasNext();
                newHasNext = newIterator.hasNext();
            }
        }
    }

    /**
     * Prefers the serialized tree, because rebuilding hashes every local file.
     */
    private ContentNode loadLocalContentTree() throws IOException {
        ContentNode rootNode = mContentStorage.deserializeLocalContentTree();
        if (rootNode == null) {
            // Build content tree from all available local files and hash them
            rootNode = mContentStorage.buildLocalContentTree();
        }
        return rootNode;
    }

    /**
     * Reading the listener into a local keeps the null check and the call on the same instance
     * even if setListener runs in between.
     */
    private void onNoRemoteHashTree() {
        final Listener listener = mListener;
        if (listener != null) {
            listener.onNoRemoteHashTree();
        }
    }

    private void onDeltaDownloadError() {
        final Listener listener = mListener;
        if (listener != null) {
            listener.onDeltaDownloadError();
        }
    }

    private void onDeltaOperationsProcessingError() {
        final Listener listener = mListener;
        if (listener != null) {
            listener.onDeltaOperationsProcessingError();
        }
    }

    private void onFinalHashDoesNotMatch() {
        final Listener listener = mListener;
        if (listener != null) {
            listener.onFinalHashDoesNotMatch();
        }
    }

    /**
     * Depth-first, parent before children, one log line per node.
     */
    private static void logContentTree(final ContentNode rootNode) {
        Log.v(LOG_TAG, LOG_CATEGORY + rootNode.toString());

        for (int i = 0; i < rootNode.getChildrenCount(); i++) {
            logContentTree(rootNode.getChild(i));
        }
    }
}
