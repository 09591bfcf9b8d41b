/*
 * Describes the exhibitors table to the DataType base: four text columns, the table name and the
 * plist path. ExhibitorsFragment uses these same column constants to project, bind and filter
 * rows, so renaming one changes both the schema and those queries.
 */
package se.galvilor.matfestival.db.entry;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import se.galvilor.commons.android.content.db.DataType;

public class ExhibitorEntryType extends DataType {

    public static final String DB_TABLE = "exhibitors";

    public static final String FIELD_DESCRIPTION = "description";
    public static final String FIELD_PLACE = "place";
    public static final String FIELD_SHORT_DESCRIPTION = "short_description";
    public static final String FIELD_TITLE = "title";

    /**
     * All four columns are text; getFields returns this unmodifiable list, so its order is the
     * order the base class sees.
     */
    private final List<FieldDescription> fields = Collections.unmodifiableList(Arrays.asList(
            new FieldDescription(FIELD_DESCRIPTION, FieldDescription.DATA_TYPE_TEXT),
            new FieldDescription(FIELD_PLACE, FieldDescription.DATA_TYPE_TEXT),
            new FieldDescription(FIELD_SHORT_DESCRIPTION, FieldDescription.DATA_TYPE_TEXT),
            new FieldDescription(FIELD_TITLE, FieldDescription.DATA_TYPE_TEXT)
    ));

    @Override
    public String getPlistPath() {
        return "/exhibitor/index.plist";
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
