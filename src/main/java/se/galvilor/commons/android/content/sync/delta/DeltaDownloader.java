/*
 * Sends a synchronization request as a JSON POST and streams the ZIP response body into a
 * caller-supplied output stream. download builds a Gson instance with DeltaRequestSerializer
 * registered, and RestTemplate uses that same instance to write the body. download then checks the
 * status and copies the body in 1 MiB chunks, reporting progress through the ProgressUtility given
 * at construction. DeltaRequest holds the request values. Its nested serializer flattens them into
 * the string-only JsonData shape, and the content tree travels as one embedded JSON string.
 */
package se.galvilor.commons.android.content.sync.delta;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSerializer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.Type;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.springframework.core.io.Resource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.ResourceHttpMessageConverter;
import org.springframework.http.converter.json.GsonHttpMessageConverter;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

import se.galvilor.commons.android.ProgressUtility;
import se.galvilor.commons.android.content.sync.ContentHash;
import se.galvilor.commons.android.content.sync.ContentNode;

/**
 * Downloads synchronization delta over HTTP.
 * A synchronization delta consists of a ZIP file containing a JSON file describing
 * which files should be added, updated or removed locally, and a JSON file describing
 * the new synchronization tree upon completion.
 */
public final class DeltaDownloader {

    private static final String LOG_TAG = "Galvilor_fw";
    private static final String LOG_CATEGORY = "DeltaDownloader: ";

    /** For progress callback */
    private final ProgressUtility progress;

    /**
     * Only the progress callback is kept; the context is checked and then dropped. progress itself
     * is not checked, and every onProgress call dereferences it, so it must be non-null before
     * download is called.
     */
    public DeltaDownloader(Context ctx, ProgressUtility progress) {
        if (ctx == null) throw new NullPointerException("context cannot be null.");
        this.progress = progress;
    }

