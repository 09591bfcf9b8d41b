/*
 * Base application that builds its data types, runs the local HTTP server, and reads content from
 * local storage. `attachBaseContext` builds the data type collection through the subclass hook,
 * before the rest of the application starts. The server is created once and started or stopped on
 * demand. Path helpers resolve files under the content storage root. The info URL and PIN lookups
 * parse property list files found there.
 */
package se.galvilor.strama.framework;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.RawRes;
import android.util.Log;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

import fi.iki.elonen.NanoHTTPD;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Properties;

import se.galvilor.commons.android.Constants;
import se.galvilor.commons.android.GalvilorApplication;
import se.galvilor.commons.android.content.db.DataType;
import se.galvilor.strama.framework.util.PlistParser;

public abstract class StramaApplication extends GalvilorApplication {

    public static final String TAG = "StramaApplication";

    public static final int DB_VERSION = 1;

    private NanoHTTPD server;

    private Collection<DataType> dataTypes;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Filled here, at the earliest point in the application's lifecycle, so `getDataTypes` has
        // a value from then on.
        dataTypes = initDataTypes();
    }

    protected abstract Collection<DataType> initDataTypes();

    public abstract Class<? extends Activity> getMainActivityClass();

    public void startHttpServer() {
        try {
            // The server instance is kept and reused, so repeated start and stop calls all act on
            // the same object.
            if (server == null) {
                server = new HttpServer(this);
            }
            server.start();
            Log.i(TAG, "HTTP Web server initialized.");
        }
        catch (IOException ioe) {
            Log.e(TAG, "HTTP Web server could not start.");
            // A start failure is logged and then rethrown unchecked, so callers are not forced to
            // handle `IOException`.
            throw new RuntimeException(ioe);
        }
    }

    public void stopHttpServer() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Loads a raw resource as `Properties`. The stream is closed in every case, and a failure to
     * close it is ignored.
     */
    protected Properties getProperties(@RawRes int resId) {
        InputStream in = new BufferedInputStream(getResources().openRawResource(resId), Constants.STREAM_BUFFER_SIZE);

        try {
            Properties properties = new Properties();
            properties.load(in);

            return properties;
        } catch (IOException e1) {
            throw new RuntimeException("Cannot read application properties.");
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }

    @Override
    public int getDatabaseVersion() {
        return DB_VERSION;
    }

    @Override
    protected abstract int getPropertiesResourceId();

    @Override
    public Collection<DataType> getDataTypes() {
        return this.dataTypes;
    }

    /**
     * When the path cannot be resolved, the error is logged and a `File` with an empty path is
     * returned instead of null. The same holds for `getLocalPath`.
     */
    public File getLocalRoot() {
        File localRootPath;
        try {
            localRootPath = getContentStorage().getAbsoluteLocalRootPath();
        } catch (IOException e1) {
            Log.e(TAG, "Can not resolve local file path for root.", e1);
            localRootPath = new File("");
        }

        return localRootPath;
    }

    public File getLocalPath(String relativePath) {
        File localStaticFile;
        try {
            localStaticFile = getContentStorage().getAbsoluteLocalPath(relativePath);
        } catch (IOException e1) {
            Log.e(TAG, "Can not resolve local file path for: " + relativePath, e1);
            localStaticFile = new File("");
        }

        return localStaticFile;
    }


    /**
     * Returns null if the plist cannot be read or parsed; any exception is caught and logged.
     */
    public String getInfoUrl() {
        String infoUrl = null;

        try {
            // get url from the info index
            String infoPlistFile = "info/index.plist";
            infoUrl = PlistParser.getUpdateUrl(getLocalPath(infoPlistFile), "index");
        } catch (Exception e) {
            Log.e(TAG, "Can not parse file", e);
        }

        return infoUrl;
    }
    /**
     * Reads the `quickvotes_pin` value of the first entry in the `index` array of
     * `quickvotes/index.plist`. Returns null when the array is empty or on any failure, including
     * a missing file, a missing key or an unexpected plist type.
     */
    public String getPin() {
        try {
            NSDictionary rootDict = (NSDictionary) PropertyListParser.parse(getLocalPath("quickvotes/index.plist"));
            NSArray indexArray = (NSArray) rootDict.objectForKey("index");
            // only the first entry holds the pin
            if (indexArray.getArray().length > 0) {
                NSDictionary firstEntry = (NSDictionary) indexArray.getArray()[0];
                return firstEntry.objectForKey("quickvotes_pin").toString();
            }
        } catch (Exception e) {
            Log.e(TAG, "Can not parse file", e);
        }
		return null;
    }

    public String getFeedbackEmail() {
        return getString(R.string.feedback_email);
    }

}
