/*
 * Describes one database table whose rows are loaded from a property-list file, and turns each
 * plist entry into a row. Subclasses give the table name and a list of FieldDescription objects.
 * parsePlistEntryAndInsertToDB walks that list and reads each named key from an entry dictionary.
 * It converts the value by its declared type into the shared ContentValues of a ParsingContext,
 * then hands the row to that context's DbBatchHelper. Geo fields are split into two integer
 * columns named with the _lat and _lon suffixes.
 */
package se.galvilor.commons.android.content.db;

import android.content.ContentValues;
import android.text.TextUtils;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;

import java.util.List;

public abstract class DataType {
    
    /**
     * Names one plist key, which is also the column name, and says how its value is converted;
     * only type codes from 0 to 4 are accepted.
     */
    public static final class FieldDescription {
        
        public static final int DATA_TYPE_TEXT = 1;
        
        public static final int DATA_TYPE_INTEGER = 0;
        
        public static final int DATA_TYPE_BOOL = 2;
        
        public static final int DATA_TYPE_GEO = 3;
        
        public static final int DATA_TYPE_STRING_ARRAY = 4;
        
        /**
         * DATA_TYPE_MIN and DATA_TYPE_MAX bound the legal type codes that the constructor checks.
         */
        private static final int DATA_TYPE_MIN = 0;
        
        private static final int DATA_TYPE_MAX = 4;
        
        /**
         * Pass as the third constructor argument to mark a field that parsePlistEntryAndInsertToDB
         * skips, so subclass code has to fill it.
         */
        public static final boolean CUSTOM_PARSED = false;
        
        public static final String GEO_SUFFIX_LAT = "_lat";
        
        public static final String GEO_SUFFIX_LON = "_lon";
        
        private final String name;
        
        private final int type;
        
        private final boolean parseAutomatically;

        /**
         * Fields built this way are auto-parsed.
         */
        public FieldDescription(String name, int type) {
            this(name, type, true);
        }
        
        public FieldDescription(String name, int type, boolean parseAutomatically) {
            // Rejects any code outside 0 to 4 at construction, so getDataType always returns one
            // of the DATA_TYPE constants.
            if (type < DATA_TYPE_MIN || type > DATA_TYPE_MAX) {
                throw new IllegalArgumentException("Illegal type value.");
            }
            this.name = name;
            this.type = type;
            this.parseAutomatically = parseAutomatically;
        }
        
        public String getName() {
            return name;
        }
        
        public int getDataType() {
            return type;
        }
        
        public boolean isAutoParsed() {
            return parseAutomatically;
        }
        
        @Override
        public String toString() {
            return name;
        }
    }
    
    /**
     * Default returned by getPlistPath for types that do not override it.
     */
    public static final String NO_PLIST = "/non_existend.file";
    
    public static final String PLIST_KEY_DEFAULT = "index";
    
    public static final String FIELD_ID = "_id";
    
    public abstract String getDatabaseTableName();
    
    public abstract List<FieldDescription> getFields();
    
    public String getPlistPath() {
        return NO_PLIST;
    }
    
    public String getPlistKey() {
        return PLIST_KEY_DEFAULT;
    }
    
    /**
     * Passing null for the where clause and its parameters deletes every row of this type's table;
     * going through the batch helper makes the delete part of its current transaction.
     */
    public void onPlistFileDeleted(DbBatchHelper dbHelper) {
        dbHelper.clearDataEntryTable(this, null, null);
    }

    /**
     * Expects the root to be a dictionary holding an array under getPlistKey, by default the key
     * index; any other shape raises a runtime exception, which PlistToDataTableAdapter turns into
     * a PlistFormatException.
     */
    public NSObject[] getEntriesFromPlist(NSObject root) {
        NSDictionary rootDict = (NSDictionary)root;

        NSArray entriesArray = (NSArray)rootDict.objectForKey(getPlistKey());

        return entriesArray.getArray();
    }
    
    /**
     * Fills the context's shared ContentValues, which the caller clears for each entry, and
     * returns the id from insertRecord. Only auto-parsed fields of text, integer, bool or geo type
     * are written; other fields add nothing here, so an override is needed to store them.
     */
    public long parsePlistEntryAndInsertToDB(ParsingContext context, NSDictionary entryDict) {
        final ContentValues contentValues = context.getContentValues();
        final List<FieldDescription> fields = getFields();

        for (FieldDescription fieldDescription : fields) {
            String fieldName = fieldDescription.getName();
            NSObject fieldValueObj = entryDict.objectForKey(fieldName);
            // A key absent from the entry leaves its column out of the row, so the table's default
            // applies.
            if (fieldValueObj == null) {
                continue;
            }
            
            if (fieldDescription.isAutoParsed()) {
                if (fieldDescription.getDataType() == FieldDescription.DATA_TYPE_TEXT) {
                    contentValues.put(fieldName, fieldValueObj.toString());
                } else if (fieldDescription.getDataType() == FieldDescription.DATA_TYPE_INTEGER) {
                    // Throws NumberFormatException for text such as 3.5 or an empty string, which
                    // aborts the whole parse.
                    contentValues.put(fieldName, Integer.parseInt(fieldValueObj.toString()));
                } else if (fieldDescription.getDataType() == FieldDescription.DATA_TYPE_BOOL) {
                    // Stores true only for the text true in any letter case; every other value
                    // becomes false.
                    contentValues.put(fieldName, Boolean.parseBoolean(fieldValueObj.toString()));
                } else if (fieldDescription.getDataType() == FieldDescription.DATA_TYPE_GEO) {
                    // Writes two columns, fieldName plus _lat and fieldName plus _lon, and never a
                    // column named fieldName itself.
                    fillLocation(contentValues, fieldName, fieldValueObj.toString());
                }
            }
        }
                
        // Passes this type so the helper knows the target table.
        return insertRecord(this, context, contentValues);
    }
    
    @Override
    public String toString() {
        return getDatabaseTableName();
    }

    /**
     * Protected so a subclass can change how or where the filled row is written; the default
     * inserts into this type's table and returns the new row id.
     */
    protected long insertRecord(DataType type, ParsingContext context, ContentValues contentValues) {
        final DbBatchHelper dbHelper = context.getDbBatchHelper();
        return dbHelper.insertDataEntry(type, contentValues);
    }

    // Splits a "lat,lon" string into two integer columns scaled to micro-degrees; falls back to 0 for both.
    private static void fillLocation(ContentValues contentValues, String name, String locationString) {
        if (!TextUtils.isEmpty(locationString)) {
            String[] parts = locationString.split(",");

            // Text without a comma falls through to the zeros below; a part that is not a number
            // throws NumberFormatException instead.
            if (parts != null && parts.length > 1) {
                // Only the first two comma-separated parts are used: for 1.5,-2.25 this stores
                // 1500000 and -2250000, and the int cast drops any fraction of a micro-degree.
                contentValues.put(name + FieldDescription.GEO_SUFFIX_LAT, (int)(Double.parseDouble(parts[0]) * DbUtility.GEO_COORDINATES_MULTIPLIER));
                contentValues.put(name + FieldDescription.GEO_SUFFIX_LON, (int)(Double.parseDouble(parts[1]) * DbUtility.GEO_COORDINATES_MULTIPLIER));
                return;
            }
        }

        contentValues.put(name + FieldDescription.GEO_SUFFIX_LAT, 0);
        contentValues.put(name + FieldDescription.GEO_SUFFIX_LON, 0);
    }
}
