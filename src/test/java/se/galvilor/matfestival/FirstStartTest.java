/*
 * Runs a first start against a server that serves a copy of the seed. The splash activity must
 * start MainActivity, and the program table must then hold the seed's three rows.
 */
package se.galvilor.matfestival;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.database.Cursor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import se.galvilor.commons.android.content.db.DbUtility;
import se.galvilor.matfestival.db.entry.ProgramEntryType;
import se.galvilor.matfestival.ui.activity.MainActivity;
import se.galvilor.matfestival.ui.activity.SplashActivity;

@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {

    private final AppHost host = new AppHost();

    @After
    public void tearDown() {
        // Waits until no synchronization service is running, then stops the content server.
        host.stop();
    }

    @Test
    public void firstStartInstallsTheSeedAndOpensTheMainScreen() throws Exception {
        host.serveSeedCopy();
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // runUntil throws an AssertionError after 30 seconds if the splash never starts another
        // activity.
        host.runUntil(() -> AppHost.started(splash) != null);

        Intent next = AppHost.started(splash);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        Cursor programs = host.app.getContentResolver().query(
                DbUtility.getTableContentUri(host.app, ProgramEntryType.DB_TABLE), null, null, null, null);
        assertNotNull(programs);
        // Three rows, the same count of program titles that UpdateTest expects after its updates.
        assertEquals(3, programs.getCount());
    }
}
