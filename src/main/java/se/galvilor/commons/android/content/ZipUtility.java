/*
 * Extracts a zip archive bundled in the app's assets into a directory, reporting progress as it
 * goes. unzipAsset reads the asset's length through a file descriptor into zipTotalSize, opens a
 * buffered stream and passes it to safeUnzip. safeUnzip walks the entries: it recreates directory
 * entries as empty directories, writes file entries, and reports the running total of compressed
 * bytes against zipTotalSize after each entry. zipTotalSize is instance state written by
 * unzipAsset and read by safeUnzip, so concurrent calls on one instance would share it.
 */
package se.galvilor.commons.android.content;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import se.galvilor.commons.android.Constants;
import se.galvilor.commons.android.ProgressUtility;

public final class ZipUtility {
    private static final String LOG_CATEGORY = ZipUtility.class.getSimpleName() + ": ";
    private static final String LOG_TAG = "Galvilor_fw";

    /**
     * The context supplies the AssetManager and is checked for null at construction.
     */
    private final Context context;
    /**
     * Length of the asset archive in bytes, used as the progress maximum; set at the start of
     * every unzipAsset call.
     */
    private int zipTotalSize;
    /**
     * Not null-checked here, but onProgress calls it for every entry, so it must be non-null
     * before anything is unzipped.
     */
    private final ProgressUtility progress;

    public ZipUtility(final Context context, final ProgressUtility progressIssuer) {
        if (context == null) {
            throw new NullPointerException("context cannot be null.");
        }

        this.context = context;
        this.progress = progressIssuer;
    }

    public void unzipAsset(final String assetName, final File destination) throws FileNotFoundException,
            IOException {
        if (TextUtils.isEmpty(assetName)) {
            throw new IllegalArgumentException("assetName cannot be null.");
        }
        if (destination == null) {
            throw new NullPointerException("destination cannot be null.");
        }

        long timestamp = System.currentTimeMillis();
        final AssetManager am = context.getAssets();
        InputStream is;
        try {
            // On Android, openFd fails for an asset stored compressed in the package; that
            // IOException is reported like a missing asset, as FileNotFoundException.
            AssetFileDescriptor fd = am.openFd(assetName);
            zipTotalSize = (int) fd.getLength();
            // The descriptor is only read for its length; the data is read from a separate stream
            // opened through am.open.
            fd.close();

            is = new BufferedInputStream(am.open(assetName), Constants.STREAM_BUFFER_SIZE);
        } catch (IOException e) {
            throw new FileNotFoundException("Seed zip archive not found.");
        }

        try {
            // The stream is closed here rather than in safeUnzip, so it is released even when
            // extraction throws partway.
            safeUnzip(is, destination, context);
        } finally {
            if (is != null) {
                is.close();
            }
        }

        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, LOG_CATEGORY + "Unzipping finished in " + (System.currentTimeMillis() - timestamp) + "ms");
        }
    }

    private void safeUnzip(final InputStream inputStream, final File destination, final Context context)
            throws IOException, FileNotFoundException {
        // A missing destination is created with its parents; an existing path must be a directory,
        // or nothing is extracted.
        if (!destination.exists()) {
            if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
                Log.v(LOG_TAG, LOG_CATEGORY + "Creating " + destination);
            }
            mkdirs(destination, context);
        } else if (!destination.isDirectory()) {
            throw new IOException(destination.getAbsoluteFile() + " is not a directory.");
        }
        ZipEntry ze;
        // Wraps the caller's stream without closing it; unzipAsset closes the underlying stream.
        final ZipInputStream zis = new ZipInputStream(inputStream);
        int progress = 0;
        while ((ze = zis.getNextEntry()) != null) {
            final String filename = ze.getName();

            // A size stored after the entry's data reads -1 here and adds nothing.
            progress += Math.max(ze.getCompressedSize(), 0);

            final File destinationFile = new File(destination, filename);

            if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
                Log.v(LOG_TAG, LOG_CATEGORY + "Extracting " + filename + " to " + destinationFile.toString());
            }

            // A directory entry clears anything already at that path, including files written
            // earlier in this same call, so entry order in the archive decides what remains.
            if (ze.isDirectory()) {
                // Empty the contents.
                if (destinationFile.exists()) {
                    FileUtils.deleteDirectory(destinationFile);
                }
                mkdirs(destinationFile, context);
            } else {
                OutputStream os = null;
                try {
                    // Parent folders are made as needed, since an archive need not list them.
                    os = new BufferedOutputStream(FileUtils.openOutputStream(destinationFile), Constants.STREAM_BUFFER_SIZE);
                    // ZipInputStream reports end of stream at the end of the current entry, so the
                    // copy takes only this entry's bytes.
                    IOUtils.copy(zis, os);
                } finally {
                    if (os != null) {
                        os.close();
                    }
                }
            }

            if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
                Log.v(LOG_TAG, LOG_CATEGORY + "Extracted " + progress + "/" + zipTotalSize);
            }

            // Example: entries with compressed sizes 100 and 200 in a 1000-byte asset report
            // 100/1000, then 300/1000.
            onProgress(progress, zipTotalSize);
        }
        // The summed compressed sizes leave out headers and can miss sizes stored after the data,
        // so completion is reported as the full total explicitly, e.g. 1000/1000 after the
        // 300/1000 above.
        onProgress(zipTotalSize, zipTotalSize);
    }

    private void onProgress(int progress, int max) {
        this.progress.notifySyncProgress(ProgressUtility.PROGRESS_STAGE_SEED_EXTRACT, progress, max);
    }

    private static void mkdirs(final File dir, final Context context) throws IOException {
        // File.mkdirs returns false when the directory already exists, so callers only call this
        // for a path that does not exist yet.
        boolean dirCreated = dir.mkdirs();

        if (!dirCreated) {
            if (Log.isLoggable(LOG_TAG, Log.ERROR)) {
                Log.e(LOG_TAG, LOG_CATEGORY + "Cannot create directory " + dir.getAbsolutePath());
            }
            throw new IOException("Directory " + dir.getAbsoluteFile() + " cannot be created.");
        }
    }
}
