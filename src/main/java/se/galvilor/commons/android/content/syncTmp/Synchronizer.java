/*
 * Keeps a hash-tree snapshot of a data directory under a metadata directory and builds zip deltas
 * that bring an older snapshot up to the current one. commit rescans the data, writes hash_tree,
 * hash_tree_root and a revisions/<hash>.hashtree copy, then deletes every cached .zip and
 * .operations delta under revisions. ensureDeltaExists first commits if no current tree is stored.
 * It builds a delta for an old root hash only when that revision's hash tree exists and its zip or
 * operations file is missing. The public methods are synchronized on the instance, so commits and
 * delta builds do not interleave.
 */
package se.galvilor.commons.android.content.syncTmp;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public class Synchronizer {

	private File dataRoot;
	private File metaDataRoot;

	public Synchronizer(File dataRoot, File metaDataRoot) {
		this.dataRoot = dataRoot;
		this.metaDataRoot = metaDataRoot;
	}

	/**
	 * Cached deltas were computed against the previous current tree, so after a commit they are
	 * stale. The .hashtree revision files are kept so later deltas can still start from them.
	 */
	private void clearOldDeltas() {
		File revisionsFile = new File(metaDataRoot, "revisions");

		if (revisionsFile.exists()) {
			for (File file : revisionsFile.listFiles()) {
				String extension = FilenameUtils.getExtension(file.getAbsolutePath());
				if (extension.equals("zip") || extension.equals("operations")) {
					file.delete();
				}
			}
		}
	}

	public synchronized void commit() throws IOException {
			HashTree hashTree = new HashTree(dataRoot, metaDataRoot);
			hashTree.serialize();

			clearOldDeltas();
	}

	public synchronized boolean ensureDeltaExists(String rootHash) throws IOException {
		File zipFile = new File(metaDataRoot, "revisions/" + rootHash + ".zip");
		File oldHashTreeFile = new File(metaDataRoot, "revisions/" + rootHash + ".hashtree");
		File newHashTreeFile = new File(metaDataRoot, "hash_tree");
		File newRootHashFile = new File(metaDataRoot, "hash_tree_root");
		File operationsFile = new File(metaDataRoot, "revisions/" + rootHash + ".operations");
		boolean hasDelta;

		if (!newHashTreeFile.exists() || !newRootHashFile.exists()) {
			commit();
		}

		// An unknown old revision yields false and nothing is written.
		if (!oldHashTreeFile.exists()) {
			// We do not have the old revision, the delta cannot be created
			hasDelta = false;
		} else if (zipFile.exists() == false || operationsFile.exists() == false) {
			// If only one of the zip and operations files is missing, both are rebuilt.
			createDelta(rootHash);
			hasDelta = true;
		} else {
			hasDelta = true;
		}

		return hasDelta;
	}

	private void createDelta(String rootHash) throws IOException {
		File zipFile = new File(metaDataRoot, "revisions/" + rootHash + ".zip");
		File oldHashTreeFile = new File(metaDataRoot, "revisions/" + rootHash + ".hashtree");
		File newHashTreeFile = new File(metaDataRoot, "hash_tree");
		File operationsFile = new File(metaDataRoot, "revisions/" + rootHash + ".operations");

		HashTree oldHashTree = new HashTree(oldHashTreeFile);
		HashTree newHashTree = new HashTree(newHashTreeFile);

		ZipArchive archive = new ZipArchive(metaDataRoot, zipFile, "update.delta");
		List<FileOperation> operations = oldHashTree.generateDeltaOperations(newHashTree);

		for (FileOperation operation : operations) {
			File file = new File(dataRoot, operation.getPath());
			// Only existing regular files named by Add or Update get their content archived.
			// Directories and removals appear only in the operations list.
			if (file.isFile() && (operation instanceof FileOperation.Add || operation instanceof FileOperation.Update)) {
				// Example: data root ".../data" and path "/a/b.txt" give "data/a/b.txt", which
				// write() stores as "update.delta/data/a/b.txt".
				String zipEntry = FilenameUtils.getBaseName(dataRoot.getAbsolutePath()) + operation.getPath();
				archive.addFile(zipEntry, file);
			}
		}

		Gson gson = new Gson();
		String operationsJson = gson.toJson(operations);
		// The operations file must exist before archive.write(), because addFile only records it
		// and its content is read at write time.
		FileUtils.writeStringToFile(operationsFile, operationsJson);

		// Add them to zip file
		archive.addFile("metadata.operations", operationsFile);
		archive.addFile("metadata.hashtree", newHashTreeFile);

		archive.write();
	}

	public static void main(String args[]) {
		File dataRoot = new File("/Users/example/Desktop/sync_test/data");
		File metaDataRoot = new File("/Users/example/Desktop/sync_test");

		Synchronizer synchronizer = new Synchronizer(dataRoot, metaDataRoot);

		try {
			synchronizer.commit();
			synchronizer.ensureDeltaExists("14224715dae18c3681cd70750c1ef55b9b6ffe58");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
