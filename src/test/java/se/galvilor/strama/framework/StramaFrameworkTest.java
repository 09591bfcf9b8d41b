/*
 * Exercises the strama framework through ExampleApplication and ExampleActivity. setUp registers
 * StramaContentProvider and copies the example files into the app's local root. It then reports
 * two index plists as added so their entries load into the shared entries table, and only then
 * starts the activity. Tests walk the three drawer entries and click through the expandable list,
 * the category list and the sticky search list. Other tests read the info URL and PIN and delete a
 * plist. DeferredQueryHandlerShadow is installed by the Config annotation, and one test checks the
 * last cursor it answered with. The helpers settle before reading, and startedPage takes the next
 * started intent.
 */
package se.galvilor.strama.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.support.v7.view.menu.MenuBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import se.galvilor.matfestival.AppHost;
import se.galvilor.matfestival.DeferredQueryHandlerShadow;
import se.galvilor.strama.framework.custom.ExpandableListFragment;
import se.galvilor.strama.framework.db.StramaContentProvider;
import se.galvilor.strama.framework.db.StramaEntryDataType;
import se.galvilor.strama.framework.example.ExampleActivity;
import se.galvilor.strama.framework.example.ExampleApplication;
import se.galvilor.strama.framework.util.FileUtil;
import se.galvilor.strama.framework.view.WebActivity;
import se.galvilor.strama.framework.view.WebFragment;

