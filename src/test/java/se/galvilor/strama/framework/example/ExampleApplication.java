/*
 * Registers two entry types, recipes and places, each as a StramaEntryDataType stored in the
 * shared entries table, and names ExampleActivity as the main activity.
 */
package se.galvilor.strama.framework.example;

import android.app.Activity;

import java.util.Arrays;
import java.util.Collection;

import se.galvilor.commons.android.content.db.DataType;
import se.galvilor.strama.framework.StramaApplication;
import se.galvilor.strama.framework.StramaEntryType;
import se.galvilor.strama.framework.db.StramaEntryDataType;

/**
 * Example caller of the strama framework: two entry types in the shared entries table.
 */
public class ExampleApplication extends StramaApplication {

    /**
     * StramaEntryType is implemented here by lambdas, each supplying only its name. The name is
     * stored as the row's entity type and matches the plist directory, such as
     * /recipes/index.plist.
     */
    public static final StramaEntryType RECIPES = () -> "recipes";
    public static final StramaEntryType PLACES = () -> "places";

    @Override
    protected int getPropertiesResourceId() {
        // The properties are read from the matfestival app's raw config resource.
        return se.galvilor.matfestival.R.raw.app_config;
    }

    @Override
    public Class<? extends Activity> getMainActivityClass() {
        return ExampleActivity.class;
    }

    @Override
    protected Collection<DataType> initDataTypes() {
        // Each entry type gets one data type, so both kinds of rows share one table, told apart by
        // entity type.
        return Arrays.<DataType>asList(new StramaEntryDataType(RECIPES), new StramaEntryDataType(PLACES));
    }
}
