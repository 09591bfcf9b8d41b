/*
 * Runs one sync pass. It fetches the remote content tree from ContentStorage and compares it with
 * the local tree through ContentNode.synchronize, which downloads changed files beside their
 * targets and records changes in a SynchronizationContext. It then hands the recorded nodes to a
 * PlistCollector and applies the changes locally, falling back to extracting seed content when
 * applying fails. An optional Listener is told about a missing remote tree, a failed cleanup and
 * seed extraction.
 */
package se.galvilor.commons.android.content.sync;

import android.content.Context;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import se.galvilor.commons.android.ProgressUtility;
import se.galvilor.commons.android.content.ContentStorage;

public final class HashTreeSynchronizer {
    private static final String LOG_TAG = "Galvilor_fw";
    private static final String LOG_CATEGORY = "HashTreeSynchronizer: ";

    public interface Listener {
        void onCleanupFail();
        void onExtractingData();
        void onNoRemoteHashTree();
    }

    private final ContentStorage mContentStorage;
    private final Context mContext;

    private Listener mListener;

    public HashTreeSynchronizer(ContentStorage contentStorage, Context context) {
        if (contentStorage == null) {
            throw new IllegalArgumentException("contentStorage cannot be null.");
        }

        if (context == null) {
            throw new IllegalArgumentException("context cannot be null.");
        }

        mContentStorage = contentStorage;
        mContext = context;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * Returns the remote tree after a successful pass, null when no remote tree could be fetched,
     * or the tree rebuilt from seed content when cleanup failed; IOExceptions thrown while
     * downloading propagate and skip cleanup.
     */
    public ContentNode synchronize(PlistCollector plistCollector, ContentNode localContentTree) throws IOException {
        ContentNode remoteContentTree = mContentStorage.downloadRemoteContentTree();
        if (remoteContentTree == null) {
            onNoRemoteHashTree();
        }
        else {

            // Without a tree from the caller, the saved tree is used, or one built from storage
            // when none was saved.
            if (localContentTree == null) {
                localContentTree = loadLocalContentTree();
            }

            SynchronizationContext syncContext = new SynchronizationContext(mContentStorage);
            // Throws IllegalArgumentException if the two root paths differ.
            localContentTree.synchronize(syncContext, remoteContentTree);

            // Changes are reported before cleanup, so the collector holds them even when cleanup
            // then fails.
            final List<ContentNode> addedNodes = syncContext.getAddedNodes();
            for(ContentNode contentNode : addedNodes) {
                plistCollector.collectAdded(contentNode);
            }
            final List<ContentNode> updatedNodes = syncContext.getUpdatedNodes();
            for(ContentNode contentNode : updatedNodes) {
                plistCollector.collectUpdated(contentNode);
            }
            final List<ContentNode> deletedNodes = syncContext.getDeletedNodes();
            for(ContentNode contentNode : deletedNodes) {
                plistCollector.collectDeleted(contentNode);
            }

            try {
                syncContext.cleanupContent();
            }
            catch(Exception ex) {
                if (Log.isLoggable(LOG_TAG, Log.ERROR)) {
                    Log.e(LOG_TAG, LOG_CATEGORY + "Exception", ex);
                }
                onCleanupFail();

                remoteContentTree = extractContentSeed();
            }
        }
        return remoteContentTree;
    }

    private ContentNode loadLocalContentTree() throws IOException {
        ContentNode localTree = mContentStorage.deserializeLocalContentTree();
        if (localTree == null) {
            localTree = mContentStorage.buildLocalContentTree();
        }
        return localTree;
    }

    private ContentNode extractContentSeed() throws FileNotFoundException, IOException {
        onExtractingData();
        mContentStorage.extractSeedContent(mContext, new ProgressUtility(mContext));
        return mContentStorage.buildLocalContentTree();
    }

    private void onCleanupFail() {
        // Reading the field once means the null check and the call use the same listener even if
        // setListener runs meanwhile.
        Listener listener = mListener;
        if (listener != null) {
            listener.onCleanupFail();
        }
    }

    private void onNoRemoteHashTree() {
        Listener listener = mListener;
        if (listener != null) {
            listener.onNoRemoteHashTree();
        }
    }

    private void onExtractingData() {
        Listener listener = mListener;
        if (listener != null) {
            listener.onExtractingData();
        }
    }
}
