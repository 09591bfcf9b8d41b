/*
 * Writes rows into a SQLite database in batches. Each insert, update or delete call counts as one
 * operation; a transaction is opened when the count is zero and committed automatically once it
 * reaches 50. commit and rollback end whatever partial batch is open, and close releases the open
 * helper, so callers write, then commit or rollback, then close. Because full batches are
 * committed as they fill, rollback undoes only the operations since the last automatic commit.
 * Running totals of inserted, updated and deleted rows are kept for reporting.
 */
package se.galvilor.commons.android.content.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public final class DbBatchHelper {
    
    private static final String LOG_CATEGORY = "DbBatchHelper: ";
    
    /**
     * Operations per transaction; reaching this count commits and resets mCurrentTransactionSize.
     */
    private static final int MAX_TRANSACTION_SIZE = 50;
    
    private static final String UPDATE_WHERE_CLAUSE = "_id=?";
    
    /**
     * Single-element argument array that every update call reuses for the _id placeholder.
     */
    private final String[] mUpdateWhereParamHolder = new String[1];
    
    private final SQLiteOpenHelper mDbHelper;
    
    /**
     * Operations in the open transaction; zero means this helper has none open.
     */
    private int mCurrentTransactionSize = 0;
    
    private int mRecordsInserted = 0;
    
    private int mRecordsUpdated = 0;
    
    private int mRecordsDeleted = 0;
    
    /**
     * Package-private, so instances are created only from within this package.
     */
    DbBatchHelper(SQLiteOpenHelper dbHelper) {
        mDbHelper = dbHelper;
    }
    
    public SQLiteDatabase getDatabase() {
        return mDbHelper.getWritableDatabase();
    }

    public int getRecordsDeletedCount() {
        return mRecordsDeleted;
    }
    
    public int getRecordsInsertedCount() {
        return mRecordsInserted;
    }
    
    public int getRecordsUpdatedCount() {
        return mRecordsUpdated;
    }
    
    public void close() {
        mDbHelper.close();
    }
    
    public void commit() {
        final SQLiteDatabase db = mDbHelper.getWritableDatabase();
        // The check makes commit harmless when nothing is pending, for example right after an
        // automatic commit at 50 operations.
        if (db.inTransaction()) {
            db.setTransactionSuccessful();
            db.endTransaction();
            mCurrentTransactionSize = 0;
        }
    }
    
    public void rollback() {
        final SQLiteDatabase db = mDbHelper.getWritableDatabase();
        if (db.inTransaction()) {
            // Ending without setTransactionSuccessful discards the changes of the current batch
            // only.
            db.endTransaction();
            mCurrentTransactionSize = 0;
        }
    }
    
    public void clearDataEntryTable(DataType resourceType, String whereClause, String[] whereParams) {
        final SQLiteDatabase db = mDbHelper.getWritableDatabase();
        if (mCurrentTransactionSize == 0) {
            db.beginTransaction();
        }
        // One delete counts as a single operation however many rows it removes: clearing a 200-row
        // table adds 200 to mRecordsDeleted but only 1 to the batch size.
        int rowsDeleted = db.delete(resourceType.getDatabaseTableName(), whereClause, whereParams);
        mRecordsDeleted += rowsDeleted;
        mCurrentTransactionSize++;
        
        if (mCurrentTransactionSize == MAX_TRANSACTION_SIZE) {
            db.setTransactionSuccessful();
            db.endTransaction();
            mCurrentTransactionSize = 0;
        }
    }
    
    public Cursor readDataEntryTable(DataType resourceType, String[] columns) {
        final SQLiteDatabase db = mDbHelper.getWritableDatabase();
        
        return db.query(resourceType.getDatabaseTableName(), columns, null, null, null, null, null);
    }
    
    public void updateDataEntry(DataType resourceType, ContentValues values, long entryId) {
        if (values != null) {
            final SQLiteDatabase db = mDbHelper.getWritableDatabase();
            
            if (mCurrentTransactionSize == 0) {
                db.beginTransaction();
            }
            
            mUpdateWhereParamHolder[0] = Long.toString(entryId);
            
            int updated = db.update(resourceType.getDatabaseTableName(), values, UPDATE_WHERE_CLAUSE, mUpdateWhereParamHolder);
            mCurrentTransactionSize++;
            
            // Zero or several matched rows are logged and not counted as updated.
            if (updated != 1) {
                if (Log.isLoggable("Galvilor_fw", Log.WARN)) {
                    Log.w("Galvilor_fw", LOG_CATEGORY + "Updated " + updated + " rows in " + resourceType.getDatabaseTableName() + " table.");
                }
            } else {
                mRecordsUpdated++;
            }
            
            if (mCurrentTransactionSize == MAX_TRANSACTION_SIZE) {
                db.setTransactionSuccessful();
                db.endTransaction();
                mCurrentTransactionSize = 0;
            }
        }
    }
    
    public long insertDataEntry(DataType resourceType, ContentValues initialValues) {
        // Stays 0 when initialValues is null, in which case nothing is written or counted.
        long id = 0;
        if (initialValues != null) {
            final SQLiteDatabase db = mDbHelper.getWritableDatabase();
            
            if (mCurrentTransactionSize == 0) {
                db.beginTransaction();
            }
            
            id = db.insert(resourceType.getDatabaseTableName(), null, initialValues);
            mRecordsInserted++;
            mCurrentTransactionSize++;
            
            if (mCurrentTransactionSize == MAX_TRANSACTION_SIZE) {
                db.setTransactionSuccessful();
                db.endTransaction();
                mCurrentTransactionSize = 0;
            }
        }
        
        return id;
    }
}