    /**
     * Downloads synchronization delta from server.
     * The downloaded file will contain a JSON file describing which files should
     * be added, updated or removed locally, and a JSON file describing the new
     * synchronization tree upon completion.
     * 
     * @param fileUrl   The URL to the delta file on the web server.
     * @param request   POST body, a JSON object encapsulated in a {@link DeltaRequest} object.
     * @param output    The OutputStream to write the delta file to.
     * @throws DeltaSynchronizationException if the request fails for some reason
     */
    public void download(URL fileUrl, DeltaRequest request, OutputStream output)
            throws IOException, DeltaSynchronizationException {
        // All three arguments are required. The output stream is written but never flushed or
        // closed here, so the caller keeps ownership of it.
        if (fileUrl == null) throw new IllegalArgumentException("fileUrl cannot be null.");
        if (request == null) throw new IllegalArgumentException("deltaRequest cannot be null.");
        if (output == null) throw new IllegalArgumentException("output cannot be null.");

        // Marks the start of the download stage before any network work. The later calls switch
        // the scale to bytes read against the Content-Length.
        onProgress(0, 1000);

        // create GSON object used for serialization
        final GsonBuilder gsonBuilder = new GsonBuilder();
        // With this adapter, DeltaRequest is written through JsonData rather than through its own
        // field names. The same Gson instance goes into the converter below, so the verbose log
        // shows exactly the body that is sent.
        gsonBuilder.registerTypeAdapter(DeltaRequest.class, new DeltaRequest.DeltaRequestSerializer());
        final Gson gson = gsonBuilder.create();

        if (Log.isLoggable(LOG_TAG, Log.VERBOSE))
            Log.v(LOG_TAG, LOG_CATEGORY + "HTTP POST body: " + gson.toJson(request));

        // A new template and converter list are built on every call; nothing is shared between
        // downloads.
        final RestTemplate restTemplate = new RestTemplate(new SimpleClientHttpRequestFactory());

        // set up the GSON converter for POST data serialization
        final List<HttpMessageConverter<?>> converters = new java.util.ArrayList<HttpMessageConverter<?>>();
        // ResourceHttpMessageConverter lets the ZIP response be read as a Resource stream.
        // GsonHttpMessageConverter writes the DeltaRequest body as JSON.
        converters.add(new ResourceHttpMessageConverter());
        converters.add(new GsonHttpMessageConverter(gson));
        restTemplate.setMessageConverters(converters);

        // set mandatory headers
        final HttpHeaders requestHeaders = new HttpHeaders();
        requestHeaders.setContentType(MediaType.APPLICATION_JSON);
        // we want a ZIP file response
        requestHeaders.setAccept(Collections.singletonList(MediaType.parseMediaType("application/zip")));

        final HttpEntity<DeltaRequest> requestEntity = new HttpEntity<DeltaRequest>(request, requestHeaders);

        if (Log.isLoggable(LOG_TAG, Log.DEBUG))
            Log.d(LOG_TAG, LOG_CATEGORY + "Sending HTTP request...");

        // send the request

        final ResponseEntity<Resource> response;
        final long now = System.currentTimeMillis();

        try {
            // fileUrl.toURI can throw URISyntaxException before any request is sent.
            // RestTemplate's default error handler raises a RestClientException subtype for 4xx
            // and 5xx replies, so those statuses usually surface through the catch rather than the
            // status check below.
            response = restTemplate.postForEntity(fileUrl.toURI(), requestEntity, Resource.class);
        } catch (final RestClientException | URISyntaxException re) {
            if (Log.isLoggable(LOG_TAG, Log.ERROR))
                Log.e(LOG_TAG, LOG_CATEGORY + "Delta download failed", re);
            // Only the message is carried into the IOException; the original exception and its
            // stack trace survive only in the error log.
            throw new IOException(re.getMessage());
        }

        final int responseStatus = response.getStatusCode().value();

        // Any status outside 200–299 that reaches this point, such as a 3xx that was not followed,
        // becomes a DeltaSynchronizationException. In that case nothing is written to output.
        if (responseStatus < 200 || responseStatus >= 300) {
            if (Log.isLoggable(LOG_TAG, Log.WARN))
                Log.w(LOG_TAG, LOG_CATEGORY + "Synchronization server responded with status "
                        + responseStatus + ".");

            // we should probably differentiate a bit more between response statuses...
            throw new DeltaSynchronizationException("Synchronization server responded with status " + responseStatus + ".");
        }

        // getContentLength returns -1 when the header is absent, and that -1 is then passed as the
        // progress total. A length above Integer.MAX_VALUE would wrap in this cast.
        final int contentLength = (int) response.getHeaders().getContentLength();

        if (Log.isLoggable(LOG_TAG, Log.DEBUG))
            Log.d(LOG_TAG, LOG_CATEGORY + "Delta size: " + contentLength);

        int totalRead = 0;

        // A missing body is not an error: the method returns normally with zero bytes written.
        if (response.getBody() != null) {
            final InputStream responseInput = response.getBody().getInputStream();

            int read;
            // 1048576 is 1024 × 1024, one MiB per read.
            final byte[] buffer = new byte[1048576];

            // read returns -1 at end of stream, which ends the loop. Each positive count is
            // appended and added to the total. For example, a 2.5 MiB body typically arrives as 1
            // MiB, 1 MiB and 0.5 MiB, although reads may return fewer bytes.
            do {
                read = responseInput.read(buffer);

                if (read > 0) {
                    output.write(buffer, 0, read);

                    totalRead += read;
                    if (Log.isLoggable(LOG_TAG, Log.VERBOSE))
                        Log.v(LOG_TAG, "Downloaded " + totalRead + "/" + contentLength + " bytes");

                    // Reports cumulative bytes against the header length. For example, 1048576 of
                    // 2621440 is about 40%.
                    onProgress(totalRead, contentLength);
                }
            } while (read > 0);
        }

        if (Log.isLoggable(LOG_TAG, Log.DEBUG))
            Log.d(LOG_TAG, LOG_CATEGORY + "Delta download finished in " + (System.currentTimeMillis() - now) + "ms");
    }


    /**
     * Every download progress report goes through this stage constant.
     */
    private void onProgress(int currentStep, int totalSteps) {
        progress.notifySyncProgress(ProgressUtility.PROGRESS_STAGE_UPDATE_DOWNLOAD, currentStep, totalSteps);
    }

    /**
     * Delta request POST body, an object encapsulated here to be transformed into
     * JSON using GSON.
     */
    public static final class DeltaRequest {
        /**
         * These fields are never serialized directly. DeltaRequestSerializer reads them through
         * the getters and maps them onto JsonData keys.
         */
        private String appName;
        private ContentHash oldRootHash;
        private ContentHash newRootHash;
        private ContentNode localContentTree;
        private boolean useDebugMode;
        private int frameworkVersion;
        private String appVersionName;
        private String appVersionCode;
        private Date lastUpdate;

        public String getAppName() {
            return appName;
        }

        public void setAppName(String appName) {
            this.appName = appName;
        }

        public ContentHash getOldRootHash() {
            return oldRootHash;
        }

        public void setOldRootHash(ContentHash hash) {
            this.oldRootHash = hash;
        }

        public ContentHash getNewRootHash() {
            return newRootHash;
        }

