package se.galvilor.matfestival;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.app.AlertDialog;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.apache.commons.io.FileUtils;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.BooleanSupplier;

import se.galvilor.commons.android.GalvilorApplication;
import se.galvilor.commons.android.content.db.DbUtility;
import se.galvilor.commons.android.content.sync.SynchronizationService;
import se.galvilor.matfestival.ui.activity.SplashActivity;
import server.ContentServer;

/**
 * Does the host's part for the app under Robolectric: the device's state, the content server
 * stand-in, the services the app starts and the loopers.
 */
public class AppHost {

    public final Application app;
    private final List<ServiceController<SynchronizationService>> mServices = new ArrayList<ServiceController<SynchronizationService>>();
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

    /** Starts the launcher activity and runs the app until it opens the next one or finishes. */
    public Activity startApp() {
        while (shadowOf(app).getNextStartedActivity() != null) {
            // the activities started before this start are done with
        }
        final Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        runUntil(() -> (started(splash) != null || splash.isFinishing() || latestDialog() != null) && idle());
        return splash;
    }

    /** Writes a file of the server's content folder, or deletes it when text is null. */
    public void serverFile(String path, String text) throws IOException {
        File file = new File(contentFolder, path);
        if (text == null) {
            FileUtils.forceDelete(file);
        } else {
            FileUtils.writeStringToFile(file, text, StandardCharsets.UTF_8);
        }
    }

    public String localFile(String path) throws IOException {
        File root = ((GalvilorApplication) app).getContentStorage().getAbsoluteLocalRootPath();
        File file = new File(root, path);
        return file.exists() ? FileUtils.readFileToString(file, StandardCharsets.UTF_8) : null;
    }

    /** The values of one column of a table, in row order. */
    public List<String> column(String table, String column) {
        List<String> values = new ArrayList<String>();
        Cursor cursor = app.getContentResolver().query(DbUtility.getTableContentUri(app, table),
                new String[] {column}, null, null, null);
        while (cursor.moveToNext()) {
            values.add(cursor.getString(0));
        }
        cursor.close();
        return values;
    }

    public void setNetwork(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    /** Clicks a button of the dialog on screen and lets the app run on. */
    public void click(int button) {
        ((AlertDialog) latestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public void stop() {
        runUntil(this::idle);
        if (server != null) {
            server.stop();
        }
    }

    /** Lets queued and background work (query handlers, loaders) run for a moment. */
    public void settle() {
        long end = System.currentTimeMillis() + 200;
        while (System.currentTimeMillis() < end) {
            runUntil(() -> true);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Lets the app run until what it shows is as expected (loaders answer on other threads). */
    public void eventually(Object expected, java.util.function.Supplier<Object> actual) {
        try {
            runUntil(() -> expected.equals(actual.get()));
        } catch (AssertionError timedOut) {
            org.junit.Assert.assertEquals(expected, actual.get());
        }
    }

    /** Runs each SynchronizationService start that the app asked for, and ends it when it stops itself. */
    public void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (SynchronizationService.class.getName().equals(intent.getComponent().getClassName())) {
                mServices.add(Robolectric.buildService(SynchronizationService.class, intent).create().startCommand(0, 1));
            }
        }
        for (Iterator<ServiceController<SynchronizationService>> it = mServices.iterator(); it.hasNext();) {
            ServiceController<SynchronizationService> service = it.next();
            if (shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                it.remove();
            }
        }
    }

    /** Lets the running services finish. */
    public boolean idle() {
        return mServices.isEmpty();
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
