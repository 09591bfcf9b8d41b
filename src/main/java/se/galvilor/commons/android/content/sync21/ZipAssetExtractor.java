/*
 * Unpacks a zip archive stored among the app's assets into a directory on disk. unzipAsset checks
 * its arguments and prepares the destination, records the asset's length through a file
 * descriptor, then streams the archive through a buffered ZipInputStream to safeUnzip, which
 * writes each entry under the destination directory. The recorded length lives in an instance
 * field that the extraction loop reads for its verbose log, so two extractions running at once on
 * one instance would mix their figures.
 */
package se.galvilor.commons.android.content.sync21;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import se.galvilor.commons.android.Constants;
import se.galvilor.commons.android.utility.FileUtils;

/**
 * A <code>ZipAssetExtractor</code> is a helper class for extracting zipped
 * assets to a given directory.
 *
 */
public final class ZipAssetExtractor {
    private static final int EOF = -1;
    private static final String LOG_TAG = "Galvilor_fw";
    private static final String LOG_CATEGORY = "ZipAssetExtractor: ";

    private final AssetManager mAssetManager;
    /**
     * Length in bytes of the asset being unzipped, set before extraction starts; it is used only
     * as the total in the verbose progress log.
     */
    private long mCurrentZipSize;

    public ZipAssetExtractor(final AssetManager assetManager) {
        if (assetManager == null) {
            throw new IllegalArgumentException("assetManager cannot be null.");
        }
        mAssetManager = assetManager;
    }

    public void unzipAsset(final String assetName, final File destinationDir)
            throws FileNotFoundException, IOException {
        if (TextUtils.isEmpty(assetName)) {
            throw new IllegalArgumentException("assetName cannot be null or empty.");
        }

        if (destinationDir == null) {
            throw new IllegalArgumentException("destinationDir cannot be null.");
        }
        // An existing directory is reused with its contents, an existing plain file is rejected,
        // and a missing directory is created together with its parents.
        if (destinationDir.exists()) {
            if (!destinationDir.isDirectory()) {
                throw new IllegalArgumentException("destinationDir must represent a directory but " + destinationDir.getPath()
                    + " is not a directory.");
            }
        } else {
            if (!destinationDir.mkdirs()) {
                throw new IOException(destinationDir.toString() + " does not exist and cannot be created.");
            }
        }

        final long start = System.currentTimeMillis();

        AssetFileDescriptor afd;
        // Opening a descriptor works only for assets stored uncompressed in the package; any
        // failure here becomes an IOException naming the asset.
        try {
            afd = mAssetManager.openFd(assetName);
            mCurrentZipSize = afd.getLength();
            afd.close();
        } catch (final IOException e) {
            throw new IOException("Cannot read length of asset " + assetName + ".");
        }

        final ZipInputStream zis = new ZipInputStream(new BufferedInputStream(mAssetManager.open(assetName), Constants.STREAM_BUFFER_SIZE));
        // The stream is closed even when extraction fails part way, but files already written are
        // left in place.
        try {
            safeUnzip(zis, destinationDir);
        } finally {
            zis.close();
        }

        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            final long duration = System.currentTimeMillis() - start;
            Log.d(LOG_TAG, LOG_CATEGORY + "Unzipping finished in " + duration + "ms");
        }
    }

    private void safeUnzip(final ZipInputStream zipStream, final File destinationDir) throws IOException, FileNotFoundException {
        final byte[] buf = new byte[Constants.STREAM_BUFFER_SIZE];

        ZipEntry ze;
        // Sums the compressed sizes of the entries seen so far; for example, after entries of 300
        // and 700 compressed bytes the log shows 1000.0 against the asset length. ZipEntry reports
        // -1 when a size is not yet known.
        double currentExtractedSize = 0;
        while ((ze = zipStream.getNextEntry()) != null) {
            final String entryFilename = ze.getName();

            currentExtractedSize += ze.getCompressedSize();

            final File destFile = new File(destinationDir, entryFilename);
            if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
                Log.v(LOG_TAG, LOG_CATEGORY + "Extracting " + entryFilename + " to " + destFile.toString());
            }

            // A directory entry first deletes whatever directory already exists at that path, so
            // the directory ends up empty before later entries refill it.
            if (ze.isDirectory()) {
                FileUtils.deleteDirectory(destFile);
                FileUtils.forceMkdir(destFile);
            } else {
                // Existing files are overwritten; a missing parent directory is made first, since
                // an archive need not list its directories.
                FileUtils.forceMkdir(destFile.getParentFile());
                final OutputStream out = new BufferedOutputStream(new FileOutputStream(destFile), Constants.STREAM_BUFFER_SIZE);
                try {
                    // read returns only the bytes of the current entry and gives -1 at its end,
                    // after which getNextEntry moves to the next one.
                    for (int count; EOF != (count = zipStream.read(buf));) {
                        out.write(buf, 0, count);
                    }
                } finally {
                    out.close();
                }
            }

            if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
                Log.v(LOG_TAG, LOG_CATEGORY + "Extracted " + currentExtractedSize + "/" + mCurrentZipSize);
            }
        }
    }

    /**
     * Progress hook for the number of compressed bytes processed so far;
     * currently does nothing.
     *
     * @param bytes
     *            the total number of bytes extracted
     */
    private void onProgress(final double bytes) {
    }
}