        public void setNewRootHash(ContentHash newRootHash) {
            this.newRootHash = newRootHash;
        }

        public ContentNode getLocalContentTree() {
            return localContentTree;
        }

        public void setLocalContentTree(ContentNode localContentTree) {
            this.localContentTree = localContentTree;
        }

        public boolean useDebugMode() {
            return useDebugMode;
        }

        public void setUseDebugMode(boolean useDebugMode) {
            this.useDebugMode = useDebugMode;
        }

        public int getFrameworkVersion() {
            return frameworkVersion;
        }

        public void setFrameworkVersion(int frameworkVersion) {
            this.frameworkVersion = frameworkVersion;
        }

        public String getAppVersionName() {
            return appVersionName;
        }

        public void setAppVersionName(String appVersionName) {
            this.appVersionName = appVersionName;
        }

        public String getAppVersionCode() {
            return appVersionCode;
        }

        public void setAppVersionCode(String appVersionCode) {
            this.appVersionCode = appVersionCode;
        }

        public Date getLastUpdate() {
            return lastUpdate;
        }

        public void setLastUpdate(Date lastUpdate) {
            this.lastUpdate = lastUpdate;
        }

        /*
         * Private data class, used to translate a DeltaRequest object into JSON.
         */
        private static final class JsonData implements Serializable {
            /**
             * These public field names become the JSON keys of the POST body, and every value is a
             * string.
             */
            public String app;
            public String oldRootHash;
            public String newRootHash;
            public String hashTree;

            /**
             * Holds "debug" when useDebugMode is set and "release" otherwise.
             */
            public String mode;

            public String clientOS;
            public String clientOSVersion;
            public String clientDevice;

            public String frameworkBuildVersion;
            public String frameworkBuildNumber;

            public String appBuildVersion;
            public String appBuildNumber;

            public String lastUpdate;
        }

        /** 
         * Transforms a DeltaRequest object into JSON.
         */
        public static class DeltaRequestSerializer implements JsonSerializer<DeltaRequest> {
            /**
             * A static formatter shared by every serializer instance. It formats in the device's
             * default time zone, for example "2000-01-31 13:05:00".
             */
            private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            @Override
            public com.google.gson.JsonElement serialize(DeltaRequest src, Type typeOfSrc,
                    com.google.gson.JsonSerializationContext context) {
                final JsonData jsonData = new JsonData();

                // Gson omits null fields by default, so a null app name drops the "app" key
                // entirely instead of sending null.
                jsonData.app = src.getAppName();

                // A missing hash is sent as an empty string rather than being omitted. Otherwise
                // the value is the hash's toString form.
                jsonData.oldRootHash = src.getOldRootHash() == null ? "" : src.getOldRootHash().toString();
                jsonData.newRootHash = src.getNewRootHash() == null ? "" : src.getNewRootHash().toString();
                // The tree is serialized separately and stored as text, so it appears as an
                // escaped JSON string inside the outer object, not as a nested object.
                jsonData.hashTree = getHashTree(src.getLocalContentTree());

                // release unless explicitly set to debug mode
                jsonData.mode = src.useDebugMode() ? "debug" : "release";

                jsonData.clientOS = "android";
                // Built from the device's SDK level, for example "API level 21".
                jsonData.clientOSVersion = "API level " + android.os.Build.VERSION.SDK_INT;
                jsonData.clientDevice = android.os.Build.MODEL;

                jsonData.frameworkBuildVersion = Integer.toString(src.getFrameworkVersion());
                // Both framework keys carry the same value; framework version 7 yields "7" for
                // each.
                jsonData.frameworkBuildNumber = jsonData.frameworkBuildVersion;

                jsonData.appBuildVersion = src.getAppVersionName();
                jsonData.appBuildNumber = src.getAppVersionCode();

                // A null date becomes an empty string; otherwise the value uses DATE_FORMAT.
                jsonData.lastUpdate = src.getLastUpdate() == null ? "" : DATE_FORMAT.format(src.getLastUpdate());

                // Delegates JsonData to the calling Gson's reflective serialization, which
                // produces the flat object of string fields.
                return context.serialize(jsonData);
            }

            /**
             * Uses its own Gson instance with ContentHashSerializer so that hashes inside the tree
             * use that adapter. A null root yields the text "null".
             */
            private static String getHashTree(ContentNode rootNode) {
                final GsonBuilder gsonBuilder = new GsonBuilder();
                gsonBuilder.registerTypeAdapter(ContentHash.class, new ContentHash.ContentHashSerializer());
                final Gson gson = gsonBuilder.create();

                return gson.toJson(rootNode);
            }
        }
    }
}
