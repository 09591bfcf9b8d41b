package se.galvilor.matfestival;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import se.galvilor.matfestival.ui.activity.SplashActivity;

/**
 * The start command (see README): runs the app from its launcher activity under Robolectric, with
 * the content server stand-in serving a copy of the seed's content, and prints what each screen
 * shows until the main screen is up. Left out of the test run; started by name.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    private String mLastScreen = "";

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost().serveSeedCopy();
        try {
            final Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            host.runUntil(() -> {
                print(splash);
                return AppHost.started(splash) != null || splash.isFinishing();
            });
            Intent next = AppHost.started(splash);
            if (next != null) {
                Activity main = Robolectric.buildActivity(
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                host.runUntil(() -> true);
                print(main);
            }
        } finally {
            host.stop();
        }
    }

    private void print(Activity activity) {
        StringBuilder screen = new StringBuilder("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle() + "\n");
        for (String text : AppHost.texts(activity.getWindow().getDecorView())) {
            screen.append("   ").append(text).append('\n');
        }
        Dialog dialog = AppHost.latestDialog();
        if (dialog != null) {
            screen.append("   [dialog]\n");
            for (String text : AppHost.texts(dialog.getWindow().getDecorView())) {
                screen.append("   ").append(text).append('\n');
            }
        }
        if (!screen.toString().equals(mLastScreen)) {
            mLastScreen = screen.toString();
            System.out.print(mLastScreen);
        }
    }
}
