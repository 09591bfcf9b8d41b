package se.galvilor.commons.android.content.sync;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Class represents single content element on web site.
 * It can be The whole Web Site, a dir or a single file
 * Content elements can be organized into a tree.
 * In this case entire website is represented by root node of the tree
 * and every child node of the root node represents content on first level of web site.
 * Non-leaf nodes of the tree represent directories on web site, and leaf nodes represent files.
 */
public final class ContentNode implements Serializable {
    //serialVersionUID is used by java framework serialization
    private static final long serialVersionUID = 3559130007142381416L;

    /**
     * Suffix attached to name of the file or directory where freshly downloaded content is kept
     * until it replaces the local content.
     */
    public static final String FRESH_CONTENT_SUFFIX = "_fresh";

    /**
     * Comparator to sort children collection inside content node.
     * This comparator compares this nodes by path alphabetically.
     */
    public static final Comparator<ContentNode> NODE_ALPHA_PATH_COMPARATOR = new Comparator<ContentNode>() {
        @Override
        /**
         * Performs comprasion of two ContentNode instances.
         * @return 0 if nodes are equal
         *         1 if first is null and second not
         *         -1 if first is not null and second is
         */
        public int compare(ContentNode node1, ContentNode node2) {
            int result;
            if (node1 == node2) {
                result = 0;
            }
            else if (node1 == null && node2 != null) {
                result = 1;
            }
            else if (node1 != null && node2 == null) {
                result = -1;
            }
            else {
                final String path1 = node1.path;
                final String path2 = node2.path;
                result = path1.compareToIgnoreCase(path2);
                //paths that differ only in case are different nodes
                if (result == 0) {
                    result = path1.compareTo(path2);
                }
            }
            return result;
        }
    };

    //child nodes of this node, null while there are none
    private List<ContentNode> children = null;
    //path to this node on remote website
    private final String path;
    //hash representing this node
    private final ContentHash hash;

    public ContentNode(String path, ContentHash hash) {
        if (TextUtils.isEmpty(path)) {
            throw new IllegalArgumentException("path cannot be empty.");
        }

        if (hash == null) {
            throw new IllegalArgumentException("hash cannot be null.");
        }

        this.path = path;
        this.hash = hash;
    }

    public List<ContentNode> getChildren() {
        return children == null ? Collections.<ContentNode>emptyList() : Collections.unmodifiableList(children);
    }

    public int getChildrenCount() {
        return this.children == null ? 0 : this.children.size();
    }

    public ContentNode getChild(int index) {
        if (this.children == null || index < 0 || index >= this.children.size()) {
            throw new IndexOutOfBoundsException();
        }
        return children.get(index);
    }

    public void addChild(ContentNode childNode) {
        if (childNode != null) {
            if (children == null) {
                children = new ArrayList<>();
            }
            children.add(childNode);
        }
    }

    public void addChildren(Collection<ContentNode> children) {
        if (children != null && children.size() != 0) {
            if (this.children == null) {
                this.children = new ArrayList<>();
            }
            this.children.addAll(children);
        }
    }

    public boolean isLeaf() {
        return getChildrenCount() == 0;
    }

    public String getPath() {
        return path;
    }

    public ContentHash getHash() {
        return hash;
    }

    @Override
    public String toString() {
        return "ContentNode[" + this.path + " " + this.hash.toString() + "]";
    }

    void download(SynchronizationContext syncContext) throws java.io.IOException {
        if (syncContext == null) {
            throw new IllegalArgumentException("syncContext cannot be null");
        }

        downloadPrivate(syncContext);
    }

    /**
     * Synchronize local copy of collection with remote copy and downloads fresh content if need be.
     * @param syncContext SynchronizationContext reference that will be used to register changes found during synchronization.
     * @param remoteNode ContentNode reference that represents remote content.
     * @throws java.io.IOException when fresh content cannot be downloaded.
     */
    void synchronize(SynchronizationContext syncContext, ContentNode remoteNode) throws java.io.IOException {
        if (syncContext == null) {
            throw new IllegalArgumentException("syncContext cannot be null");
        }

        if (remoteNode == null) {
            throw new IllegalArgumentException("remoteNode cannot be null");
        }

        synchronizePrivate(syncContext, remoteNode);
    }

