/*
 * Runs a local web server on a fixed port that serves files from the application's local root
 * directory, and builds a version label for display. `serve` passes each request unchanged to the
 * `SimpleWebServer` file handling. `ReplacingFilterReader` is a character stream wrapper that
 * rewrites `%V...%` tokens in the text it reads. It keeps a pending token value and an index into
 * it between `read()` calls. While that value is pending, characters come from it rather than from
 * the input.
 */
package se.galvilor.strama.framework;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.format.DateFormat;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.SimpleWebServer;

import java.io.IOException;
import java.io.PushbackReader;
import java.io.Reader;
import java.nio.CharBuffer;
import java.util.Calendar;
import java.util.Date;

public class HttpServer extends SimpleWebServer {

	private static final String TAG = "HttpServer";

	public static final int HTTP_SERVER_PORT = 8080;

	/**
	 * Base address matching the host and port the server binds to.
	 */
	public static final String HTTP_SERVER_URL = "http://localhost:"+HTTP_SERVER_PORT+"/";

	private StramaApplication application;

	public HttpServer(StramaApplication application) {
		// Binds to localhost only, so the server is reachable only from the same device.
		super("localhost", HTTP_SERVER_PORT, application.getLocalRoot(), true);
		this.application = application;
	}

	@Override
	public NanoHTTPD.Response serve(NanoHTTPD.IHTTPSession session) {
		return super.serve(session);
	}

	/**
	 * Returns an empty string when the package cannot be found. Debuggable builds get the current
	 * day and month appended, as " (debug dd.MM)".
	 */
	public static String getVersionName(Context ctx) {
		String versionName = "";
		try {
			String pkgName = ctx.getApplicationContext().getPackageName();
			PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(pkgName, 0);
			versionName = pInfo.versionName;
			int flags = pInfo.applicationInfo.flags;
			if ((flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
				Calendar calendar = Calendar.getInstance();
				Date date = calendar.getTime();
				versionName += " (debug " +DateFormat.format("dd.MM", date)+")";
			}
		} catch (PackageManager.NameNotFoundException e) {
			// nothing to do
		}
		return versionName;
	}

	/**
	 * Turns each `%Vname%` in the input into `replacement`, or into `${name}` when `replacement`
	 * is null; every token gets the same replacement whatever its name. With replacement "X",
	 * input "a%Vb%c" reads as "aXc".
	 */
	private static class ReplacingFilterReader extends Reader {

		protected PushbackReader pushbackReader;

		protected String tokenValue = null;

		protected StringBuilder tokenNameBuffer = new StringBuilder();

		protected int tokenValueIndex = 0;

		protected String search;

		protected String replacement;

		protected ReplacingFilterReader(Reader in, String search,
				String replacement) {
			// Only one character is ever unread at a time, so the pushback buffer of two never
			// fills.
			this.pushbackReader = new PushbackReader(in, 2);
			this.search = search;
			this.replacement = replacement;
		}

		@Override
		public int read() throws IOException {
			int ret = 0;
			// Once the pending value is used up, its state is cleared and reading falls through to
			// the underlying input.
			if (tokenValue != null) {
				if (tokenValueIndex < tokenValue.length()) {
					ret = tokenValue.charAt(tokenValueIndex++);
					return ret;
				} else if (tokenValueIndex == tokenValue.length()) {
					tokenValue = null;
					tokenValueIndex = 0;
				}
			}
			ret = pushbackReader.read();
			if (ret == '%') {
				int tokenStart = pushbackReader.read();
				if (tokenStart == 'V') {
					// The name buffer is reused, so it is emptied before each token is collected.
					tokenNameBuffer.delete(0, tokenNameBuffer.length());
					int tokenChar = pushbackReader.read();
					// Everything up to the closing '%', or the end of the input, is taken as the
					// token name.
					while (tokenChar != '%' && tokenChar != -1) {
						tokenNameBuffer.append((char) tokenChar);
						tokenChar = pushbackReader.read();
					}
					tokenValue = replacement;
					if (tokenValue == null) {
						tokenValue = "${" + tokenNameBuffer.toString() + "}";
					}
					// An empty replacement yields no characters, so the next input character is
					// read in its place. The recursive call first clears the empty pending value.
					if (tokenValue.length() == 0) {
						ret = read();
					} else {
						// The first replacement character is returned now; the rest come from
						// later calls through the pending-value branch.
						ret = tokenValue.charAt(tokenValueIndex++);
					}
				} else {
					// Note: Don't go back to previous index, just unread one
					// character and check
					// if that one is a % so we can start to replace values.
					// The end of the input is not pushed back, so it is read again as such.
					if (tokenStart != -1) {
						// The `%` itself is returned and the peeked character is read again on the
						// next call. If that character is `%`, it can start a token.
						pushbackReader.unread(tokenStart);
					}
				}
			}
			return ret;
		}

		@Override
		public int read(char[] cbuf, int off, int len) throws IOException {

			int count = 0;
			for (int i = 0; i < len; i++) {
				int c = read();
				if (c != -1) {
					cbuf[off + i] = (char) c;
					count++;
				} else {
					return (count == 0) ? -1 : count;
				}
			}

			return count;
		}

		@Override
		public int read(CharBuffer target) throws IOException {
			throw new RuntimeException("Operation Not Supported");
		}

		@Override
		public void close() throws IOException {
			this.pushbackReader.close();
		}

		@Override
		public synchronized void mark(int readAheadLimit) throws IOException {
			throw new RuntimeException("Operation Not Supported");
		}

		@Override
		public boolean markSupported() {
			return false;
		}

		@Override
		public boolean ready() throws IOException {
			return this.pushbackReader.ready();
		}

		@Override
		public void reset() throws IOException {
			throw new RuntimeException("Operation Not Supported");
		}

		@Override
		public long skip(long n) throws IOException {
			throw new RuntimeException("Operation Not Supported");
		}
	}
}
