/*
 * Builds the about screen: reads the single about value from the abouts table and opens it as a
 * page URL in a WebFragment.
 */
package se.galvilor.matfestival.ui.fragment;

import android.content.Context;
import android.database.Cursor;

import se.galvilor.commons.android.content.db.DbUtility;
import se.galvilor.matfestival.db.entry.AboutEntryType;
import se.galvilor.matfestival.util.InconsistentDbException;
import se.galvilor.strama.framework.view.WebFragment;

public class AboutFragment {

    public static WebFragment newInstance(final Context context) {

        Cursor cursor = context.getContentResolver().query(
                DbUtility.getTableContentUri(context, AboutEntryType.DB_TABLE),
                new String[] {
                        AboutEntryType.FIELD_ABOUT
                },
                null,
                null,
                null);

        // verify the existence of the data
        if (cursor == null || cursor.getCount() != 1) {
            // Any row count but exactly one, zero or several, counts as an inconsistent database;
            // the cursor is closed first so it does not leak.
            if (cursor != null) {
                cursor.close();
            }
            throw new InconsistentDbException();
        }

        cursor.moveToFirst();

        // Column 0 is FIELD_ABOUT, the only projected column, and its text is used as the page
        // URL.
        String pageUrl = cursor.getString(0);
        cursor.close();

        return newInstance(pageUrl);
    }

    protected static WebFragment newInstance(final String pageUrl) {
        return WebFragment.newInstance(pageUrl, false);
    }
}
