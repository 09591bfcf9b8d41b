package se.galvilor.commons.android.content.sync;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import se.galvilor.commons.android.Constants;

/**
 * This class is designed to represent SHA1 hash. It computes SHA1 value from string or binary data.
 */
public final class ContentHash implements Comparable<ContentHash>, Serializable {
    private static final long serialVersionUID = -2149269685469304529L;

    private static final String LOG_TAG = "Galvilor_fw";
    private static final String LOG_CATEGORY = "ContentHash: ";

    //Algorithm to generate hash. Actually this is a message digest (MD)
    private static final String HASH_ALGORYTHM = "SHA1";

    private final static char[] HEX_DIGIT = {
            '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
    };

    //Assume the size of a hash is always the same.
    //This property can be used for validation during hash conversion.
    private static final int HASH_SIZE = 40;

    //tells whether the algorithm is available; each use gets a digest of its own.
    private static final MessageDigest MESSAGE_DIGEST;

    //staticly initialize MESSAGE_DIGEST
    static {
        MessageDigest messageDigest;
        try {
            messageDigest = MessageDigest.getInstance(HASH_ALGORYTHM);
        }
        catch (NoSuchAlgorithmException ex) {
            messageDigest = null;
            if (Log.isLoggable(LOG_TAG, Log.ERROR)) {
                Log.e(LOG_TAG, LOG_CATEGORY + "Cannot find hash algorythm " + HASH_ALGORYTHM + ". Synchronization will not work.");
            }
        }
        MESSAGE_DIGEST = messageDigest;
    }

    private final byte[] binaryHash;
    private final String stringHash;

    /**
     * Computes hash for input string.
     * @param string input string to compute hash value for.
     * @return Instance of ContentHash representing hash value for input string
     */
    public static ContentHash computeStringHash(String string) throws UnsupportedEncodingException {
        final MessageDigest digester = ContentHash.getMessageDigest();
        return new ContentHash(digester.digest(string.getBytes()));
    }

    /**
     * Computes hash for data in the input file. The file is read in chunks and each chunk is fed to the digest.
     * Runs in the current thread. Is not asynchronous.
     * @param file input File whose contents are hashed.
     * @return ContentHash instance that represents computed hash.
     * @throws IOException This Exception is rized either when the file cannot be found or
     *                     its contents cannot be loaded.
     */
    public static ContentHash computeFileHash(File file) throws IOException {
        InputStream fis =  new BufferedInputStream(new FileInputStream(file), Constants.STREAM_BUFFER_SIZE);
        try {
            final MessageDigest digester = ContentHash.getMessageDigest();

            byte[] buffer = new byte[Constants.STREAM_BUFFER_SIZE];
            int bytesRead;
            while((bytesRead = fis.read(buffer)) > 0) {
                digester.update(buffer, 0, bytesRead);
            }

            return new ContentHash(digester.digest());
        }
        finally {
            if (fis != null) {
                fis.close();
            }
        }
    }

    private static String bytesToHexString(byte[] bytes) {
        final StringBuilder buf = new StringBuilder();
        for (int j = 0; j < bytes.length; j++) {
            buf.append(HEX_DIGIT[(bytes[j] >> 4) & 0x0F]);
            buf.append(HEX_DIGIT[bytes[j] & 0x0F]);
        }
        return buf.toString();
    }

    private static byte[] hexStringToBytes(String stringHash) {
        if (stringHash.length() != HASH_SIZE) {
            throw new IllegalArgumentException("String representation of hash has incorrect length. " + HASH_SIZE + " symbols expected. Actual value is " + stringHash);
        }

        int len = stringHash.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i+= 2) {
            data[i / 2] = (byte) ((Character.digit(stringHash.charAt(i), 16) << 4)
                                 + Character.digit(stringHash.charAt(i + 1), 16));
        }
        return data;
    }

    private static MessageDigest getMessageDigest() {
        if (MESSAGE_DIGEST == null) {
            throw new RuntimeException("SHA1 is not available.");
        }

        //hashing may run on several threads at once, so no digest is shared
        try {
            return MessageDigest.getInstance(HASH_ALGORYTHM);
        }
        catch (NoSuchAlgorithmException ex) {
            throw new RuntimeException("SHA1 is not available.");
        }
    }

    public static ContentHash newInstance(String hashHexString) {
        return new ContentHash(hashHexString);
    }

    public static ContentHash newInstance(byte[] hash) {
        return new ContentHash(hash);
    }

    private ContentHash(byte[] binaryHash) {
        assert binaryHash != null;
        this.binaryHash = binaryHash;
        this.stringHash = bytesToHexString(this.binaryHash);
    }

    private ContentHash(String stringHash) {
        assert (stringHash != null);
        this.stringHash = stringHash;
        this.binaryHash = hexStringToBytes(this.stringHash);
    }

    @Override
    public String toString() {
        return this.stringHash;
    }

    public boolean equals(ContentHash other) {
        return other == null ? false : this.stringHash.equals(other.stringHash);
    }

    @Override
    public boolean equals(Object other) {
        return !(other instanceof ContentHash) ? false : this.equals((ContentHash) other);
    }

    @Override
    public int hashCode() {
        return this.stringHash.hashCode();
    }

    @Override
    public int compareTo(ContentHash other) {
        int result = 1;
        if (other != null) {
            final String otherHash = other.stringHash;
            if (this.stringHash == otherHash) {
                result = 0;
            }
            else if (this.stringHash == null || otherHash != null) {
                result = this.stringHash.compareTo(otherHash);
            }
        }
        return result;
    }

    /**
     * Used by Gson framework and normally is not used by programmer.
     * Represents type adapter or Gson framework to serialize object into JSON string.
     */
    public static class ContentHashSerializer implements JsonSerializer<ContentHash> {
        @Override
        public JsonElement serialize(ContentHash hash, Type typeOfT, JsonSerializationContext context) {
            return new JsonPrimitive(hash.toString());
        }
    }

    /**
     * Used by Gson framework and normally is not used by programmer.
     * Represents type adapter or Gson framework to deserialize object from JSON string.
     */
    public static class ContentHashDeserializer implements JsonDeserializer<ContentHash> {
        @Override
        public ContentHash deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            String stringHash =  json.getAsJsonPrimitive().getAsString();
            if (TextUtils.isEmpty(stringHash)) {
                throw new IllegalStateException("Cannot parse empty string hash.");
            }

            return new ContentHash(stringHash);
        }
    }
}
