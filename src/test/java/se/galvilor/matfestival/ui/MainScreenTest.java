/*
 * Drives the app's MainActivity in Robolectric over seed content that AppHost serves and installs
 * on a first start. Tests open each screen from the navigation drawer and search the program and
 * exhibitor lists. They also check the map's fallback text and location-permission answers, and
 * fetch the pages screens open from the local HTTP server. setUp serves the seed before starting
 * the app and the activity, then settles. tearDown destroys any opened web page, then the main
 * activity, then stops the host. The helpers settle before reading texts so that queries started
 * by a click or search have finished.
 */
package se.galvilor.matfestival.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.design.widget.NavigationView;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import se.galvilor.matfestival.AppHost;
import se.galvilor.matfestival.R;
import se.galvilor.matfestival.ui.activity.MainActivity;
import se.galvilor.strama.framework.view.WebActivity;
import se.galvilor.strama.framework.view.WebFragment;

/**
 * The main screen and its screens, over the seed's content installed by a first start.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * A new host is made per test, since JUnit creates a new instance for each test method.
     */
    private final AppHost host = new AppHost();
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    /**
     * Set only by openPage; it stays null in tests that open no page, which tearDown checks.
     */
    private ActivityController<WebActivity> page;

    @Before
    public void setUp() throws Exception {
        // The seed must be served before the app starts, because the first start installs it.
        host.serveSeedCopy();
        host.startApp();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        host.settle();
    }

    @After
    public void tearDown() {
        if (page != null) {
            page.pause().stop().destroy();
        }
        // The activity is destroyed before the host stops, so it no longer reads content while the
        // host shuts down.
        controller.pause().stop().destroy();
        host.stop();
    }

    private Fragment screen() {
        return main.getFragmentManager().findFragmentById(R.id.container);
    }

    private List<String> screenTexts() {
        host.settle();
        return AppHost.texts(screen().getView());
    }

    private void open(int navigationId) {
        NavigationView navigation = (NavigationView) main.findViewById(R.id.navigation_view);
        // Firing the menu item by id runs the same navigation as tapping the drawer entry.
        navigation.getMenu().performIdentifierAction(navigationId, 0);
        host.settle();
    }

    private void search(String query) {
        Menu menu = shadowOf(main).getOptionsMenu();
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        // Passing false only changes the text without submitting; the list filters on the text
        // change alone.
        searchView.setQuery(query, false);
    }

    /** Opens the page a screen started and returns what the local HTTP server answers for it. */
    private String openPage(Intent intent) throws Exception {
        page = Robolectric.buildActivity(WebActivity.class, intent).setup();
        WebView webView = (WebView) page.get().findViewById(se.galvilor.strama.framework.R.id.web_view);
        // The WebView shadow records the URL the page loaded, which is then fetched over HTTP as
        // UTF-8.
        String url = shadowOf(webView).getLastLoadedUrl();
        return IOUtils.toString(new URL(url), StandardCharsets.UTF_8);
    }

    @Test
    public void drawerReachesEachScreenAndProgramComesFirst() {
        // Program is the screen shown at start, before any drawer choice.
        assertEquals("Program", main.getTitle());
        assertEquals("ProgramFragment", screen().getClass().getSimpleName());
        open(R.id.nav_exhibitors);
        assertEquals("ExhibitorsFragment", screen().getClass().getSimpleName());
        assertEquals("Utställare", main.getTitle());
        open(R.id.nav_map);
        assertEquals("MapFragment", screen().getClass().getSimpleName());
        open(R.id.nav_about);
        assertEquals("WebFragment", screen().getClass().getSimpleName());
    }

    @Test
    public void programListsDaysSearchesAndOpensAPage() throws Exception {
        List<String> texts = screenTexts();
        // Day names appear as rows among the programs. Fredag comes first, Ostprovning falls under
        // Fredag before the Lördag row, and Grilltävling falls under Lördag.
        assertEquals("Fredag", texts.get(0));
        assertTrue(texts.indexOf("Lördag") > texts.indexOf("Ostprovning"));
        assertTrue(texts.indexOf("Grilltävling") > texts.indexOf("Lördag"));

        // A row of the list is its adapter's cursor, which a search replaces and closes.
        android.database.Cursor shown = (android.database.Cursor) ((ListView) screen().getView().findViewById(R.id.program)).getItemAtPosition(0);
        // The search "OST" matches Ostprovning regardless of case and drops Invigning. The cursor
        // held in shown is replaced, so it must be closed.
        search("OST");
        texts = screenTexts();
        assertTrue(texts.contains("Ostprovning"));
        assertFalse(texts.contains("Invigning"));
        assertTrue(shown.isClosed());

        ListView list = (ListView) screen().getView().findViewById(R.id.program);
        // Clicking the first row after the search starts a WebActivity titled "Program", whose
        // page is fetched to check its text.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals("Program", intent.getStringExtra(WebActivity.ARG_TITLE));
        assertTrue(openPage(intent).contains("Prova fem ostar med Ostboden."));
    }

    @Test
    public void exhibitorsListTitlePlaceAndDescriptionAndSearch() {
        open(R.id.nav_exhibitors);
        List<String> texts = screenTexts();
        // Each exhibitor shows three texts in order: its name, its place and its description.
        assertEquals("[Bageriet Vete, Stortorget 4, Surdegsbröd och kanelbullar]", texts.subList(0, 3).toString());
        android.database.Cursor shown = ((android.widget.CursorAdapter) ((android.app.ListFragment) screen()).getListAdapter()).getCursor();
        search("rök");
        // Only Rökeriet matches "rök"; the exhibitor cursor captured before the search must be
        // closed.
        assertEquals("[Rökeriet, Hamnen 7, Varmrökt lax och sill]", screenTexts().toString());
        assertTrue(shown.isClosed());
    }

    @Test
    public void mapShowsEachPoiAsksForLocationAndHandlesTheAnswers() {
        open(R.id.nav_map);
        // Robolectric has no Google Play services, so the map shows this toast, and its texts list
        // each place with coordinates and the camera bounds.
        assertEquals("Installera Google Play-tjänster för att se kartan.", ShadowToast.getTextOfLatestToast());
        String map = screenTexts().get(0);
        assertTrue(map.contains("Stortorget - Festivalens hjärta med matstånd (55.605, 13.0038)"));
        assertTrue(map.contains("Hamnen"));
        assertTrue(map.contains("Camera: (55.6, 12.995) - (55.611, 13.0038), padding "));
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);

        // The grant is recorded in the shadow application before the answer is delivered with
        // request code 1, so the map can find the permission when it shows the location.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        main.onRequestPermissionsResult(1, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(screenTexts().get(0).contains("My location shown"));

        // After a denial, a pause and resume leads to an explanatory dialog; runUntil waits for
        // that dialog to appear.
        main.onRequestPermissionsResult(1, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_DENIED});
        controller.pause().resume();
        host.runUntil(() -> AppHost.latestDialog() != null);
        assertEquals("Utan platsbehörighet kan kartan inte visa var du är.",
                AppHost.texts(AppHost.latestDialog().getWindow().getDecorView()).get(0));
    }

    @Test
    public void aboutShowsTheAboutRowsPage() throws Exception {
        open(R.id.nav_about);
        WebView webView = (WebView) screen().getView().findViewById(se.galvilor.strama.framework.R.id.web_view);
        // The About screen loads its page from the local server on port 8080.
        assertEquals("http://localhost:8080/about/index.html", shadowOf(webView).getLastLoadedUrl());
        assertTrue(IOUtils.toString(new URL(shadowOf(webView).getLastLoadedUrl()), StandardCharsets.UTF_8).contains("Om Matfestivalen"));
    }

    @Test
    public void pageLinksAndFeedbackMail() throws Exception {
        // The page URL is relative, and the feedback address travels with the intent into later
        // pages.
        Intent intent = new Intent(main, WebActivity.class)
                .putExtra(WebFragment.ARG_URL, "about/index.html")
                .putExtra(WebFragment.ARG_FEEDBACK_EMAIL, "feedback@matfestival.example");
        openPage(intent);
        WebView webView = (WebView) page.get().findViewById(se.galvilor.strama.framework.R.id.web_view);
        android.webkit.WebViewClient client = shadowOf(webView).getWebViewClient();

        // A local http link is handled in the app. It returns true and starts another WebActivity
        // that keeps the feedback address.
        assertTrue(client.shouldOverrideUrlLoading(webView, "http://localhost:8080/program/invigning.html"));
        Intent local = shadowOf(page.get()).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), local.getComponent().getClassName());
        assertEquals("feedback@matfestival.example", local.getStringExtra(WebFragment.ARG_FEEDBACK_EMAIL));
        // A tel: link opens the dialer.
        client.shouldOverrideUrlLoading(webView, "tel:0400");
        assertEquals(Intent.ACTION_DIAL, shadowOf(page.get()).getNextStartedActivity().getAction());
        client.shouldOverrideUrlLoading(webView, "www.example.com");
        assertEquals("http://www.example.com", shadowOf(page.get()).getNextStartedActivity().getDataString());

        // The feedback menu item starts a chooser around a mailto intent, whose text includes the
        // current page URL.
        assertTrue(shadowOf(page.get()).clickMenuItem(se.galvilor.strama.framework.R.id.action_feedback));
        Intent chooser = shadowOf(page.get()).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:feedback@matfestival.example", mail.getDataString());
        assertNotNull(mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("about/index.html"));

        // Turning the device keeps one page, not two.
        page.recreate();
        assertEquals(1, ((android.view.ViewGroup) page.get().findViewById(se.galvilor.strama.framework.R.id.frame)).getChildCount());
    }
}
