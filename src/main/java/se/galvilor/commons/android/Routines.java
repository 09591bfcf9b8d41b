/*
 * Static helpers that report whether mobile data or Wi-Fi is connected and whether external
 * storage is mounted for reading or writing.
 */
package se.galvilor.commons.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.os.Environment;

public final class Routines {

	private Routines() {

	}

	public static boolean isInternetConnected(Context context) {
		ConnectivityManager connectManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		boolean ret = false;

		NetworkInfo info;

		boolean mobileDataConnected = false;
		// getNetworkInfo returns null when the device has no network of that type; that case
		// counts as not connected.
		info = connectManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (info != null) {
			State infoState = info.getState();
			// Only the CONNECTED state counts, so a network that is still CONNECTING gives false.
			mobileDataConnected = infoState == State.CONNECTED;
		}

		boolean wifiDataConnected = false;
		info = connectManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (info != null) {
			State infoState = info.getState();
			wifiDataConnected = infoState == State.CONNECTED;
		}

		// Only mobile and Wi-Fi are checked, so any other network type makes this return false.
		if (mobileDataConnected || wifiDataConnected) {
			ret = true;
		}

		return ret;
	}

	public static boolean ensureExternalStorageIsAvailableForRead(Context ctx) {
		String state = Environment.getExternalStorageState();
		// Reading is possible when the storage is mounted either read-write or read-only.
		if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean ensureExternalStorageIsAvailableForWrite(Context ctx) {
		String state = Environment.getExternalStorageState();
		// Writing needs a read-write mount, so MEDIA_MOUNTED_READ_ONLY returns false here.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		} else {
			return false;
		}
	}
}
