package se.galvilor.matfestival;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.apache.commons.io.FileUtils;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import se.galvilor.commons.android.content.sync.SynchronizationService;
import server.ContentServer;

/**
 * Does the host's part for the app under Robolectric: the device's state, the content server
 * stand-in, the services the app starts and the loopers.
 */
public class AppHost {

    public final Application app;
    public File contentFolder;
    public ContentServer server;

    public AppHost() {
        app = org.robolectric.RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Serves a copy of the seed's content, committed as the server's first revision. */
    public AppHost serveSeedCopy() throws IOException {
        contentFolder = Files.createTempDirectory("content").toFile();
        FileUtils.copyDirectory(new File("src/main/seed"), contentFolder);
        server = new ContentServer(contentFolder, ContentServer.DEFAULT_PORT);
        server.commit();
        server.start();
        return this;
    }

    public void stop() {
        if (server != null) {
            server.stop();
        }
    }

    /** Runs each SynchronizationService start that the app asked for. */
    public void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (SynchronizationService.class.getName().equals(intent.getComponent().getClassName())) {
                Robolectric.buildService(SynchronizationService.class, intent).create().startCommand(0, 1);
            }
        }
    }

    /** Lets the main looper and the app's services run until the condition holds. */
    public void runUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            runStartedServices();
            if (done.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        throw new AssertionError("timed out");
    }

    /** The next activity the given one started, or null. */
    public static Intent started(Activity activity) {
        return shadowOf(activity).peekNextStartedActivity();
    }

    public static Dialog latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The visible texts of a view tree, in order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
