/*
 * Gathers the paths of changed .plist files into added, updated and deleted lists by walking each
 * reported node's subtree down to its leaves. Lists are created on first use and kept free of
 * duplicates, and adding a path to one list can remove it from another.
 */
package se.galvilor.commons.android.content.sync;

import java.util.ArrayList;
import java.util.List;

public final class PlistCollector {
    List<String> addedPlistFiles;
    List<String> updatedPlistFiles;
    List<String> deletedPlistFiles;

    /**
     * Clears the lists but keeps them; a list never used stays null.
     */
    public void reset() {
        if (addedPlistFiles != null) {
            addedPlistFiles.clear();
        }
        if (updatedPlistFiles != null) {
            updatedPlistFiles.clear();
        }
        if (deletedPlistFiles != null) {
            deletedPlistFiles.clear();
        }
    }

    public PlistCollector() {
    }

    public void collectAdded(ContentNode contentNode) {
        if (addedPlistFiles == null) {
            addedPlistFiles = new ArrayList<String>();
        }
        searchTreeForPlistFiles(contentNode, this.addedPlistFiles);
    }

    public void collectUpdated(ContentNode contentNode) {
        if (updatedPlistFiles == null) {
            updatedPlistFiles = new ArrayList<String>();
        }
        searchTreeForPlistFiles(contentNode, this.updatedPlistFiles);
    }

    public void collectDeleted(ContentNode contentNode) {
        if (deletedPlistFiles == null) {
            deletedPlistFiles = new ArrayList<String>();
        }
        searchTreeForPlistFiles(contentNode, this.deletedPlistFiles);
    }

    private void searchTreeForPlistFiles(ContentNode contentNode, List<String> plistFiles) {
        if (contentNode.isLeaf()) {
            String path = contentNode.getPath();
            // Only leaves count, the suffix match is case-sensitive, and a path already present is
            // skipped.
            if (path.endsWith(".plist") && !plistFiles.contains(path)) {
                this.addToCollection(plistFiles, path);
            }
        } else {
            int childrenCount = contentNode.getChildrenCount();
            for (int i = 0; i < childrenCount; i++) {
                searchTreeForPlistFiles(contentNode.getChild(i), plistFiles);
            }
        }
    }

    /**
     * Resolves conflicts between lists: deleting removes the path from added and updated, adding
     * removes it from deleted, and an update removes it from deleted and is dropped when the path
     * is already added. For example, collecting a.plist as added and then as deleted leaves it
     * only in deleted.
     */
    private void addToCollection(List<String> collection, String path) {
        if (collection == this.deletedPlistFiles) {
            if (addedPlistFiles != null && addedPlistFiles.contains(path)) {
                addedPlistFiles.remove(path);
            }
            if (updatedPlistFiles != null && updatedPlistFiles.contains(path)) {
                updatedPlistFiles.remove(path);
            }
        } else if (collection == addedPlistFiles) {
            if (deletedPlistFiles != null && deletedPlistFiles.contains(path)) {
                deletedPlistFiles.remove(path);
            }
        } else if (collection == updatedPlistFiles) {
            if (deletedPlistFiles != null && deletedPlistFiles.contains(path)) {
                deletedPlistFiles.remove(path);
            }

            if (addedPlistFiles != null && addedPlistFiles.contains(path)) {
                //if item already contained in addedPlistFiles then there is no reasong to add it here as well.
                return;
            }
        }
        collection.add(path);
    }

    /**
     * Non-leaf nodes are never plist nodes, whatever their path.
     */
    public static boolean isPlistNode(ContentNode contentNode) {
        return contentNode.isLeaf() ? contentNode.getPath().endsWith(".plist") : false;
    }
}
