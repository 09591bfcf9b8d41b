/*
 * Registers the example's two data types with ContentProviderBase, using shared static instances
 * and schema version 1.
 */
package se.galvilor.commons.android.example;

import java.util.Arrays;
import java.util.Collection;

import se.galvilor.commons.android.content.db.ContentProviderBase;
import se.galvilor.commons.android.content.db.DataType;

/** The example's provider of dishes and courses. */
public class DishesProvider extends ContentProviderBase {

    /**
     * Shared instances let other code refer to the same type objects that the provider registers.
     */
    public static final Dishes DISHES = new Dishes();
    public static final Dishes.Courses COURSES = new Dishes.Courses();

    @Override
    protected Collection<DataType> getDataTypes() {
        return Arrays.<DataType>asList(DISHES, COURSES);
    }

    @Override
    protected int getDataBaseVersion() {
        return 1;
    }
}
