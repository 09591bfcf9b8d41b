/*
 * Describes the abouts table for the DataType base: its table name, its one text field and the
 * plist path reported for this data.
 */
package se.galvilor.matfestival.db.entry;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import se.galvilor.commons.android.content.db.DataType;

public class AboutEntryType extends DataType {

    public static final String DB_TABLE = "abouts";

    public static final String FIELD_ABOUT = "about";

    /**
     * Built once per instance and wrapped unmodifiable, so callers of getFields cannot change the
     * column list.
     */
    private final List<FieldDescription> fields = Collections.unmodifiableList(Arrays.asList(
            new FieldDescription(FIELD_ABOUT, FieldDescription.DATA_TYPE_TEXT)
    ));

    @Override
    public String getPlistPath() {
        return "/about/index.plist";
    }

    @Override
    public String getDatabaseTableName() {
        return DB_TABLE;
    }

    @Override
    public List<FieldDescription> getFields() {
        return fields;
    }

}
