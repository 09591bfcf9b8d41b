/*
 * Describes two example tables for the commons database layer. Each DataType names its table and
 * its text columns. Each interface method then names the column that holds a row's title,
 * description, icon or page.
 */
package se.galvilor.commons.android.example;

import java.util.Arrays;
import java.util.List;

import se.galvilor.commons.android.content.db.DataType;
import se.galvilor.commons.android.content.db.HasIcon;
import se.galvilor.commons.android.content.db.Listable;
import se.galvilor.commons.android.content.db.URLAccessible;

/**
 * Example data type of the commons library: dishes with an icon and a page in the local content,
 * each of one course.
 */
public class Dishes extends DataType implements Listable, HasIcon, URLAccessible {

    @Override
    public String getDatabaseTableName() {
        return "dishes";
    }

    @Override
    public List<FieldDescription> getFields() {
        // Every column name that the getters below return is one of these five text columns.
        return Arrays.asList(new FieldDescription("title", FieldDescription.DATA_TYPE_TEXT),
                new FieldDescription("description", FieldDescription.DATA_TYPE_TEXT),
                new FieldDescription("icon", FieldDescription.DATA_TYPE_TEXT),
                new FieldDescription("page", FieldDescription.DATA_TYPE_TEXT),
                new FieldDescription("course", FieldDescription.DATA_TYPE_TEXT));
    }

    @Override
    public String getTitleFieldName() {
        return "title";
    }

    @Override
    public String getDescritpionFieldName() {
        return "description";
    }

    @Override
    public boolean hasDescriptionField() {
        // Returning true here goes with the "description" column named just above.
        return true;
    }

    @Override
    public String getIconField() {
        return "icon";
    }

    @Override
    public String getUrlFieldName() {
        // The "page" column is the one named as the row's URL field.
        return "page";
    }

    /** The courses the dishes are grouped by. */
    public static class Courses extends DataType implements Listable {

        @Override
        public String getDatabaseTableName() {
            return "courses";
        }

        @Override
        public List<FieldDescription> getFields() {
            // The table's single column also serves as its title column.
            return Arrays.asList(new FieldDescription("course", FieldDescription.DATA_TYPE_TEXT));
        }

        @Override
        public String getTitleFieldName() {
            return "course";
        }

        @Override
        public String getDescritpionFieldName() {
            // Returns null alongside hasDescriptionField returning false, because this table has
            // no description column.
            return null;
        }

        @Override
        public boolean hasDescriptionField() {
            return false;
        }
    }
}
