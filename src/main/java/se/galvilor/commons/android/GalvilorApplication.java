/*
 * Base application class that, in onCreate, loads a Properties configuration and then builds the
 * shared ContentStorage from it. By default the properties come from a raw resource whose id a
 * subclass supplies; a subclass may instead override getApplicationProperties. Subclasses also
 * supply the database version and data types, which feed the batch helper and the plist watcher.
 * The storage is null until onCreate has run, so getContentStorage and getPlistWatcher must not be
 * called before then.
 */
package se.galvilor.commons.android;

import android.app.Application;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.Collection;
import java.util.Collections;
import java.util.Properties;

import se.galvilor.commons.android.content.ContentStorage;
import se.galvilor.commons.android.content.DefaultContentStorage;
import se.galvilor.commons.android.content.PlistWatcher;
import se.galvilor.commons.android.content.db.ContentProviderBase;
import se.galvilor.commons.android.content.db.DataBasePlistWatcher;
import se.galvilor.commons.android.content.db.DataType;
import se.galvilor.commons.android.content.db.DbBatchHelper;

/**
 * Handles preparation and assignment of variables used by Galvilor framework.
 */
public abstract class GalvilorApplication extends Application {
    /**
     * Prefix put in front of log messages so lines under the shared framework tag show which class
     * wrote them.
     */
    private final static String LOG_CATEGORY = "GalvilorApplication: ";
    
    private static final String LOG_TAG = Constants.LOG_TAG;

	private Properties mConfiguration;
	
	private ContentStorage mContentStorage;

    /**
     * Throws RuntimeException unless the app's class extends GalvilorApplication.
     */
    public static GalvilorApplication safeUpcast(Application app) {
        // Gives a clear message instead of a bare ClassCastException when the manifest names some
        // other Application class.
        if (!(app instanceof GalvilorApplication)) {
            throw new RuntimeException("Your application class must inherit GalvilorApplication.");
        }
        return (GalvilorApplication) app;
    }

    @Override
    public void onCreate() {
    	super.onCreate();
        // Must run first, because DefaultContentStorage.newInstance is handed mConfiguration.
        initConfiguration();
        try {
            mContentStorage = DefaultContentStorage.newInstance(mConfiguration, this);
        } catch (MalformedURLException mEx) {
            // Logs only if ERROR is loggable for the tag, then rethrows unchecked so a bad storage
            // URL stops app start-up.
            if (Log.isLoggable(LOG_TAG, Log.ERROR)) { 
                Log.e(LOG_TAG, LOG_CATEGORY + "DefaultContentStorage failed to initialize due to illegal remote storage URL.", mEx);
            }
            throw new RuntimeException(mEx);
        }
    }
    
    public final DbBatchHelper createDbBatchHelper() {
    	// Builds the helper from this subclass's data types and database version.
    	return ContentProviderBase.createDbBatchHelper(this, getDataTypes(), getDatabaseVersion());
    }
    
    public final ContentStorage getContentStorage() {
    	return mContentStorage;
    }
    
    private final void initConfiguration() {
        this.mConfiguration = getApplicationProperties();
        
        // Catches a subclass override of getApplicationProperties that returns null.
        if (mConfiguration == null) {
            throw new IllegalStateException("Cannot configure the framework. No properties available. Make sure you extend GalvilorApplication and implement getApplicationProperties() with non-null result.");
        }
    }
    
    public Properties getApplicationProperties()
    {
    	// Default path: calls getPropertiesResourceId, which throws unless a subclass overrides
    	// it.
    	InputStream inputStream = getResources().openRawResource(getPropertiesResourceId());
        inputStream = new BufferedInputStream(inputStream, Constants.STREAM_BUFFER_SIZE);
        Properties applicationProperties = null;
        try
        {
        	applicationProperties = new Properties();
			applicationProperties.load(inputStream);
		}
        catch (IOException e)
        {
        	throw new RuntimeException("Cannot read application properties.");
		}
        finally
        {
            if (inputStream != null) {
                try {
                	// A failure on close is ignored, since by then the properties have either
                	// loaded or the read error has already been thrown.
                	inputStream.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
        return applicationProperties; 
    }

	protected int getPropertiesResourceId() {
		// Throws by default, so a subclass must override either this or getApplicationProperties.
		throw new IllegalStateException("Override either getSettingsResourceId or getApplicationProperties!");
	}

	public abstract int getDatabaseVersion();

    public  PlistWatcher getPlistWatcher() {
    	// Builds a new watcher on each call, using the current storage and data types.
    	return new DataBasePlistWatcher(getContentStorage(), this, getDataTypes());
    }

    public Collection<DataType> getDataTypes() {
        // An empty list by default, so no data types are registered unless a subclass overrides
        // this.
        return Collections.emptyList();
    }
}
