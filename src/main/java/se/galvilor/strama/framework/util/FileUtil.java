package se.galvilor.strama.framework.util;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;

import java.io.File;

public class FileUtil {
	
	/**
	 * Returns a full url for a path to an internal file.
	 * 
	 * @param fullPath The full path for the file.
	 * 
	 * @return The file url.
	 */
	public static String convertToUrl(String fullPath) {
		// A null path gives null.
		if (null == fullPath) {
			return null;
		} else if (!fullPath.startsWith("file:///")) {
			return "file://" + fullPath;
		} else {
			return fullPath;
		}
	}

	/**
	 * Returns the value of the key for a value in the root array
	 *
	 * @param path   path to index.plist.
	 * @param rootKey key in the first dictionary pointing to values.
	 * @param key     get the value for this key

	 * @return first entry in list.
	 */
	public static String getSimpleValue(File path, String rootKey, String key) throws Exception {
		NSArray nsArrayRoot = getRootArray(path, rootKey);
		// Returns inside the first iteration, so only the first dictionary is read. An empty array
		// gives null.
		for (NSObject nsObject : nsArrayRoot.getArray()) {
			NSDictionary nsDictionary = (NSDictionary) nsObject;
			return nsDictionary.objectForKey(key).toString();
		}
		return null;
	}

	private static NSArray getRootArray(File path, String rootKey) throws Exception {
		// A root that is not a dictionary throws ClassCastException. A missing rootKey leaves the
		// array null, and the loop in the caller then throws.
		NSDictionary nsRoot = (NSDictionary) PropertyListParser.parse(path);
		return (NSArray) nsRoot.objectForKey(rootKey);
	}
}
