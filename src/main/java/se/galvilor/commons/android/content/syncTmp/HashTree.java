package se.galvilor.commons.android.content.syncTmp;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * A directory's hash is SHA-1 of its relative path followed by its sorted children's hashes. A
 * file's hash is SHA-1 of its contents.
 */
public class HashTree {

	private Node root;
	private SHA1Generator hasher;

	private String dataRoot;
	private String metaDataRoot;

	public HashTree(File dataRoot, File metaDataRoot) throws IOException {
		hasher = new SHA1Generator();

		this.dataRoot = dataRoot.getAbsolutePath();
		this.metaDataRoot = metaDataRoot.getAbsolutePath();

		// The root is indexed as "/", so every node path is relative to dataRoot and starts with
		// "/".
		root = traverseDir(this.dataRoot, "/");
	}

	/**
	 * A tree read from JSON keeps dataRoot and hasher null, so serialize() throws
	 * IllegalStateException for it.
	 */
	public HashTree(File file) throws IOException {
		String json = FileUtils.readFileToString(file);
		Gson gson = new Gson();
		root = gson.fromJson(json, Node.class);
	}

	public HashTree(String json) {
		Gson gson = new Gson();
		root = gson.fromJson(json, Node.class);
	}

	public void serialize() throws IOException {
		if (dataRoot == null || hasher == null)
			throw new IllegalStateException("Can not serialize this hash tree");

		String hashtreeOutput = metaDataRoot + "/hash_tree";
		// The revision copy is named by root hash. Synchronizer looks for this exact
		// revisions/<hash>.hashtree name.
		String hashtreeRevisionOutput = metaDataRoot + "/revisions/" + root.getHash() + ".hashtree";
		String hashtreeRootOutput = metaDataRoot + "/hash_tree_root";

		String json = jsonEncode(root);
		// Turns any escaped \/ in the JSON back into plain slashes.
		json = json.replace("\\/", "/");

		FileUtils.writeStringToFile(new File(hashtreeOutput), json);
		FileUtils.writeStringToFile(new File(hashtreeRevisionOutput), json);
		FileUtils.writeStringToFile(new File(hashtreeRootOutput), root.getHash());
	}

	/**
	 * @param otherHashTree
	 * @return File operations to get from this hash tree to the other
	 */
	public List<FileOperation> generateDeltaOperations(HashTree otherHashTree) {
		List<FileOperation> operations = new ArrayList<FileOperation>();
		Node thisRoot = root;
		Node otherRoot = otherHashTree.root;

		traverseTrees(thisRoot, otherRoot, null, null, operations);

		return operations;
	}

	/**
	 * Merges the two child lists in step. This relies on both lists being sorted by
	 * Node.compareTo, which traverseDir guarantees.
	 */
	private void traverseTrees(Node old, Node newTree, Node parent1, Node parent2, List<FileOperation> operations) {
		Iterator<Node> oldIt = old.getChildren().iterator();
		Iterator<Node> newIt = newTree.getChildren().iterator();
		Node oldNode = null, newNode = null;
		boolean stepOld = true, stepNew = true;

		while (true) {
			// Only the side whose entry was handled moves on; the other keeps its entry.
			if (stepOld) {
				oldNode = oldIt.hasNext() ? oldIt.next() : null;
			}
			if (stepNew) {
				newNode = newIt.hasNext() ? newIt.next() : null;
			}
			if (oldNode == null && newNode == null) {
				break;
			}

			// An entry that sorts before the other side's current one exists on its side only.
			// Example: old [a, c], new [b, c] gives Remove a, then Add b, then c is compared by
			// hash. At the end of one list the rest of the other is removed or added.
			int order = oldNode == null ? 1 : newNode == null ? -1 : oldNode.compareTo(newNode);
			stepOld = order <= 0;
			stepNew = order >= 0;
			if (order < 0) {
				operations.add(new FileOperation.Remove(oldNode.getPath()));
				continue;
			}
			if (order > 0) {
				addTree(newNode, operations);
				continue;
			}

			if (oldNode.compareTo(newNode) == 0) {
				// Ok, the two are represented by the same file
				if (! oldNode.getHash().equals(newNode.getHash())) {
					// Hash is different, they are different files
					if ((oldNode.getChildren() == null && newNode.getChildren() != null) ||
							(newNode.getChildren() == null && oldNode.getChildren() != null)) {
						// The names are the same but one is a file and the other is a folder
						operations.add(new FileOperation.Remove(oldNode.getPath()));
						// Remove is listed before Add, so the old entry is gone before one with
						// the same path is created.
						addTree(newNode, operations);
						continue; // Move down to next entry
					}

					if (oldNode.getChildren() == null && newNode.getChildren() == null) {
						// We are at a leaf and this is just a plain updated file
						operations.add(new FileOperation.Update(newNode.getPath()));
						continue; // Move down to next entry
					}

					// Recurse into the changed directory
					traverseTrees(oldNode, newNode, old, newTree, operations);
				}

				// An equal hash means no change, we can move downwards to next items
			}
		}

	}

	/**
	 * A new entry is added with everything below it, since the app writes only the files that the
	 * operations name.
	 */
	private void addTree(Node node, List<FileOperation> operations) {
		operations.add(new FileOperation.Add(node.getPath()));
		if (node.getChildren() != null) {
			for (Node child : node.getChildren()) {
				addTree(child, operations);
			}
		}
	}

	private Node traverseDir(String root, String dir) throws IOException {
		String sha1 = "", path, next_dir;
		Node entry = new Node();

		if (new File(absolutePath(root, dir)).isDirectory()) {
			// Seeding with the path gives empty or renamed directories distinct hashes.
			sha1 = dir;

			File dirFile = new File(absolutePath(root, dir));
			String[] dirContents = dirFile.list();

			List<Node> children = new ArrayList<Node>();

			// Go through children first, index them and create hash
			for (String file : dirContents) {
				path = relativePath(root, dir + "/" + file);
				next_dir = path;

				Node child = traverseDir(root, next_dir);
				children.add(child);
			}

			// Create a hash based at hashes of all children
			Collections.sort(children);
			Iterator<Node> it = children.iterator();

			while (it.hasNext()) {
				Node child = it.next();
				sha1 += child.getHash();
			}

			entry.setChildren(children);
			entry.setPath(relativePath(root, dir));
			entry.setHash(hasher.calculateSHA1(sha1));
		} else {
			// We have a file, create a hash based on its contents
			entry.setPath(relativePath(root, dir));
			entry.setHash(hasher.calculateSHA1(new File(absolutePath(root, dir))));
		}

		return entry;
	}

	private String absolutePath(String root, String dir) {
		// Example: root "/data" and dir "/sub/x" give "/data/sub/x".
		return (root + relativePath(root, dir)).replace("//", "/");
	}

	private String relativePath(String root, String dir) {
		// Example: dir "/" + "/" + "a" is "//a", which collapses to "/a".
		return dir.replace(root, "/").replace("//", "/");
	}

	private String jsonEncode(Node hashTree) {
		Gson gson = new Gson();
		return gson.toJson(hashTree);
	}

}
