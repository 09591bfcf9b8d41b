/*
 * Each test first installs the seed against a served copy of it. It then edits files in the
 * server's content folder and commits, which makes a new server revision. startApp runs the splash
 * until it shows a dialog, starts the next activity or finishes, and click answers the dialog. The
 * checks then read the local files and the database columns. The two nested application classes
 * change one property each and are selected per test with @Config.
 */
package se.galvilor.matfestival;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import java.util.Properties;

import se.galvilor.commons.android.content.sync.SynchronizationService;
import se.galvilor.matfestival.db.entry.ExhibitorEntryType;
import se.galvilor.matfestival.db.entry.PoiEntryType;
import se.galvilor.matfestival.db.entry.ProgramEntryType;

/**
 * The update check's answers, and updates by delta and by hash tree reaching the files and the
 * database.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    /**
     * Server paths start with "data/", while local paths drop that prefix, as in
     * "program/invigning.html".
     */
    private static final String PROGRAM = "data/program/index.plist";

    /** The app as configured for hash tree updates. */
    public static class HashTreeApp extends MatApplication {
        @Override
        public Properties getApplicationProperties() {
            Properties properties = super.getApplicationProperties();
            // Switches the app from the default delta update to the hash tree update.
            properties.setProperty(SynchronizationService.PROP_KEY_SYNC_TYPE, SynchronizationService.SYNC_TYPE_HASH_TREE);
            return properties;
        }
    }

    /** The app built without its seed archive. */
    public static class NoSeedApp extends MatApplication {
        @Override
        public Properties getApplicationProperties() {
            Properties properties = super.getApplicationProperties();
            // Points the seed property at missing.zip; the tests that use this class expect the
            // app to find no seed.
            properties.setProperty("content.local.seed", "missing.zip");
            return properties;
        }
    }

    private final AppHost host = new AppHost();

    @After
    public void tearDown() {
        host.stop();
    }

    private void firstStart() throws Exception {
        host.serveSeedCopy();
        // The first start must go straight on to another activity, with no dialog to answer.
        assertTrue(AppHost.started(host.startApp()) != null);
    }

    private static String message() {
        // The first visible text in the showing dialog. It throws a NullPointerException when no
        // dialog is showing, because latestDialog then returns null.
        return AppHost.texts(AppHost.latestDialog().getWindow().getDecorView()).get(0);
    }

    /** Starts the app, accepts the update it offers and lets it go on to the main screen. */
    private void startAndAccept() {
        Activity splash = host.startApp();
        // click idles the main looper only once, so runUntil is still needed for the services and
        // for the next activity to start.
        host.click(DialogInterface.BUTTON_POSITIVE);
        host.runUntil(() -> AppHost.started(splash) != null);
    }

    /** Removes a plist's folder, then edits a plist, adds the folder back changed and changes a page. */
    private void updateAndAccept() throws Exception {
        // The first update only removes the poi folder, so the poi table must end up empty.
        host.serverFile("data/poi", null);
        host.server.commit();
        Activity splash = host.startApp();
        assertEquals("Det finns en uppdatering. Vill du hämta den nu?", message());
        host.click(DialogInterface.BUTTON_POSITIVE);
        host.runUntil(() -> AppHost.started(splash) != null);
        assertEquals(Arrays.asList(), host.column(PoiEntryType.DB_TABLE, PoiEntryType.FIELD_TITLE));

        // Read from the server's folder rather than the seed, so the edit builds on the content
        // that is currently served.
        String program = FileUtils.readFileToString(new File(host.contentFolder, PROGRAM), StandardCharsets.UTF_8);
        host.serverFile(PROGRAM, program.replace("Ostprovning", "Vinprovning"));
        // The poi folder was deleted from the server, so its plist is restored from the seed with
        // one title changed.
        host.serverFile("data/poi/index.plist", FileUtils.readFileToString(new File("src/main/seed/data/poi/index.plist"), StandardCharsets.UTF_8)
                .replace("Hamnen", "Kajen"));
        host.serverFile("data/program/invigning.html", "<p>Ny tid: elva</p>");
        host.server.commit();
        startAndAccept();

        // column returns rows in table order, so this also checks that the edited program keeps
        // its position.
        assertEquals(Arrays.asList("Invigning", "Vinprovning", "Grilltävling"),
                host.column(ProgramEntryType.DB_TABLE, ProgramEntryType.FIELD_TITLE));
        assertEquals(Arrays.asList("Stortorget", "Kajen", "Parken"), host.column(PoiEntryType.DB_TABLE, PoiEntryType.FIELD_TITLE));
        assertEquals("<p>Ny tid: elva</p>", host.localFile("program/invigning.html"));
        // Exhibitors were not touched by either update and keep their three rows.
        assertEquals(3, host.column(ExhibitorEntryType.DB_TABLE, ExhibitorEntryType.FIELD_TITLE).size());
    }

    @Test
    public void deltaUpdateReachesFilesAndDatabase() throws Exception {
        firstStart();
        updateAndAccept();
        // The server made a delta from the root hash the app sent as its own.
        assertEquals(1, new File(host.contentFolder, "revisions").list((dir, name) -> name.endsWith(".zip")).length);
    }

    @Test
    @Config(application = HashTreeApp.class)
    public void hashTreeUpdateReachesFilesAndDatabase() throws Exception {
        firstStart();
        updateAndAccept();

        // A page becomes a folder, a folder a page, and a page is renamed in case only.
        host.serverFile("data/program/invigning.html", null);
        host.serverFile("data/program/invigning.html/index.html", "<p>Mapp</p>");
        host.serverFile("data/exhibitor", null);
        // forceDelete removes the whole folder before a file with the same name is written.
        host.serverFile("data/exhibitor", "<p>Fil</p>");
        host.serverFile("data/program/ostprovning.html", null);
        host.serverFile("data/program/Ostprovning.html", "<p>Ost</p>");
        host.server.commit();
        startAndAccept();
        assertEquals("<p>Mapp</p>", host.localFile("program/invigning.html/index.html"));
        assertEquals("<p>Fil</p>", host.localFile("exhibitor"));
        assertEquals("<p>Ost</p>", host.localFile("program/Ostprovning.html"));
        // The entry with the old lower-case name must be gone, not just shadowed by the new name.
        assertNull(host.localFile("program/ostprovning.html"));
        // With the exhibitor folder replaced by a file, the exhibitor table ends up with no rows.
        assertEquals(0, host.column(ExhibitorEntryType.DB_TABLE, ExhibitorEntryType.FIELD_TITLE).size());
    }

    @Test
    public void failedDeltaFallsBackToHashTree() throws Exception {
        firstStart();
        // The server loses its old revisions, so it has no delta for the app's content.
        FileUtils.deleteDirectory(new File(host.contentFolder, "revisions"));
        host.serverFile("data/program/invigning.html", "<p>Flyttad</p>");
        host.server.commit();
        // An update is still offered and accepted even though no delta exists on the server; the
        // new page text shows that the content was replaced anyway.
        startAndAccept();
        assertEquals("<p>Flyttad</p>", host.localFile("program/invigning.html"));
    }

    @Test
    public void upToDateGoesOnToTheMainScreen() throws Exception {
        firstStart();
        // A second start with no server change must go on with no dialog.
        Activity splash = host.startApp();
        assertTrue(AppHost.started(splash) != null);
        assertEquals("Innehållet är uppdaterat",
                ((TextView) splash.findViewById(se.galvilor.commons.android.R.id.fw_sync_status)).getText().toString());
    }

    @Test
    public void declinedUpdateKeepsTheContent() throws Exception {
        firstStart();
        host.serverFile("data/program/invigning.html", "<p>Ny</p>");
        host.server.commit();
        Activity splash = host.startApp();
        // Declining must still let the splash start the next activity.
        host.click(DialogInterface.BUTTON_NEGATIVE);
        host.runUntil(() -> AppHost.started(splash) != null);
        // The local page keeps the text it had from the seed.
        assertTrue(host.localFile("program/invigning.html").contains("Festivalen öppnar"));
    }

    @Test
    public void withoutInternetTheLocalContentIsShown() throws Exception {
        firstStart();
        // Marks the mobile network as disconnected in the shadowed ConnectivityManager.
        host.setNetwork(false);
        Activity splash = host.startApp();
        assertTrue(AppHost.started(splash) != null);
        assertEquals("Ingen internetanslutning", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void serverDownShowsTheErrorDialog() throws Exception {
        firstStart();
        // Stopping the server first lets the app's update check fail against it.
        host.stop();
        host.startApp();
        assertEquals("Något gick fel vid uppdateringen.", message());
    }

    @Test
    @Config(application = NoSeedApp.class)
    public void withoutSeedTheWholeContentIsDownloadedWhenAllowed() throws Exception {
        host.serveSeedCopy();
        Activity splash = host.startApp();
        // With no seed, the app asks before it downloads the whole content.
        assertEquals("Innehållet saknas. Vill du hämta allt innehåll nu?", message());
        host.click(DialogInterface.BUTTON_POSITIVE);
        host.runUntil(() -> AppHost.started(splash) != null);
        // The full download fills the program table with the same three rows as the seed.
        assertEquals(3, host.column(ProgramEntryType.DB_TABLE, ProgramEntryType.FIELD_TITLE).size());
    }

    @Test
    @Config(application = NoSeedApp.class)
    public void withoutSeedAndInternetThereIsNoContent() throws Exception {
        // Files left by a download that never finished are no content without their root hash.
        FileUtils.writeStringToFile(new File(((se.galvilor.commons.android.GalvilorApplication) host.app).getContentStorage()
                .getAbsoluteLocalRootPath(), "program/invigning.html"), "<p>Halv</p>", StandardCharsets.UTF_8);
        host.setNetwork(false);
        Activity splash = host.startApp();
        assertEquals("Inget innehåll finns att visa. Anslut till internet och försök igen.", message());
        // Confirming this dialog ends the splash without opening the main screen.
        host.click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(splash.isFinishing());
        assertNull(AppHost.started(splash));
    }
}
