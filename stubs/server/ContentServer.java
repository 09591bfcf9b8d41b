/*
 * Stand-in for the content server, which cannot be had. It serves one content folder over HTTP on
 * this machine the way the app reads it: hash_tree_root, hash_tree and data/... as files, and
 * POST /delta answered with the delta zip from the last revision the app has to the current one.
 * The folder's data/ is what the app mirrors; the hash trees, revisions and deltas are made by the
 * project's own sync tool (se.galvilor.commons.android.content.syncTmp.Synchronizer) beside it.
 * Run: java server.ContentServer <content folder> [port]; it commits the folder at start.
 */
package server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import se.galvilor.commons.android.content.syncTmp.Synchronizer;

public class ContentServer extends NanoHTTPD {

	public static final int DEFAULT_PORT = 8090;

	private final File mFolder;
	private final Synchronizer mSynchronizer;

	public ContentServer(File folder, int port) {
		super("localhost", port);
		mFolder = folder;
		mSynchronizer = new Synchronizer(new File(folder, "data"), folder);
	}

	/** Makes the folder's current data/ the newest revision. */
	public void commit() throws IOException {
		mSynchronizer.commit();
	}

	@Override
	public Response serve(IHTTPSession session) {
		String uri = session.getUri();
		try {
			if (Method.POST.equals(session.getMethod()) && "/delta".equals(uri)) {
				return delta(session);
			}
			if (uri.contains("..") || !(uri.equals("/hash_tree_root") || uri.equals("/hash_tree") || uri.startsWith("/data/"))) {
				return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
			}
			return file(new File(mFolder, uri), "application/octet-stream");
		} catch (Exception e) {
			return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, String.valueOf(e));
		}
	}

	/** The old revision is the root hash the app posts as oldRootHash. */
	private Response delta(IHTTPSession session) throws IOException, ResponseException {
		Map<String, String> body = new HashMap<String, String>();
		session.parseBody(body);
		JsonObject request = JsonParser.parseString(body.get("postData")).getAsJsonObject();
		String oldRootHash = request.get("oldRootHash").getAsString();
		if (!oldRootHash.matches("[0-9a-f]{40}") || !mSynchronizer.ensureDeltaExists(oldRootHash)) {
			return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "No delta from " + oldRootHash);
		}
		return file(new File(mFolder, "revisions/" + oldRootHash + ".zip"), "application/zip");
	}

	private Response file(File file, String mime) throws IOException {
		if (!file.isFile()) {
			return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
		}
		return newFixedLengthResponse(Response.Status.OK, mime, new FileInputStream(file), file.length());
	}

	public static void main(String[] args) throws IOException {
		ContentServer server = new ContentServer(new File(args[0]),
				args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT);
		server.commit();
		server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, false);
		System.out.println("Serving " + args[0] + " on http://localhost:" + server.getListeningPort() + "/");
	}
}
