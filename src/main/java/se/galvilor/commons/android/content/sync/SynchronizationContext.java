/*
 * Carries the ContentStorage and the nodes found added, updated or deleted while
 * ContentNode.synchronize compares two trees, then applies those changes to local storage in
 * cleanupContent. Each list is created on the first registration and read through counts or
 * read-only views.
 */
package se.galvilor.commons.android.content.sync;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import se.galvilor.commons.android.content.ContentStorage;

public final class SynchronizationContext {
    private final ContentStorage contentStorage;

    private List<ContentNode> addedNodes;
    private List<ContentNode> updatedNodes;
    private List<ContentNode> deletedNodes;

    SynchronizationContext(ContentStorage contentStorage) {
        if (contentStorage == null) {
            throw new IllegalArgumentException("contentStorage cannot be null");
        }

        this.contentStorage = contentStorage;
    }

    /**
     * Added nodes have already been downloaded to their fresh paths by ContentNode before being
     * registered here.
     */
    public void registerAddedNode(ContentNode node) {
        if (this.addedNodes == null) {
            this.addedNodes = new ArrayList<ContentNode>();
        }
        this.addedNodes.add(node);
    }

    public void registerUpdatedNode(ContentNode node) {
        if (this.updatedNodes == null) {
            this.updatedNodes = new ArrayList<ContentNode>();
        }
        this.updatedNodes.add(node);
    }

    public void registerDeletedNode(ContentNode node) {
        if (this.deletedNodes == null) {
            this.deletedNodes = new ArrayList<ContentNode>();
        }
        this.deletedNodes.add(node);
    }

    public ContentStorage getContentStorage() {
        return this.contentStorage;
    }

    /**
     * Deletions run first, so when a local directory gives way to a remote file of the same path,
     * the directory is removed before the file's fresh copy is moved onto that path. Added and
     * updated nodes then have their fresh copies moved into place. An exception stops the
     * remaining steps.
     */
    void cleanupContent() throws IOException {
        if (getDeletedNodesCount() > 0) {
            for (ContentNode contentNode : deletedNodes) {
                contentNode.deleteLocalContent(this);
            }
        }

        if (getAddedNodesCount() > 0) {
            for (ContentNode contentNode : addedNodes) {
                contentNode.refreshLocalContent(this);
            }
        }

        if (getUpdatedNodesCount() > 0) {
            for (ContentNode contentNode : updatedNodes) {
                contentNode.refreshLocalContent(this);
            }
        }
    }

    /**
     * Zero when nothing of that kind was registered.
     */
    int getAddedNodesCount() {
        return this.addedNodes == null ? 0 : this.addedNodes.size();
    }

    int getUpdatedNodesCount() {
        return this.updatedNodes == null ? 0 : this.updatedNodes.size();
    }

    int getDeletedNodesCount() {
        return this.deletedNodes == null ? 0 : this.deletedNodes.size();
    }

    /**
     * Views reflect later registrations; callers cannot modify them.
     */
    List<ContentNode> getAddedNodes() {
        return this.addedNodes == null ? Collections.<ContentNode>emptyList() : Collections.unmodifiableList(this.addedNodes);
    }

    List<ContentNode> getUpdatedNodes() {
        return this.updatedNodes == null ? Collections.<ContentNode>emptyList() : Collections.unmodifiableList(this.updatedNodes);
    }

    List<ContentNode> getDeletedNodes() {
        return this.deletedNodes == null ? Collections.<ContentNode>emptyList() : Collections.unmodifiableList(this.deletedNodes);
    }
}
