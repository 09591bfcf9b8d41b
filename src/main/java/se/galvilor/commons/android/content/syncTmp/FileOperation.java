/*
 * Describes one change to a path relative to the data root as Add, Update or Remove. Each subclass
 * constructor sets that path and a one-letter type code.
 */
package se.galvilor.commons.android.content.syncTmp;

public abstract class FileOperation {

	protected String path;
	protected String type;

	public String getPath() {
		return path;
	}

	public static class Add extends FileOperation {

		public Add(String file) {
			this.path = file;
			this.type = "a";
		}
	}

	public static class Update extends FileOperation {

		public Update(String file) {
			this.path = file;
			this.type = "u";
		}

	}

	public static class Remove extends FileOperation {

		public Remove(String file) {
			this.path = file;
			this.type = "r";
		}

	}

}
