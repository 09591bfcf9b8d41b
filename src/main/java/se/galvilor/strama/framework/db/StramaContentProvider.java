/*
 * Serves the app's database through the inherited provider behaviour and adds one extra query
 * form: a URI naming a table and a column, answered with that table's rows grouped by the column.
 * onCreate registers this pattern under the package-name authority, and getGroupedContentUri
 * builds URIs under the same authority. query sends matching URIs to queryGroup and passes every
 * other URI to the base class.
 */
package se.galvilor.strama.framework.db;

import android.content.ContentResolver;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

import java.util.Collection;
import java.util.List;

import se.galvilor.commons.android.content.db.ContentProviderBase;
import se.galvilor.commons.android.content.db.DataType;
import se.galvilor.strama.framework.StramaApplication;

public final class StramaContentProvider extends ContentProviderBase {

	private static final String PRIVATE_PATH_SEPARATOR = "/";

	/**
	 * Holds only the grouped-data pattern, so match returns mGroupingIndex for such URIs and
	 * NO_MATCH for everything else.
	 */
	private final UriMatcher mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	private final int mGroupingIndex = 10;
	
// Overrides ##################################################################
	
	@Override
	protected Collection<DataType> getDataTypes() {
		// Throws ClassCastException unless the application object is a StramaApplication.
		StramaApplication app = (StramaApplication) getContext().getApplicationContext();
		return app.getDataTypes();
	}

	@Override
	protected int getDataBaseVersion() {
		return StramaApplication.DB_VERSION;
	}
	
// Methods ####################################################################
	
	/**
	 * Get a content URI for getting data in certain groups.
	 * <p>
	 * Queries on a uri like this return the rows of the given table grouped by the given field.
	 * 
	 * @param context any context.
	 * @param table the name of the table.
	 * @param field the name of the field.
	 * 
	 * @return content uri
	 */
	public static Uri getGroupedContentUri(Context context, String table, String field) {
		String authority = context.getPackageName();
		StringBuilder uri = new StringBuilder();
		uri.append(ContentResolver.SCHEME_CONTENT).append("://").append(authority).append(PRIVATE_PATH_SEPARATOR)
			.append(GROUP_DATA_PATH).append(PRIVATE_PATH_SEPARATOR).append(table).append(PRIVATE_PATH_SEPARATOR)
			.append(field);
		return Uri.parse(uri.toString());
	}
	
	@Override
	public boolean onCreate() {
		super.onCreate();
		String authority = getContext().getPackageName();
		// Each * matches a single segment, so a grouped URI needs exactly one table segment and
		// one field segment after GROUP_DATA_PATH.
		mUriMatcher.addURI(authority, GROUP_DATA_PATH + "/*/*", mGroupingIndex);
		return true;
	}
	
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Uses the same authority as getGroupedContentUri, so URIs built there match here.
		if (mUriMatcher.match(uri) == mGroupingIndex) {
			return queryGroup(uri, projection, selection, selectionArgs, sortOrder);
		} else {
			return super.query(uri, projection, selection, selectionArgs, sortOrder);
		}
	}
	
	private Cursor queryGroup(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
			Log.v(LOG_TAG, LOG_CATEGORY + "Group query " + uri);
		}
		
		List<String> segments = uri.getPathSegments();
		// Index 0 is GROUP_DATA_PATH, 1 is the table and 2 is the column, in the order
		// getGroupedContentUri appends them.
		String table = segments.get(1);
		String groupBy = segments.get(2);
		
		SQLiteDatabase db = mDbHelper.getReadableDatabase();
		
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(table);
		
		// Runs SELECT projection FROM table WHERE selection GROUP BY column ORDER BY sortOrder
		// with no HAVING clause, so each distinct value of the column gives one row.
		return qb.query(db, projection, selection, selectionArgs, groupBy, null, sortOrder);
	}

}
