/*
 * Tests the commons library's screens and helpers against the dishes example provider under
 * Robolectric. setUp seeds three dishes, each with a real icon file, and two courses. Each test
 * starts a screen through its static starter, builds the activity from the intent Robolectric
 * recorded, then waits with host.settle or host.eventually. Row texts are read as title and
 * description pairs, with course headers in the grouped list. controller holds the last activity
 * built, which tearDown winds down.
 */
package se.galvilor.commons.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;

import se.galvilor.commons.android.content.db.DbUtility;
import se.galvilor.commons.android.content.sync21.ZipAssetExtractor;
import se.galvilor.commons.android.example.DishesProvider;
import se.galvilor.commons.android.fragment.DataTypeContentItemsListFragment;
import se.galvilor.commons.android.fragment.DataTypeGroupedContentItemsListFragment;
import se.galvilor.commons.android.fragment.WebViewFragment;
import se.galvilor.commons.android.ui.ContentItemFragment;
import se.galvilor.commons.android.ui.FragmentWrapperActivity;
import se.galvilor.commons.android.ui.SwitchFragmentActivity;
import se.galvilor.matfestival.AppHost;

/**
 * The commons library's screens and helpers, through the dishes example.
 */
@RunWith(RobolectricTestRunner.class)
public class CommonsLibraryTest {

    /**
     * The host supplies the application and the settle and eventually waits that every test uses.
     */
    private final AppHost host = new AppHost();
    private GalvilorApplication app;
    private File root;
    private ActivityController<?> controller;

