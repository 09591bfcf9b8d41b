/*
 * Extends ContentProviderBase with one extra queryable URI that joins the program_days table to
 * the programs table, and query passes every other URI to the base class unchanged. The base class
 * gets its schema version from StramaApplication.DB_VERSION and its tables from EntryTypes.
 * onCreate builds the matcher that query consults, so it must run first.
 * getProgramDayProgramContentUri assembles the same authority and path for clients, so the two
 * must stay in step.
 */
package se.galvilor.matfestival.db;

import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.Collection;

import se.galvilor.commons.android.content.db.ContentProviderBase;
import se.galvilor.commons.android.content.db.DataType;
import se.galvilor.matfestival.db.entry.ProgramDayEntryType;
import se.galvilor.matfestival.db.entry.ProgramEntryType;
import se.galvilor.strama.framework.StramaApplication;

public final class MatContentProvider extends ContentProviderBase {

    private static final String PATH_SEPARATOR = "/";

    @Override
    protected int getDataBaseVersion() {
        return StramaApplication.DB_VERSION;
    }

    @Override
    protected Collection<DataType> getDataTypes() {
        return EntryTypes.getEntryTypes();
    }

    /**
     * Last segment of the joined URI, placed after GROUP_DATA_PATH and a slash.
     */
    private static final String PROGRAM_DAY_PROGRAM_POSTFIX = "program_day_program";

    private static final int PROGRAM_DAY_PROGRAM = 100;

    private UriMatcher mUriMatcher;

    @Override
    public boolean onCreate() {

        boolean result = super.onCreate();

        String authority = getContext().getPackageName();

        mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        mUriMatcher.addURI(authority,
                GROUP_DATA_PATH + PATH_SEPARATOR + PROGRAM_DAY_PROGRAM_POSTFIX,
                PROGRAM_DAY_PROGRAM);

        return result;
    }

    public static Uri getProgramDayProgramContentUri(final Context context) {

        String authority = context.getPackageName();

        String url = SCHEME + authority + PATH_SEPARATOR + GROUP_DATA_PATH +
                PATH_SEPARATOR + PROGRAM_DAY_PROGRAM_POSTFIX;

        return Uri.parse(url);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {

        Cursor cursor = null;

        switch (mUriMatcher.match(uri)) {
            case PROGRAM_DAY_PROGRAM:
            {
                SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

                // Two comma-separated tables form a cross join; the program_day equality put into
                // the selection below narrows it to days paired with their programs.
                qb.setTables(ProgramDayEntryType.DB_TABLE + "," + ProgramEntryType.DB_TABLE);

                String innerJoin = ProgramDayEntryType.DB_TABLE + "." + ProgramDayEntryType.FIELD_PROGRAM_DAY + "=" +
                        ProgramEntryType.DB_TABLE + "." + ProgramEntryType.FIELD_PROGRAM_DAY;

                // Any sortOrder from the caller is discarded: rows come by day row id, then
                // program row id, so each day's programs stay together.
                sortOrder = ProgramDayEntryType.DB_TABLE + "." + BaseColumns._ID
                        + "," + ProgramEntryType.DB_TABLE + "." + BaseColumns._ID;

                // Example: a caller selection s becomes
                // "program_days.program_day=programs.program_day AND s", and a null selection
                // leaves only the join condition.
                selection = innerJoin + (selection == null ? "" : " AND " + selection);

                SQLiteDatabase db = mDbHelper.getReadableDatabase();

                cursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            }
            default:
                cursor = super.query(uri, projection, selection, selectionArgs, sortOrder);
                break;
        }

        return cursor;
    }
}
