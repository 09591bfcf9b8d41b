/*
 * Stores and reads the time of the last data sync as epoch milliseconds in the app's default
 * shared preferences.
 */
package se.galvilor.commons.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Date;

public final class Preferences {

	private static final String PREF_KEY_DATA_SYNC_TIMESTAMP = "last_sync_timestamp";

	private Preferences() {
	}

	public static void writeSyncDate(Context context, Date syncDate) {
		if (context == null) {
			throw new IllegalArgumentException("context cannot be null");
		}

		if (syncDate == null) {
			throw new IllegalArgumentException("syncDate cannot be null");
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// commit writes synchronously and returns a success flag, which is ignored here.
		prefs.edit().putLong(PREF_KEY_DATA_SYNC_TIMESTAMP, syncDate.getTime()).commit();
	}

	public static Date readSyncDate(Context context) {
		if (context == null) {
			throw new IllegalArgumentException("context cannot be null");
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// A key that was never written gives 0, so the result is Date(0), the Unix epoch, rather
		// than null.
		long time = prefs.getLong(PREF_KEY_DATA_SYNC_TIMESTAMP, 0);
		return new Date(time);
	}
}
