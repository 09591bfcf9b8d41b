/*
 * Static helpers that fetch content from URLs. One reads the first text line of a resource. The
 * other does an HTTP GET for a JSON document and parses it into a ContentNode tree, with hash
 * fields read from hex strings by a registered deserializer.
 */
package se.galvilor.commons.android.content.sync;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.net.URL;

import org.springframework.web.client.RestTemplate;

import se.galvilor.commons.android.Constants;

final class ContentAccessUtility {
    private static final String STRING_ENCODING = "UTF-8";
    private ContentAccessUtility() {
    }

    /**
     * Returns the first line decoded as UTF-8, or null when the resource is empty; closing the
     * reader also closes the URL stream.
     */
    public static String loadSingleLine(URL url) throws IOException {
        final InputStream urlStream = url.openStream();
        final BufferedReader in = new BufferedReader(new InputStreamReader(urlStream, STRING_ENCODING), Constants.STREAM_BUFFER_SIZE);

        try {
            return in.readLine();
        }
        finally {
            in.close();
        }
    }

    public static ContentNode loadContentTree(URL url) throws IOException, URISyntaxException {
        String response = loadStringFromURL(url);
        final Gson gson = buildGson();
        return gson.fromJson(response, ContentNode.class);
    }

    private static String loadStringFromURL(URL url) throws IOException, URISyntaxException {
        RestTemplate restTemplate = new RestTemplate();
        String response = restTemplate.getForObject(url.toURI(), String.class);
        // A missing body becomes an empty string, which Gson parses to null, so loadContentTree
        // returns null instead of failing.
        if (response == null) {
            response = "";
        }
        return response;
    }

    private static Gson buildGson() {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(ContentHash.class, new ContentHash.ContentHashDeserializer());
        return gsonBuilder.create();
    }
}
