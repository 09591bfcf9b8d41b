package se.galvilor.strama.framework.util;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;

import java.io.File;

public class PlistParser {

	/**
	 * Get the url for the first entry in the array referred to
	 * as "rootKey"
	 *
	 * @param plistFile   the file to parse.
	 * @param rootKey     key in the first dictionary pointing to values.
	 *
	 * @return first entry in list.
	 */
	public static String getUpdateUrl(File plistFile, String rootKey) throws Exception {
		NSDictionary nsRoot = (NSDictionary) PropertyListParser.parse(plistFile);
		NSArray nsArrayRoot = (NSArray) nsRoot.objectForKey(rootKey);
		// Only the first dictionary's "html" value is returned. An empty array gives null, and a
		// missing "html" key throws NullPointerException.
		for (NSObject nsObject : nsArrayRoot.getArray()) {
			NSDictionary node = (NSDictionary) nsObject;
			return node.objectForKey("html").toString();
		}
		return null;
	}
}