    void refreshLocalContent(SynchronizationContext syncContext) throws IOException {
        assert syncContext != null;
        // A folder's fresh content lies beside each of its files, where downloadPrivate put it.
        if (!isLeaf()) {
            for (ContentNode child : children) {
                child.refreshLocalContent(syncContext);
            }
            return;
        }
        final String source = getFreshPath(this.path);
        syncContext.getContentStorage().moveLocal(source, this.path);
    }

    void deleteLocalContent(SynchronizationContext syncContext) throws IOException {
        assert syncContext != null;
        syncContext.getContentStorage().deleteLocal(this.path);
    }

    void print(PrintStream ps, int indent) {
        ps.print(createIndent(indent));
        ps.print("path: ");
        ps.println(this.path);
        ps.print(createIndent(indent));
        ps.print("hash: ");
        ps.println(this.hash);
        ps.print(createIndent(indent));
        ps.print("children count: ");
        ps.println(this.getChildrenCount());

        if (this.getChildrenCount() > 0) {
            for (ContentNode child : children) {
                child.print(ps, indent + 1);
            }
        }
        else {
            ps.println(" ");
        }
    }

    private void synchronizePrivate(SynchronizationContext syncContext, ContentNode remoteNode) throws java.io.IOException {
        //one instance of ContentNode represents one node of some content collection.
        //two instances of the same node (like this and remoteNode in this method) are equivalent if they
        //have the same path and hash. Trying to synchronize local and remote nodes that have different paths is illegal.
        if (!this.path.equals(remoteNode.path)) {
            throw new IllegalArgumentException("remoteNode should represent the same content path. Path expected: " + this.path + ". Actual remote path: " + remoteNode.path + ".");
        }

        //if local and remote nodes with the same path have the same hash, it means that it has the same content collection.
        if (!this.hash.equals(remoteNode.hash)) {
            //If content elements have different hash, they are different.
            //So, there is no points trying to dig deeper into leaf content nodes if they have different hashes.

            if (this.isLeaf() != remoteNode.isLeaf()) {
                //a file became a directory or a directory a file: the remote node replaces this one.
                //A local file is removed now, since the directory's files are downloaded into its place.
                if (this.isLeaf()) {
                    deleteLocalContent(syncContext);
                }
                else {
                    syncContext.registerDeletedNode(this);
                }
                remoteNode.download(syncContext);
                syncContext.registerAddedNode(remoteNode);
            }
            else if (!this.isLeaf() || !remoteNode.isLeaf()) {
                //traverse this tree and remote tree in parallel
                //sort children collection to ensure it is in alpha order
                Collections.sort(this.children, NODE_ALPHA_PATH_COMPARATOR);
                Collections.sort(remoteNode.children, NODE_ALPHA_PATH_COMPARATOR);
                Iterator<ContentNode> localIterator = this.children.iterator();
                Iterator<ContentNode> remoteIterator = remoteNode.children.iterator();

                boolean localHasNext = localIterator.hasNext();
                boolean remoteHasNext = remoteIterator.hasNext();
                boolean stepLocal = true;
                boolean stepRemote = true;
                ContentNode localChild = null;
                ContentNode remoteChild = null;

                //this.children cannot be modified while it is being iterated,
                //so added/deleted nodes are kept in the following temporary collections
                //and applied after the loop.
                List<ContentNode> addedNodes = new ArrayList<>();
                List<ContentNode> deletedNodes = new ArrayList<>();

                while (localHasNext || remoteHasNext) {
                    if (stepLocal) {
                        //stepLocal==true means that previous child element is already processed
                        if (localHasNext) {
                            localChild = localIterator.next();
                        }
                        else {
                            //If there are no more local elements then consider that local element is null.
                            localChild = null;
                        }
                    }

                    if (stepRemote) {
                        if (remoteHasNext) {
                            remoteChild = remoteIterator.next();
                        }
                        else {
                            //If there are no more elements in remote collection, then consider remote element as null.
                            remoteChild = null;
                        }
                    }

                    //Compare two iterator elements according to node path.
                    //NODE_ALPHA_PATH_COMPARATOR is a comparator specificly implemented to synchronize two hash tree.
                    //It comparates nodes that have null values properly.
                    final int nodesComparison = NODE_ALPHA_PATH_COMPARATOR.compare(localChild, remoteChild);

                    if (nodesComparison > 0) {
                            //If remote element comes first or local element is null, then
                            //we got new remote element. Make sure it is downloaded and registered as added.
                        remoteChild.download(syncContext);
                        syncContext.registerAddedNode(remoteChild);
                        addedNodes.add(remoteChild);

                        //since we processed remote element we need to step to the next remote element
                        stepRemote = true;
                        //but we do not move local iterator because
                        //the current local element is not processed yet.
                        stepLocal = false;

                        //set hasNext to true if there are unprocessed elements left in remote collection.
                        remoteHasNext = remoteIterator.hasNext();
                    }
                    else if (nodesComparison < 0) {
                            //If local element comes first of remote element is null, then
                            //we need to remove local element.
                        syncContext.registerDeletedNode(localChild);
                        deletedNodes.add(localChild);
                        //since we processed local element we need to step to the next local element
                        stepLocal = true;
                        //but we do not move remote iterator because
                        //the current remote element is not processed yet.
                        stepRemote = false;
                        //set hasNext to true if there are unprocessed elements left in local collection.
                        localHasNext = localIterator.hasNext();
                    }
                    else {
                        //If nodesComparison == 0 it means that remote and local node represent the same path.
                        //we need trigger synchronization process for the child node
                        localChild.synchronizePrivate(syncContext, remoteChild);
                        //since trigger synchronization for each of these children, we need to step two both collections
                        stepLocal = stepRemote = true;
                        //set hasNext to true if there are unprocessed elements left in neither collections.
                        localHasNext = localIterator.hasNext();
                        remoteHasNext = remoteIterator.hasNext();
                    }
                }//end while loop

                if (addedNodes.size() > 0) {
                    this.children.addAll(addedNodes);
                }

                if (deletedNodes.size() > 0) {
                    this.children.removeAll(deletedNodes);
                }
            }
            else {
                //if both nodes are leafs and have different hashes,
                //then this node was edited remotely and we need to download it again.
                syncContext.registerUpdatedNode(this);
                download(syncContext);
            }
        }
    }

    private void downloadPrivate(SynchronizationContext syncContext) throws java.io.IOException {

        if (isLeaf()) {
            downloadContent(syncContext);
        }
        else {
            for (ContentNode child : children) {
                child.downloadPrivate(syncContext);
            }
        }
    }

    private void downloadContent(SynchronizationContext syncContext) throws java.io.IOException {
        String suffixedPath = getFreshPath(this.path);
        syncContext.getContentStorage().downloadContent(this.path, suffixedPath);

    }

    private static String createIndent(int i) {
        char[] spaces = new char[i * 5];
        for (int j = 0; j < spaces.length; j++) {
            spaces[j] = ' ';
        }
        return new String(spaces);
    }

    public static ContentNode deserializeJson(InputStream is) {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(ContentHash.class, new ContentHash.ContentHashDeserializer());
        final Gson gson = gsonBuilder.create();
        final InputStreamReader reader = new InputStreamReader(is);
        return gson.fromJson(reader, ContentNode.class);
    }

    private static String getFreshPath(String originalPath) {
        return originalPath + FRESH_CONTENT_SUFFIX;
    }
}
