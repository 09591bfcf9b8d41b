/*
 * Checks the app's content provider through a Robolectric ContentResolver. Each test inserts
 * program days and programs, then reads them back through table, item, grouped and join URIs. The
 * tests also check delete counts, MIME types and change notification, and that the provider
 * refuses an unknown table or a group column that is not a plain identifier. The insert helper
 * turns key/value pairs into ContentValues, and the column helper drains one column of a cursor
 * into an array and closes it.
 */
package se.galvilor.matfestival.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.galvilor.commons.android.content.db.ContentProviderBase;
import se.galvilor.commons.android.content.db.DbUtility;
import se.galvilor.matfestival.db.entry.ProgramDayEntryType;
import se.galvilor.matfestival.db.entry.ProgramEntryType;
import se.galvilor.matfestival.ui.adapter.ProgramAdapter;

@RunWith(RobolectricTestRunner.class)
public class MatContentProviderTest {

    /**
     * JUnit makes a new instance for each test method, so these fields are read from the
     * application Robolectric sets up for that test.
     */
    private final android.app.Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    private final Uri days = DbUtility.getTableContentUri(app, ProgramDayEntryType.DB_TABLE);
    private final Uri programs = DbUtility.getTableContentUri(app, ProgramEntryType.DB_TABLE);

    /**
     * The arguments alternate key, value, key, value, so ("title", "A") puts one column. An odd
     * count throws on keyValues[i + 1]. Returns whatever URI the provider gives for the new row.
     */
    private Uri insert(Uri table, String... keyValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < keyValues.length; i += 2) {
            values.put(keyValues[i], keyValues[i + 1]);
        }
        return resolver.insert(table, values);
    }

    /**
     * The array is sized by getCount and filled by moveToNext, so the cursor must still be before
     * its first row, as a fresh query is. The cursor is closed here, so callers must not use it
     * afterwards.
     */
    private static String[] column(Cursor cursor, int index) {
        String[] values = new String[cursor.getCount()];
        for (int i = 0; cursor.moveToNext(); i++) {
            values[i] = cursor.getString(index);
        }
        cursor.close();
        return values;
    }

    @Test
    public void rowsComeBackThroughTableItemGroupAndJoinUris() {
        insert(days, "program_day", "Fredag");
        insert(days, "program_day", "Lördag");
        // Two of the three programs fall on Fredag and one on Lördag, which the group sizes and
        // join order below depend on.
        Uri first = insert(programs, "title", "Invigning", "program_day", "Fredag", "description", "p/a.html");
        insert(programs, "title", "Grill", "program_day", "Lördag", "description", "p/b.html");
        insert(programs, "title", "Ost", "program_day", "Fredag", "description", "p/c.html");

        assertEquals(3, resolver.query(programs, null, null, null, null).getCount());
        assertEquals("Invigning", column(resolver.query(first, new String[] {"title"}, null, null, null), 0)[0]);

        Cursor groups = resolver.query(DbUtility.getGroupedContentUri(app, ProgramDayEntryType.DB_TABLE, "program_day",
                ProgramEntryType.DB_TABLE, "program_day"), null, null, null, null);
        // Programs are counted per day: Fredag has Invigning and Ost, giving 2, and Lördag has
        // Grill, giving 1, hence "[2, 1]".
        assertEquals("[2, 1]", java.util.Arrays.toString(column(groups, groups.getColumnIndex(ContentProviderBase.COLUMN_GROUP_SIZE))));

        // The join orders by day, then by program, and ANDs the caller's selection to the join.
        Uri join = MatContentProvider.getProgramDayProgramContentUri(app);
        // Index 2 of the projection holds the description here. Both Fredag rows, a and c, come
        // before Lördag's b.
        assertEquals("[p/a.html, p/c.html, p/b.html]", java.util.Arrays.toString(column(
                resolver.query(join, ProgramAdapter.ProgramQuery.PROJECTION, null, null, null), 2)));
        // Index 3 holds the title. Among "invigning", "grill" and "ost", only "ost" matches
        // '%os%'.
        assertEquals("[Ost]", java.util.Arrays.toString(column(
                resolver.query(join, ProgramAdapter.ProgramQuery.PROJECTION, "lower(title) like '%os%'", null, null), 3)));
    }

    @Test
    public void deleteAndTypeFollowTheUri() {
        // Rows with only a title are accepted, since the program table does not need a day here.
        Uri first = insert(programs, "title", "A");
        insert(programs, "title", "B");

        // An item URI reports the same MIME type as its table URI.
        assertTrue(resolver.getType(first).equals(resolver.getType(programs)));
        assertNotNull(resolver.getType(DbUtility.getGroupedContentUri(app, ProgramDayEntryType.DB_TABLE, "program_day",
                ProgramEntryType.DB_TABLE, "program_day")));
        // A cursor on the table hears of rows deleted through an item URI.
        Cursor watching = resolver.query(programs, null, null, null, null);
        // A one-element array lets the anonymous observer set a flag, because a captured local
        // variable must be effectively final.
        final boolean[] changed = {false};
        // With a null handler, ContentObserver calls onChange directly in the notifying thread, so
        // the flag is set before delete returns.
        watching.registerContentObserver(new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                changed[0] = true;
            }
        });
        assertEquals(1, resolver.delete(first, null, null));
        assertTrue(changed[0]);
        assertEquals(1, resolver.query(programs, null, null, null, null).getCount());
        // A selection on the table URI deletes by column value; only the row titled B is left to
        // remove.
        assertEquals(1, resolver.delete(programs, "title=?", new String[] {"B"}));
        assertEquals(0, resolver.query(programs, null, null, null, null).getCount());
    }

    @Test(expected = IllegalArgumentException.class)
    public void unknownTableIsRefused() {
        // "nothing" names no known table, so the insert must throw IllegalArgumentException.
        insert(DbUtility.getTableContentUri(app, "nothing"), "a", "b");
    }

    @Test(expected = IllegalArgumentException.class)
    public void groupUriTakesPlainIdentifiersOnly() {
        // The column name carries SQL text; the provider must reject it with
        // IllegalArgumentException rather than splice it into the query.
        resolver.query(DbUtility.getGroupedContentUri(app, "program_days", "program_day) OR (1=1",
                ProgramEntryType.DB_TABLE, "program_day"), null, null, null, null);
    }
}
