package se.galvilor.commons.android.utility;

import java.io.File;
import java.io.IOException;

/**
 * The file calls of the commons library, handed on to commons-io.
 */
public final class FileUtils {

	private FileUtils() {
	}

	public static void deleteDirectory(File directory) throws IOException {
		org.apache.commons.io.FileUtils.deleteDirectory(directory);
	}

	public static void forceMkdir(File directory) throws IOException {
		org.apache.commons.io.FileUtils.forceMkdir(directory);
	}
}