/**
 * The strama framework's screens and data, through the example caller.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class, shadows = DeferredQueryHandlerShadow.class)
public class StramaFrameworkTest {

    private final AppHost host = new AppHost();
    private ExampleApplication app;
    private ActivityController<ExampleActivity> controller;
    private ExampleActivity activity;

    @Before
    public void setUp() throws Exception {
        // Because the Config annotation names ExampleApplication, the host's application is that
        // class.
        app = (ExampleApplication) host.app;
        // The provider is registered under the package name before any content is loaded.
        Robolectric.setupContentProvider(StramaContentProvider.class, app.getPackageName());
        // The files are copied first, so they exist when the watcher reads the plists named next.
        FileUtils.copyDirectory(new File("src/test/resources/strama-example"), app.getLocalRoot());
        // The paths are relative to the local root, with a leading slash.
        app.getPlistWatcher().onPlistFileAdded(Arrays.asList("/recipes/index.plist", "/places/index.plist"));
        controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        activity = controller.get();
        host.settle();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    private Fragment screen() {
        return activity.getFragmentManager().findFragmentById(R.id.container);
    }

    private void choose(int position) {
        ListView drawer = (ListView) activity.getFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        // The drawer row's position also serves as its id.
        drawer.performItemClick(drawer.getChildAt(position), position, position);
        host.settle();
    }

    private List<String> texts() {
        host.settle();
        return AppHost.texts(screen().getView());
    }

    private Intent startedPage() {
        // Each call removes the intent it returns, so repeated calls give successive started
        // activities.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void drawerListsItsEntriesAndEachShowsItsFragment() {
        ListView drawer = (ListView) activity.getFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        // The three entries come from ExampleActivity.initDrawer, with Karta at position 1.
        assertEquals(3, drawer.getAdapter().getCount());
        assertEquals("Karta", drawer.getAdapter().getItem(1).toString());
        assertEquals("HeteroExpandableListFragment", screen().getClass().getSimpleName());
        // The action bar title follows the chosen drawer entry.
        assertEquals("Program", activity.getSupportActionBar().getTitle());
        choose(1);
        assertEquals("ExpandableCategoryFragment", screen().getClass().getSimpleName());
        assertEquals("Karta", activity.getSupportActionBar().getTitle());
        choose(2);
        assertEquals("StickyListFragment", screen().getClass().getSimpleName());

        // While the drawer is open, the app name stands in the action bar.
        android.support.v4.widget.DrawerLayout drawerLayout = (android.support.v4.widget.DrawerLayout) activity.findViewById(R.id.drawer_layout);
        // Passing false skips the animation, so the drawer opens at once.
        drawerLayout.openDrawer(android.view.Gravity.START, false);
        host.settle();
        assertEquals(activity.getString(R.string.app_name), activity.getSupportActionBar().getTitle());
        drawerLayout.closeDrawer(android.view.Gravity.START, false);
        host.settle();
        // Once closed, the title returns to the current entry, the search screen chosen last.
        assertEquals("Sök", activity.getSupportActionBar().getTitle());
    }

    @Test
    public void entryTypeListGroupsByCategoryBesideStandaloneEntries() {
        // A blank category makes a standalone entry; groups and entries sort by title.
        host.eventually("[Dessert, Fisk, Kroppkakor]", () -> texts().toString());
        assertTrue(DeferredQueryHandlerShadow.lastAnswer.isClosed());
        ExpandableListView list = (ExpandableListView) screen().getView().findViewById(android.R.id.list);

        // Position 2 is the standalone Kroppkakor, which opens its page directly.
        list.performItemClick(list.getChildAt(2), 2, 2);
        assertEquals("pages/kroppkakor.html", startedPage().getStringExtra(WebFragment.ARG_URL));
        // A group of one entry opens it; a group of more expands.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals("pages/appelkaka.html", startedPage().getStringExtra(WebFragment.ARG_URL));
        // Fisk holds two entries, so it expands and puts Sill and Lax at positions 2 and 3.
        list.performItemClick(list.getChildAt(1), 1, 1);
        host.eventually("[Dessert, Fisk, Sill, Lax, Kroppkakor]", () -> texts().toString());

        list.performItemClick(list.getChildAt(3), 3, list.getItemIdAtPosition(3));
        Intent page = startedPage();
        assertEquals("Lax", page.getStringExtra(WebActivity.ARG_TITLE));
        assertEquals("pages/lax.html", page.getStringExtra(WebFragment.ARG_URL));
        // The feedback address is taken from the app's resources and passed to the page.
        assertEquals(app.getString(R.string.feedback_email), page.getStringExtra(WebFragment.ARG_FEEDBACK_EMAIL));
    }

    @Test
    public void categoryListLoadsACategorysEntriesWhenItOpens() {
        // Position 1 shows the places' categories; a category's entries are loaded only when it is
        // expanded.
        choose(1);
        ExpandableListFragment fragment = (ExpandableListFragment) screen();
        host.eventually("[Centrum, Hamnen]", () -> texts().toString());
        ExpandableListView list = fragment.getExpandableListView();
        // Expanding Hamnen loads Kajen and Fyren beneath it, so Fyren sits at position 3.
        list.expandGroup(1);
        host.eventually("[Centrum, Hamnen, Kajen, Fyren]", () -> texts().toString());
        list.performItemClick(list.getChildAt(3), 3, list.getItemIdAtPosition(3));
        assertEquals("pages/fyren.html", startedPage().getStringExtra(WebFragment.ARG_URL));
    }

    @Test
    public void stickyListShowsCategoriesAndSearchesTitleAndText() {
        choose(2);
        // Kroppkakor's blank category heads the list.
        host.eventually("[ , Kroppkakor, Centrum, Torget]", () -> texts().subList(0, Math.min(4, texts().size())).toString());
        // There are seven rows in all, headers included.
        assertEquals(7, ((ListView) screen().getView().findViewById(R.id.list)).getCount());

        // MainActivity's menu is not kept by Robolectric, so the fragment fills a menu of the test's.
        Menu menu = new MenuBuilder(activity);
        screen().onCreateOptionsMenu(menu, activity.getMenuInflater());
        android.support.v7.widget.SearchView search = (android.support.v7.widget.SearchView) menu.findItem(R.id.action_search).getActionView();
        // "dill" matches an entry's text, not its title, and leaves Sill under Fisk.
        search.setQuery("dill", false);
        host.eventually("[Fisk, Sill]", () -> texts().toString());
        // "Ax" matches "Lax" regardless of case.
        search.setQuery("Ax", false);
        host.eventually("[Fisk, Lax]", () -> texts().toString());

        ListView list = (ListView) screen().getView().findViewById(R.id.list);
        TextView row = (TextView) ((android.view.ViewGroup) list.getChildAt(0)).getChildAt(1);
        ForegroundColorSpan[] spans = ((Spanned) row.getText()).getSpans(0, row.length(), ForegroundColorSpan.class);
        // In the row's second child, a colour span marks the match, starting at index 1 of "Lax".
        assertEquals(1, ((Spanned) row.getText()).getSpanStart(spans[0]));
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        assertEquals("pages/lax.html", startedPage().getStringExtra(WebFragment.ARG_URL));
    }

    @Test
    public void infoPinAndSharedTableRows() throws Exception {
        assertEquals("http://localhost:8090/info.html", app.getInfoUrl());
        assertEquals("4711", app.getPin());
        // The PIN the app reports equals the quickvotes_pin value in the quickvotes index plist.
        assertEquals("4711", FileUtil.getSimpleValue(app.getLocalPath("quickvotes/index.plist"), "index", "quickvotes_pin"));
        assertEquals("file:///a/b.html", FileUtil.convertToUrl("/a/b.html"));

        // Deleting the recipes plist removes its rows, leaving three rows that are all of type
        // places.
        app.getPlistWatcher().onPlistFileDeleted(Arrays.asList("/recipes/index.plist"));
        android.database.Cursor rows = app.getContentResolver().query(
                se.galvilor.commons.android.content.db.DbUtility.getTableContentUri(app, StramaEntryDataType.DB_TABLE),
                new String[] {StramaEntryDataType.FIELD_ENTITY_TYPE}, null, null, null);
        assertEquals(3, rows.getCount());
        while (rows.moveToNext()) {
            assertEquals("places", rows.getString(0));
        }
        rows.close();
    }
}
