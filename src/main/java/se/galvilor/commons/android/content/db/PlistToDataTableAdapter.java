/*
 * Loads one plist into the table of one DataType. parsePlist asks the DataType for the entry array
 * and, for each entry, reports progress, clears the shared ContentValues and lets the DataType
 * parse and insert it. After the loop it commits the last batch. Any exception rolls back the
 * unfinished batch and is rethrown as PlistFormatException, and the batch helper is closed in
 * every case.
 */
package se.galvilor.commons.android.content.db;

import android.content.ContentValues;
import android.util.Log;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;

import se.galvilor.commons.android.ProgressUtility;
import se.galvilor.commons.android.GalvilorApplication;
import se.galvilor.commons.android.content.ContentStorage;
import se.galvilor.commons.android.content.PlistFormatException;
import se.galvilor.commons.android.content.PlistParserBase;

public final class PlistToDataTableAdapter extends PlistParserBase {

    private static final String LOG_CATEGORY = "PlistToDataTableAdapter: ";

    private static final String LOG_TAG = "Galvilor_fw";
    
    private final DataType mTypeDescriptor;

    private final ProgressUtility mProgressUtility;

    private final ContentValues contentValues = new ContentValues();

    private final ParsingContext parsingContext;

    public PlistToDataTableAdapter(ContentStorage storage, GalvilorApplication application, DataType entryDescriptor,
            ProgressUtility progressUtility) {
        super(storage, application.getApplicationContext());
        mTypeDescriptor = entryDescriptor;
        mProgressUtility = progressUtility;

        // One helper per adapter; parsePlist closes it when it finishes.
        DbBatchHelper dbHelper = application.createDbBatchHelper();
        parsingContext = new ParsingContext(application, contentValues, dbHelper);
    }

    @Override
    protected void parsePlist(NSObject root) throws PlistFormatException {
        try {
            NSObject[] entriesArray = mTypeDescriptor.getEntriesFromPlist(root);

            int i = 0;

            final int maxIndex = entriesArray.length;

            for (NSObject entryObject : entriesArray) {
                if (mProgressUtility != null) {
                    // Reports the index before the entry is handled, so three entries report 0, 1
                    // and 2 of 3.
                    mProgressUtility.notifySyncProgress(ProgressUtility.PROGRESS_STAGE_PARSE_PLIST, i, maxIndex);
                }

                // The same ContentValues object is shared through parsingContext, so without
                // clearing, keys from the previous entry would carry into this row whenever this
                // entry lacks them.
                contentValues.clear();

                // A non-dictionary entry throws ClassCastException here, which the catch block
                // turns into a rollback and PlistFormatException.
                NSDictionary entryDict = (NSDictionary) entryObject;

                mTypeDescriptor.parsePlistEntryAndInsertToDB(parsingContext, entryDict);
                
                i++;
            }

            parsingContext.getDbBatchHelper().commit();
            
        } catch (Exception ex) {
            parsingContext.getDbBatchHelper().rollback();
            throw new PlistFormatException(ex);
        } finally {
            parsingContext.getDbBatchHelper().close();
        }
        
        // Reached only on success, since the catch block rethrows.
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, LOG_CATEGORY + parsingContext.getDbBatchHelper().getRecordsInsertedCount() + " records inserted to database.");
        }
    }

}
