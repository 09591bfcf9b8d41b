/*
 * Describes the program_days table. Its one text column, program_day, is the value that
 * MatContentProvider matches against programs.program_day when it joins days to program items.
 */
package se.galvilor.matfestival.db.entry;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import se.galvilor.commons.android.content.db.DataType;

public class ProgramDayEntryType extends DataType {

    public static final String DB_TABLE = "program_days";

    public static final String FIELD_PROGRAM_DAY = "program_day";

    /**
     * Unmodifiable single-column list returned by getFields.
     */
    private final List<FieldDescription> fields = Collections.unmodifiableList(Arrays.asList(
            new FieldDescription(FIELD_PROGRAM_DAY, FieldDescription.DATA_TYPE_TEXT)
    ));

    @Override
    public String getPlistPath() {
        return "/program_day/index.plist";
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
