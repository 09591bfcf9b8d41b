/*
 * Fills the framework's drawer with three entries in this order: the recipes entry type, the
 * places shown by category, and a search over all entries. The order fixes each entry's drawer
 * position; position 0 is the first screen shown.
 */
package se.galvilor.strama.framework.example;

import android.os.Bundle;

import se.galvilor.strama.framework.MainActivity;
import se.galvilor.strama.framework.R;
import se.galvilor.strama.framework.view.ExpandableCategoryFragment;
import se.galvilor.strama.framework.view.StickyListFragment;

/**
 * Example drawer: the recipes by category, the places' categories, and every entry searchable.
 */
public class ExampleActivity extends MainActivity {

    @Override
    protected void initDrawer() {
        // An entry-type screen is added through its own helper. The other two screens are added by
        // class, with a Bundle of arguments.
        addEntryTypeFragment(ExampleApplication.RECIPES, android.R.drawable.ic_menu_agenda, R.string.activity_program);

        Bundle places = new Bundle();
        places.putString(ExpandableCategoryFragment.ARG_ENTRY_TYPE, ExampleApplication.PLACES.getName());
        addFragment(android.R.drawable.ic_menu_mapmode, R.string.activity_map, ExpandableCategoryFragment.class, places);

        addFragment(android.R.drawable.ic_menu_search, R.string.action_search, StickyListFragment.class, new Bundle());
    }
}
