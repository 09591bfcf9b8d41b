package se.galvilor.commons.android.content.syncTmp;

import java.util.List;

/**
 * One entry of a HashTree. Gson writes the fields as they are named, which are the names the app's
 * ContentNode reads: path, hash and children. A file keeps children null, so it has no children
 * in the JSON.
 */
public class Node implements Comparable<Node> {

	private String path;
	private String hash;
	private List<Node> children;

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getHash() {
		return hash;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

	public List<Node> getChildren() {
		return children;
	}

	public void setChildren(List<Node> children) {
		this.children = children;
	}

	/**
	 * Case-insensitive path order, the order in which the app sorts a folder's children.
	 */
	@Override
	public int compareTo(Node other) {
		return path.compareToIgnoreCase(other.path);
	}
}
