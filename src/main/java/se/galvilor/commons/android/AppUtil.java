/*
 * Reads the running app's version name and version code from its own package info, returning
 * "unknown" when the package lookup fails.
 */
package se.galvilor.commons.android;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public final class AppUtil {

	public static final String UNKNOWN_VERSION = "unknown";

	private AppUtil() {

	}

	public static String getAppVersionName(Context context) {
		String result = UNKNOWN_VERSION;
		try {
			// Looks up this app's own package name, and flags 0 request no extra package details.
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			result = pi.versionName;
		} catch (PackageManager.NameNotFoundException ex) {

		}
		return result;
	}

	public static String getAppVersionCode(Context context) {
		String result = UNKNOWN_VERSION;
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			// versionCode is an int, so it is turned into text to match the String return type and
			// its fallback.
			result = Integer.toString(pi.versionCode);
		} catch (PackageManager.NameNotFoundException ex) {

		}
		return result;
	}
}
