/*
 * Exposes the SQLite tables described by a subclass's DataType list as a content provider.
 * onCreate builds the database helper through a replaceable static factory and registers two URI
 * patterns per table, the table path at an even index and table/# at the next odd index, then one
 * grouping pattern after all of them. That match index selects the DataType, id URI base and
 * default sort order from parallel arrays, so delete, insert and query need no other lookup. query
 * also serves the grouping path, which joins a group table with an item table and counts items per
 * group. DatabaseHelper creates each table from its field descriptions and, on a version change,
 * drops and recreates every table.
 */
package se.galvilor.commons.android.content.db;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public abstract class ContentProviderBase extends ContentProvider {
    /**
     * Alias of the per-group item count column in grouping query results.
     */
    public static final String COLUMN_GROUP_SIZE = "fw_group_size";
    public static final String SINGLE_ITEM_ID_PLACEHOLDER = "/#";
    /**
     * Index of the id segment in a table/# path; because table/# patterns take odd match indexes,
     * the same value also tests a match index for single-item URIs.
     */
    public static final int ID_PATH_POSITION = 1;
    public static final String SCHEME = ContentResolver.SCHEME_CONTENT + "://";
    public static final String GROUP_DATA_PATH = "fw_group";
    public static final String DATABASE_NAME = "data.db";

    public static final String LOG_CATEGORY = ContentProviderBase.class.getSimpleName() + ": ";
    public static final String LOG_TAG = "Galvilor_fw";

    /**
     * Public and replaceable; every helper built through createDatabaseHelper comes from whatever
     * factory is set here at that moment.
     */
    public static DatabaseHelperFactory databaseHelperFactory = new DatabaseHelperFactory();

    private final UriMatcher mUriMatcher;

    /**
     * Holds two slots per table, indexed by URI match index: table path at 2n, table/# at 2n+1.
     */
    private DataType[] mDataTypes;
    private Uri[] mContentIdUriBases;
    private String[] mDefaultOrderField;
    /**
     * One entry per table, so it is indexed by match index divided by two.
     */
    private String[] mContentTypes;

    /**
     * Match index of the grouping pattern, equal to twice the number of tables.
     */
    private int mGroupingIndex;

    /**
     * onCreate keeps a helper that is already set, so a subclass can supply its own before
     * onCreate runs.
     */
    protected DatabaseHelper mDbHelper;

    public ContentProviderBase() {
        super();
        mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    }

    protected abstract Collection<DataType> getDataTypes();

    protected abstract int getDataBaseVersion();

    protected static DatabaseHelper createDatabaseHelper(final Context context, final Iterable<DataType> dataTypes,
                                                         final int dbVersion) {
        // Fails loudly instead of returning null if the factory was cleared.
        if (databaseHelperFactory == null) {
            throw new RuntimeException("ContentProviderBase.databaseHelperFactory cannot be null.");
        }
        return databaseHelperFactory.createDatabaseHelper(context, dataTypes, dbVersion);
    }

    public static DbBatchHelper createDbBatchHelper(final Context context, final Iterable<DataType> dataTypes,
                                                    final int dbVersion) {
        // Opens a separate helper on the same database file, for batch work outside the provider.
        return new DbBatchHelper(createDatabaseHelper(context, dataTypes, dbVersion));
    }

    @Override
    public boolean onCreate() {
        final Collection<DataType> dataTypes = getDataTypes();

        if (mDbHelper == null) {
            mDbHelper = createDatabaseHelper(getContext(), dataTypes, getDataBaseVersion());
        }

        // URIs are registered after the helper exists; all lookups in delete, insert and query
        // depend on the arrays filled here.
        initUris(dataTypes);

        return true;
    }

    @Override
    public int delete(final Uri uri, final String where, final String[] whereArgs) {
        int matchIndex;
        if ((matchIndex = mUriMatcher.match(uri)) == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown content URI: " + uri);
        }

        if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
            Log.v(LOG_TAG, LOG_CATEGORY + "Deleting records " + uri);
        }

        final DataType dataType = mDataTypes[matchIndex];
        final boolean isSingleItemQuery = (matchIndex % 2) == ID_PATH_POSITION;
        final SQLiteDatabase db = mDbHelper.getWritableDatabase();
        int rows;

        if (isSingleItemQuery) {
            long recordId = ContentUris.parseId(uri);
            // The URI's id is combined with the caller's where clause using AND, so both must hold
            // for a row to be deleted.
            rows = db.delete(dataType.getDatabaseTableName(),
                    "_id=" + recordId +
                            (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
        } else {
            rows = db.delete(dataType.getDatabaseTableName(), where, whereArgs);
        }

        // Listeners on the given URI are notified even when no row was deleted.
        getContext().getContentResolver().notifyChange(uri, null);
        return rows;
    }

    @Override
    public String getType(final Uri uri) {
        final int index = mUriMatcher.match(uri);
        if (index == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // The group query has no table of its own.
        if (index == mGroupingIndex) {
            return DbUtility.getContentType(getContext(), GROUP_DATA_PATH);
        }
        // Each table has two URI indexes but a single content type.
        return mContentTypes[index / 2];
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues initialValues) {
        int matchIndex;
        if ((matchIndex = mUriMatcher.match(uri)) == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown content URI: " + uri);
        }

        if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
            Log.v(LOG_TAG, LOG_CATEGORY + "Inserting record " + uri);
        }

        final DataType dataType = mDataTypes[matchIndex];
        // Insert through a table/# URI goes into the same table; the id in the URI plays no part.
        long rowId = insertDataEntry(dataType, initialValues);

        // SQLiteDatabase.insert returns -1 on failure, so only a positive row id counts as
        // success.
        if (rowId > 0) {
            final Uri contentIdUriBase = mContentIdUriBases[matchIndex];
            // The new row's URI is built from the table's item base plus the row id, and that URI
            // is what gets notified and returned.
            final Uri noteUri = ContentUris.withAppendedId(contentIdUriBase, rowId);
            getContext().getContentResolver().notifyChange(noteUri, null);
            return noteUri;
        }

        throw new SQLException("Failed to insert row into " + uri);
    }

    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection,
                        final String[] selectionArgs,
                        final String sortOrder) {
        final int matchIndex = mUriMatcher.match(uri);
        Cursor c;

        // The grouping index is checked first; it is never NO_MATCH, since it is at least zero.
        if (matchIndex == mGroupingIndex) {
            c = queryGroup(uri, projection, selection, selectionArgs, sortOrder);
        } else {
            if (matchIndex == UriMatcher.NO_MATCH) {
                throw new IllegalArgumentException("Unknown URI " + uri);
            }

            if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
                Log.v(LOG_TAG, LOG_CATEGORY + "Query " + uri);
            }

            final DataType dataType = mDataTypes[matchIndex];
            final boolean isSingleItemQuery = (matchIndex % 2) == ID_PATH_POSITION;

            // If the query ends in a specific record number, we're
            // being asked for a specific record
            SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
            qb.setTables(dataType.getDatabaseTableName());
            if (isSingleItemQuery) {
                // If the incoming URI is for a single item identified by its
                // ID, append
                // the ID to the where clause.
                qb.appendWhere("_id=" + uri.getPathSegments().get(ID_PATH_POSITION));
            }

            // If no sort order is specified use the default.
            String s;
            if (TextUtils.isEmpty(sortOrder)) {
                // Falls back to the Sortable field of the matched type, or _id if the type is not
                // Sortable.
                s = mDefaultOrderField[matchIndex];
            } else {
                s = sortOrder;
            }

            // Get the database and run the query.
            SQLiteDatabase db = mDbHelper.getReadableDatabase();
            c = qb.query(db, projection, selection, selectionArgs, null, null, s);

            // Tell the cursor what uri to watch, so it knows when its source
            // data changes
            c.setNotificationUri(getContext().getContentResolver(), uri);
        }

        return c;
    }

    @Override
    public int update(final Uri uri, final ContentValues values, final String selection,
                      final String[] selectionArgs) {
        if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
            Log.v(LOG_TAG, LOG_CATEGORY + "Update " + uri);
        }

        // Updates are not supported; nothing is changed.
        return 0;
    }

    private long insertDataEntry(final DataType dataType, final ContentValues initialValues) {
        final SQLiteDatabase db = mDbHelper.getWritableDatabase();
        return db.insert(dataType.getDatabaseTableName(), null, initialValues);
    }

    private Cursor queryGroup(final Uri uri, final String[] projection, final String selection,
                              final String[] selectionArgs, final String sortOrder) {
        if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
            Log.v(LOG_TAG, LOG_CATEGORY + "Group query " + uri);
        }

        final List<String> pathSegments = uri.getPathSegments();
        // Segment 0 is the fw_group prefix. Example: fw_group/genres/name/books/genre groups
        // genres by name and counts books whose genre equals it.
        final String groupTable = pathSegments.get(1);
        final String groupField = pathSegments.get(2);
        final String itemTable = pathSegments.get(3);
        final String itemField = pathSegments.get(4);

        // The segments are put into the SQL text, so only plain identifiers are accepted.
        for (int i = 1; i <= 4; i++) {
            if (!pathSegments.get(i).matches("[A-Za-z_][A-Za-z0-9_]*")) {
                throw new IllegalArgumentException("Unknown URI " + uri);
            }
        }

        // The INNER JOIN drops groups with no matching item, so every returned group has a count
        // of at least one.
        final String query = "SELECT g." + BaseColumns._ID + ", g." + groupField + ", COUNT(i." + BaseColumns._ID +
                ") AS " + COLUMN_GROUP_SIZE + " " +
                "FROM " + groupTable + " AS g " +
                // The selection picks the items, so each group counts only its selected items.
                "INNER JOIN " + (TextUtils.isEmpty(selection) ? itemTable
                        : "(SELECT * FROM " + itemTable + " WHERE " + selection + ")") +
                " AS i ON i." + itemField + "=g." + groupField + " " +
                "GROUP BY g." + BaseColumns._ID + ", g." + groupField + " " +
                "ORDER BY " + (TextUtils.isEmpty(sortOrder) ? "g." + groupField : sortOrder);

        final SQLiteDatabase db = mDbHelper.getReadableDatabase();
        // selectionArgs bind to the placeholders of selection inside the subquery, the only caller
        // text with placeholders.
        return db.rawQuery(query, selectionArgs);
    }

    private void initUris(final Collection<DataType> dataTypes) {
        // The package name serves as the authority, so the manifest authority must match it.
        final String authority = getContext().getPackageName();

        final int tablesCount = dataTypes.size();

        mDataTypes = new DataType[tablesCount * 2];
        mDefaultOrderField = new String[tablesCount * 2];
        mContentIdUriBases = new Uri[tablesCount * 2];
        mContentTypes = new String[tablesCount];

        int index = 0;
        int contentTypeIndex = 0;

        for (DataType dataType : dataTypes) {
            final String defaultOrderField;

            if (dataType instanceof Sortable) {
                defaultOrderField = ((Sortable) dataType).getSortingFieldName();
            } else {
                // Non-Sortable types sort by row id.
                defaultOrderField = "_id";
            }

            final String tableName = dataType.getDatabaseTableName();

            mUriMatcher.addURI(authority, tableName, index);
            mDataTypes[index] = dataType;
            // The item URI base is shared by both slots, so an insert through either returns a URI
            // of the same form.
            mContentIdUriBases[index] = DbUtility.getTableContentItemUriBase(getContext(), tableName);
            mDefaultOrderField[index] = defaultOrderField;
            // Only the table path gets a content type; contentTypeIndex advances once per table
            // while index advances twice.
            mContentTypes[contentTypeIndex++] = DbUtility.getContentType(getContext(), tableName);

            index++;

            mUriMatcher.addURI(authority, tableName + SINGLE_ITEM_ID_PLACEHOLDER, index);
            mDataTypes[index] = dataType;
            mContentIdUriBases[index] = DbUtility.getTableContentItemUriBase(getContext(), tableName);
            mDefaultOrderField[index] = defaultOrderField;

            index++;
        }

        mGroupingIndex = index;
        // Four * wildcards require exactly four segments after fw_group, which queryGroup reads as
        // segments 1 to 4.
        mUriMatcher.addURI(authority, GROUP_DATA_PATH + "/*/*/*/*", mGroupingIndex);
    }

    protected static class DatabaseHelper extends SQLiteOpenHelper {
        private static final String LOG_CATEGORY = DatabaseHelper.class.getSimpleName() + ": ";
        private static final String LOG_TAG = "Galvilor_fw";

        /**
         * Table definitions used by onCreate and onUpgrade; every provider and batch helper opens
         * the same DATABASE_NAME file.
         */
        private final Iterable<DataType> mDataTypes;

        protected DatabaseHelper(final Context context, final Iterable<DataType> dataTypes, final int version) {
            super(context, DATABASE_NAME, null, version);
            this.mDataTypes = dataTypes;
        }

        @Override
        public void onCreate(final SQLiteDatabase db) {
            for (DataType dataType : mDataTypes) {
                createTable(db, dataType);
            }
        }

        /**
         * Every table gets an INTEGER PRIMARY KEY _id column first, followed by one or two columns
         * per field.
         */
        private static void createTable(final SQLiteDatabase db, final DataType dataType) {
            final StringBuilder sb = new StringBuilder();

            sb.setLength(0);
            sb.append("CREATE TABLE IF NOT EXISTS ")
                    .append(dataType.getDatabaseTableName())
                    .append(" (")
                    .append("_id")
                    .append(" INTEGER PRIMARY KEY, ");

            final Iterator<DataType.FieldDescription> fieldsIterator = dataType.getFields().iterator();

            while (fieldsIterator.hasNext()) {
                final DataType.FieldDescription field = fieldsIterator.next();

                // A geo field takes two INTEGER columns. Example: a geo field pos becomes
                // "pos_lat INTEGER, pos_lon INTEGER".
                if (field.getDataType() == DataType.FieldDescription.DATA_TYPE_TEXT) {
                    sb.append(field.getName()).append(" TEXT");
                } else if (field.getDataType() == DataType.FieldDescription.DATA_TYPE_INTEGER) {
                    sb.append(field.getName()).append(" INTEGER");
                } else if (field.getDataType() == DataType.FieldDescription.DATA_TYPE_BOOL) {
                    sb.append(field.getName()).append(" INTEGER(1)");
                } else if (field.getDataType() == DataType.FieldDescription.DATA_TYPE_GEO) {
                    sb.append(field.getName()).append(DataType.FieldDescription.GEO_SUFFIX_LAT).append(" INTEGER, ");
                    sb.append(field.getName()).append(DataType.FieldDescription.GEO_SUFFIX_LON).append(" INTEGER");
                }

                // The separator or closing parenthesis is chosen by whether another field follows,
                // so the last field ends the statement.
                if (fieldsIterator.hasNext()) {
                    sb.append(", ");
                } else {
                    sb.append(");");
                }
            }

            db.execSQL(sb.toString());
        }

        @Override
        public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
            for (DataType dataType : mDataTypes) {
                // Upgrading discards every stored row of the listed tables; the data must be
                // loaded again afterwards.
                db.execSQL("DROP TABLE IF EXISTS '" + dataType.getDatabaseTableName() + "'");
            }
            onCreate(db);
        }
    }

    /**
     * A subclass assigned to ContentProviderBase.databaseHelperFactory changes which helper every
     * later createDatabaseHelper call returns.
     */
    public static class DatabaseHelperFactory {
        public DatabaseHelper createDatabaseHelper(final Context context, final Iterable<DataType> dataTypes,
                                                   final int dbVersion) {
            return new DatabaseHelper(context, dataTypes, dbVersion);
        }
    }
}
