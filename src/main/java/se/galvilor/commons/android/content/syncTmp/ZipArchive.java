/*
 * Collects entry paths and writes them all in one pass into a deflated zip file opened at
 * construction. Each path maps to the File given with it, or else to a file under root, and is
 * stored as name/path. The output stream is opened in the constructor and closed by write, so an
 * instance produces one archive and is then spent.
 */
package se.galvilor.commons.android.content.syncTmp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipArchive {

	static final int BUFFER_SIZE = 2048;

	private List<String> contents = new ArrayList<String>();
	private Map<String, File> realFiles = new HashMap<String, File>();

	private ZipOutputStream zipOut;
	private String name;
	private File root;

	public ZipArchive(File dataRoot, File file, String name) throws IOException {
		root = dataRoot;
		// The target file is created or truncated here, before any entry is added.
		FileOutputStream dest = new FileOutputStream(file);
		zipOut = new ZipOutputStream(new BufferedOutputStream(dest));
		zipOut.setMethod(ZipEntry.DEFLATED);
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * The path is resolved against root only when write() runs, so the file need not exist yet.
	 */
	public void addFile(String relativePath) {
		contents.add(relativePath);
	}

	/**
	 * Adding the same path twice lists it twice, and ZipOutputStream then rejects the second entry
	 * as a duplicate name.
	 */
	public void addFile(String relativePath, File file) {
		contents.add(relativePath);
		realFiles.put(relativePath, file);
	}

	public void write() throws IOException {
		byte data[] = new byte[BUFFER_SIZE];

		try {
			for (String path : contents) {
				File file;

				if (realFiles.containsKey(path)) {
					file = realFiles.get(path);
				} else {
					file = new File(root, path);
				}

				// Files are opened one at a time and closed before the next entry, so at most one
				// input stream is open.
				FileInputStream fi = new FileInputStream(file);
				BufferedInputStream origin = new BufferedInputStream(fi, BUFFER_SIZE);
				try {
					// Example: name "update.delta" and path "metadata.hashtree" give the entry
					// "update.delta/metadata.hashtree".
					ZipEntry entry = new ZipEntry(name + "/" + path);
					zipOut.putNextEntry(entry);
					int count;

					while ((count = origin.read(data, 0, BUFFER_SIZE)) != -1) {
						zipOut.write(data, 0, count);
					}
				} finally {
					origin.close();
				}
			}
		} finally {
			// Closing finishes the zip, also after a failure, so write() can run only once.
			zipOut.close();
		}
	}

}