    @Before
    public void setUp() throws Exception {
        app = (GalvilorApplication) host.app;
        // Registered under the application's package name before any row is inserted.
        Robolectric.setupContentProvider(DishesProvider.class, app.getPackageName());
        // Icons and pages are stored relative to this root, so the test writes its files here and
        // expects page URLs below it.
        root = app.getContentStorage().getAbsoluteLocalRootPath();
        // Inserted in the order Sill, Lax, Spettekaka, which is the order the plain list shows.
        dish("Sill", "Inlagd", "Förrätt");
        dish("Lax", "Gravad", "Förrätt");
        dish("Spettekaka", "Med grädde", "Efterrätt");
        // Stored in menu order, not in the items' order by course.
        course("Förrätt");
        course("Efterrätt");
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // Runs the last activity through the rest of its lifecycle, so each test ends with it
            // destroyed.
            controller.pause().stop().destroy();
        }
    }

    private void dish(String title, String description, String course) throws Exception {
        // For example "Spettekaka" gives icons/spettekaka.png and pages/spettekaka.html.
        String name = title.toLowerCase();
        new File(root, "icons").mkdirs();
        try (OutputStream out = new FileOutputStream(new File(root, "icons/" + name + ".png"))) {
            // A real 8×8 PNG, so the row's icon view can end up with a drawable.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("description", description);
        values.put("icon", "icons/" + name + ".png");
        values.put("page", "pages/" + name + ".html");
        values.put("course", course);
        app.getContentResolver().insert(DbUtility.getTableContentUri(app, "dishes"), values);
    }

    private void course(String course) {
        ContentValues values = new ContentValues();
        values.put("course", course);
        app.getContentResolver().insert(DbUtility.getTableContentUri(app, "courses"), values);
    }

    private SwitchFragmentActivity startSwitch() {
        SwitchFragmentActivity.SwitchFragmentActivityParams params = new SwitchFragmentActivity.SwitchFragmentActivityParams();
        params.primaryFragmentClass = DataTypeContentItemsListFragment.class;
        params.primaryViewArgs = DataTypeContentItemsListFragment.fillArgs(DishesProvider.DISHES);
        params.primaryViewTitle = "List";
        params.secondaryFragmentClass = DataTypeGroupedContentItemsListFragment.class;
        params.secondaryViewArgs = DataTypeGroupedContentItemsListFragment.fillArgs(DishesProvider.DISHES,
                DishesProvider.COURSES, "course", "course");
        params.secondaryViewTitle = "Grouped";
        SwitchFragmentActivity.startForFragments(caller(), params);
        // startForFragments only records the intent under Robolectric; the activity is built from
        // it here.
        Intent intent = shadowOf(app).getNextStartedActivity();
        // setup drives create, start, resume and visible; settle then lets the lists load.
        controller = Robolectric.buildActivity(SwitchFragmentActivity.class, intent).setup();
        host.settle();
        return (SwitchFragmentActivity) controller.get();
    }

    /** The activity the example's screens are started from. */
    private static android.app.Activity caller() {
        // Each call builds a fresh activity that is only used as the starting context.
        return Robolectric.buildActivity(android.app.Activity.class).setup().get();
    }

    private static ListView list(SwitchFragmentActivity activity, String tag) {
        return ((ListFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getListView();
    }

    private WebView openWrapped(Class<? extends Fragment> fragment, Bundle args) {
        // With null, no new start is made and the intent already recorded by a row click is used.
        if (fragment != null) {
            FragmentWrapperActivity.startForFragment(caller(), fragment, args);
        }
        controller = Robolectric.buildActivity(FragmentWrapperActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        host.settle();
        // The hosted fragment's WebView is the placeholder's first child.
        return (WebView) ((android.view.ViewGroup) controller.get().findViewById(R.id.fw_content_place_holder)).getChildAt(0);
    }

    @Test
    public void listShowsRowsWithIconsFiltersAndOpensTheRowsPage() {
        SwitchFragmentActivity activity = startSwitch();
        ListView list = list(activity, "primary");
        // Each row gives its title and then its description, in insertion order.
        host.eventually("[Sill, Inlagd, Lax, Gravad, Spettekaka, Med grädde]", () -> AppHost.texts(list).toString());
        assertNotNull(((ImageView) list.getChildAt(0).findViewById(android.R.id.icon)).getDrawable());
        // A dish without an icon is listed too.
        ContentValues bread = new ContentValues();
        // Only a title is set, with no description, icon, page or course, so the row adds just
        // "Bröd".
        bread.put("title", "Bröd");
        app.getContentResolver().insert(DbUtility.getTableContentUri(app, "dishes"), bread);
        host.eventually("[Sill, Inlagd, Lax, Gravad, Spettekaka, Med grädde, Bröd]", () -> AppHost.texts(list).toString());

        ((android.widget.Filterable) list.getAdapter()).getFilter().filter("Sp");
        // With "Sp" only Spettekaka remains.
        host.eventually("[Spettekaka, Med grädde]", () -> AppHost.texts(list).toString());

        // After filtering, row 0 is Spettekaka, and clicking it starts the wrapper activity for
        // its page.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        WebView page = openWrapped(null, null);
        // The stored relative page path is loaded as a file URI under the content root.
        assertEquals(new File(root, "pages/spettekaka.html").toURI().toString(), shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void menuSwitchesToTheGroupedListAndBack() {
        SwitchFragmentActivity activity = startSwitch();
        // Kept because openWrapped replaces controller further down.
        ActivityController<?> switcher = controller;
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        // With the primary list shown, item 222 is visible and 111 hidden; after the switch, 111
        // turns visible.
        assertTrue(menu.findItem(222).isVisible());
        assertFalse(menu.findItem(111).isVisible());

        activity.onOptionsItemSelected(menu.findItem(222));
        host.settle();
        assertFalse(activity.getSupportFragmentManager().findFragmentByTag("primary").isVisible());
        // Courses come out by name, Efterrätt before Förrätt, despite their insertion order, and
        // dishes by title within a course, Lax before Sill.
        host.eventually("[Efterrätt, Spettekaka, Med grädde, Förrätt, Lax, Gravad, Sill, Inlagd]",
                () -> AppHost.texts(list(activity, "secondary")).toString());
        assertTrue(menu.findItem(111).isVisible());
        ListView grouped = list(activity, "secondary");
        // Position 3 is Lax: 0 is the Efterrätt header, 1 Spettekaka, 2 the Förrätt header and 3
        // Lax.
        grouped.performItemClick(grouped.getChildAt(3), 3, grouped.getItemIdAtPosition(3));
        assertEquals(new File(root, "pages/lax.html").toURI().toString(), shadowOf(openWrapped(null, null)).getLastLoadedUrl());

        activity.onOptionsItemSelected(menu.findItem(111));
        host.settle();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("primary").isVisible());

        // Turning the device keeps the two lists, not two more.
        switcher.recreate();
        // The two children are the primary and secondary lists restored by recreation.
        assertEquals(2, ((ViewGroup) switcher.get().findViewById(R.id.fw_content_place_holder)).getChildCount());
    }

    @Test
    public void groupedListKeepsTheSelectionItIsGiven() {
        Bundle args = DataTypeGroupedContentItemsListFragment.fillArgs(DishesProvider.DISHES, DishesProvider.COURSES, "course", "course");
        // The selection drops Spettekaka, which leaves Efterrätt with no dishes, so its header
        // goes too.
        args.putString(DataTypeGroupedContentItemsListFragment.ARG_FILTER_SELECTION, "title <> ?");
        args.putStringArray(DataTypeGroupedContentItemsListFragment.ARG_FILTER_SELECTION_ARGS, new String[] {"Spettekaka"});
        FragmentWrapperActivity.startForFragment(caller(), DataTypeGroupedContentItemsListFragment.class, args);
        controller = Robolectric.buildActivity(FragmentWrapperActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        host.settle();
        ListView list = ((ListFragment) ((FragmentWrapperActivity) controller.get()).getSupportFragmentManager()
                .findFragmentById(R.id.fw_content_place_holder)).getListView();
        // Only the Förrätt header and its two dishes remain.
        host.eventually("[Förrätt, Lax, Gravad, Sill, Inlagd]", () -> AppHost.texts(list).toString());
    }

    @Test
    public void contentItemAndWebViewFragmentsLoadTheirUrl() {
        Bundle args = new Bundle();
        args.putString(ContentItemFragment.ARG_URL, "http://localhost:8080/about/index.html");
        assertEquals("http://localhost:8080/about/index.html", shadowOf(openWrapped(ContentItemFragment.class, args)).getLastLoadedUrl());
        controller.recreate();
        // Recreation restores the one fragment rather than adding a second view.
        assertEquals(1, ((ViewGroup) controller.get().findViewById(R.id.fw_content_place_holder)).getChildCount());
        // Closed by hand, because the next openWrapped replaces controller.
        controller.pause().stop().destroy();
        Fragment fragment = WebViewFragment.newInstance("http://localhost:8080/x.html");
        // Starts the wrapper with the class and arguments that newInstance prepared, so it builds
        // an equivalent fragment.
        WebView webView = openWrapped(fragment.getClass(), fragment.getArguments());
        assertEquals("http://localhost:8080/x.html", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void zipAssetExtractorLeavesTheAssetsFilesInTheFolder() throws Exception {
        // The seed subfolder does not exist yet, so the extractor has to create it.
        File folder = new File(Files.createTempDirectory("unzip").toFile(), "seed");
        new ZipAssetExtractor(app.getAssets()).unzipAsset("data.zip", folder);
        // Checks that files nested in folders inside the zip keep their relative paths.
        assertTrue(new File(folder, "data/program/index.plist").isFile());
        assertTrue(new File(folder, "data/about/index.html").isFile());
    }
}
