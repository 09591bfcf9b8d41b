package se.galvilor.commons.android.content.db;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public final class DbUtility {

    static final String SCHEME = "content://";

    static final String PRIVATE_PATH_SEPARATOR = "/";

    static final String CONTENT_TYPE_PREFIX = "vnd.android.cursor.dir/vnd.";

    /**
     * Scale between degrees and the stored integers: 1.5 degrees is stored as 1500000.
     */
    static final double GEO_COORDINATES_MULTIPLIER = 1000000.0;
    
    private DbUtility() {}

    /**
     * Produces five path segments after the authority in a fixed order: GROUP_DATA_PATH,
     * groupTable, groupField, itemsTable, itemsField.
     */
    public static Uri getGroupedContentUri(Context context, String groupTable, String groupField, String itemsTable, String itemsField) {
        final String autority = context.getPackageName();

        final StringBuilder sb = new StringBuilder();
        sb.append(SCHEME).append(autority).append(PRIVATE_PATH_SEPARATOR)
                .append(ContentProviderBase.GROUP_DATA_PATH).append(PRIVATE_PATH_SEPARATOR).append(groupTable)
                .append(PRIVATE_PATH_SEPARATOR).append(groupField)
                .append(PRIVATE_PATH_SEPARATOR).append(itemsTable)
                .append(PRIVATE_PATH_SEPARATOR).append(itemsField);

        return Uri.parse(sb.toString());
    }

    public static Uri getTableContentUri(Context context, String tableName) {
        final String autority = context.getPackageName();

        return Uri.parse(SCHEME + autority + PRIVATE_PATH_SEPARATOR + tableName);
    }

    /**
     * Ends with a slash so an entry id can be appended directly; getTableContentItemUri gives the
     * same URI with the id, such as places/7.
     */
    public static Uri getTableContentItemUriBase(Context context, String tableName) {
        final String autority = context.getPackageName();

        return Uri.parse(SCHEME + autority + PRIVATE_PATH_SEPARATOR + tableName + PRIVATE_PATH_SEPARATOR);
    }

    public static Uri getTableContentItemUri(Context context, String tableName, long entryId) {
        final String autority = context.getPackageName();

        return Uri.parse(SCHEME + autority + PRIVATE_PATH_SEPARATOR + tableName + PRIVATE_PATH_SEPARATOR + entryId);
    }

    public static String getContentType(Context context, String table) {
        final String autority = context.getPackageName();

        return CONTENT_TYPE_PREFIX + autority + "." + table;
    }
    
    public static String getLatFieldName(String baseFieldName) {
        return baseFieldName + DataType.FieldDescription.GEO_SUFFIX_LAT;
    }
    
    public static String getLonFieldName(String baseFieldName) {
        return baseFieldName + DataType.FieldDescription.GEO_SUFFIX_LON;
    }
    
    /**
     * Reads the column as an int and divides it back to degrees, so 1500000 becomes 1.5.
     */
    public static double getGeoCoordinate(Cursor cursor, int colIndex) {
        return cursor.getInt(colIndex) / GEO_COORDINATES_MULTIPLIER;
    }
}
