/*
 * Hashes text or a whole file with SHA-1 and renders the 20-byte digest as a 40-character
 * lowercase hex string. Each call gets a fresh MessageDigest, so no digest state carries from one
 * call to the next and one instance can serve many calls.
 */
package se.galvilor.commons.android.content.syncTmp;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.io.FileUtils;

/**
 * SHA-1 as lowercase hex, of a string's UTF-8 bytes or of a file's bytes.
 */
public class SHA1Generator {

	public String calculateSHA1(String text) {
		// The text is encoded as UTF-8 first, so a string gives the same hash whatever the
		// platform's default charset is.
		return toHex(digest().digest(text.getBytes(StandardCharsets.UTF_8)));
	}

	public String calculateSHA1(File file) throws IOException {
		// The whole file is read into memory before hashing, so memory use grows with the file's
		// size.
		return toHex(digest().digest(FileUtils.readFileToByteArray(file)));
	}

	private static MessageDigest digest() {
		try {
			return MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide SHA-1, so this is not expected; it is rethrown
			// unchecked so callers need not handle it.
			throw new IllegalStateException(e);
		}
	}

	private static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// %02x pads to two digits and prints a byte unsigned, so 0x0a gives "0a" and -1 gives
			// "ff".
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}
}
