/*
 * Describes the programs table: five text columns, the table name and the plist path. Its
 * program_day column is joined to program_days in MatContentProvider. ProgramFragment filters on
 * its title and opens the URL held in description when an item is clicked.
 */
package se.galvilor.matfestival.db.entry;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import se.galvilor.commons.android.content.db.DataType;

public class ProgramEntryType extends DataType {

    public static final String DB_TABLE = "programs";

    public static final String FIELD_DESCRIPTION = "description";
    /**
     * Same column name as ProgramDayEntryType.FIELD_PROGRAM_DAY; the joined query needs both
     * tables to have it, so SQL naming it must carry the table prefix.
     */
    public static final String FIELD_PROGRAM_DAY = "program_day";
    public static final String FIELD_SHORT_DESCRIPTION = "short_description";
    public static final String FIELD_TIME = "time";
    public static final String FIELD_TITLE = "title";

    private final List<FieldDescription> fields = Collections.unmodifiableList(Arrays.asList(
            new FieldDescription(FIELD_DESCRIPTION, FieldDescription.DATA_TYPE_TEXT),
            new FieldDescription(FIELD_PROGRAM_DAY, FieldDescription.DATA_TYPE_TEXT),
            new FieldDescription(FIELD_SHORT_DESCRIPTION, FieldDescription.DATA_TYPE_TEXT),
            new FieldDescription(FIELD_TIME, FieldDescription.DATA_TYPE_TEXT),
            new FieldDescription(FIELD_TITLE, FieldDescription.DATA_TYPE_TEXT)
    ));

    @Override
    public String getPlistPath() {
        return "/program/index.plist";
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
