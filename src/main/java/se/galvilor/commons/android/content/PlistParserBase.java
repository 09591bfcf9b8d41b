/*
 * Base for plist parsers that read a file through a ContentStorage and pass its parsed root object
 * to a subclass. parse opens the relative path, runs the dd-plist PropertyListParser over the
 * stream, and then calls parsePlist with the root NSObject. The stream is closed afterwards in
 * every case, and a failure to close it is logged rather than thrown.
 */
package se.galvilor.commons.android.content;

import android.content.Context;
import android.util.Log;

import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public abstract class PlistParserBase {

    private static final String LOG_CATEGORY = "PlistParserBase: ";
    
    private static final String LOG_TAG = "Galvilor_fw";
    
    
    private final ContentStorage contentStorage;
    
    private final Context context;


    public PlistParserBase(ContentStorage contentStorage, Context context) {
        this.contentStorage = contentStorage;
        this.context = context;
    }
    
    /**
     * Final, so the open, parse and close order is fixed. Errors from opening the file propagate
     * unchanged, and the finish log line is skipped when parsing throws.
     */
    public final void parse(String path) throws FileNotFoundException, PlistFormatException, IOException {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, LOG_CATEGORY + "Starting parsing " + path);
        }
        InputStream is = contentStorage.openInputStream(path);
        try {
            parseInputStream(is);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    if (Log.isLoggable(LOG_TAG, Log.ERROR)) {
                        Log.e(LOG_TAG, LOG_CATEGORY + "IOException", e);
                    }
                }
            }
        }
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, LOG_CATEGORY + "Finished parsing " + path);
        }
    }

    protected abstract void parsePlist(NSObject rootObject) throws PlistFormatException;

    protected Context getContext() {
        return context;
    }

    /**
     * Any exception from the plist library, including malformed data and stream read errors, is
     * logged and wrapped in a PlistFormatException; exceptions thrown by parsePlist pass through
     * unwrapped.
     */
    private final void parseInputStream(InputStream is) throws PlistFormatException {
        NSObject rootObject;
        try {
            rootObject = PropertyListParser.parse(is);
        } catch (Exception e) {
            if (Log.isLoggable(LOG_TAG, Log.ERROR)) {
                Log.e(LOG_TAG, LOG_CATEGORY + "Exception while parsing plist", e);
            }
            throw new PlistFormatException(e);
        }

        parsePlist(rootObject);
    }
}
