/*
 * Implements ContentStorage with a remote side reached through URLs and a local side rooted in a
 * directory on external storage. newInstance reads the properties, fills in defaults, replaces the
 * ~ placeholder with the app's external files directory, and derives three URLs plus two local
 * directories. A shift directory name is appended to both the remote root and the local base to
 * give the content locations. Relative paths given to the file operations resolve under the local
 * content directory, while the seed archive and the serialized tree live under the base directory.
 * Most methods first check external storage through Routines and throw a bare IOException when it
 * is unavailable, and buildContentTree hashes local files into a ContentNode tree.
 */
package se.galvilor.commons.android.content;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import se.galvilor.commons.android.Constants;
import se.galvilor.commons.android.ProgressUtility;
import se.galvilor.commons.android.Routines;
import se.galvilor.commons.android.content.sync.ContentHash;
import se.galvilor.commons.android.content.sync.ContentNode;

/**
 * A ContentStorage implementation where the remote storage is assumed to be a
 * HTTP location, and the local is the SD card.
 *
 */
public final class DefaultContentStorage implements ContentStorage {

	private static final String LOG_CATEGORY = "DefaultContentStorage: ";

	private static final String LOG_TAG = "Galvilor_fw";

    /**
     * File name, under the base directory, of the Java-serialized ContentNode tree written by
     * serializeLocalContentTree and read back by deserializeLocalContentTree.
     */
    private static final String SERIALIZED_CONTENT_TREE_PATH = "localContentTree.dat";
    	
	/**
	 * Resolved local root: the seed asset is unzipped here, the serialized tree is stored here,
	 * and cleanUp deletes it whole.
	 */
	private final File baseDirectory; 
	
	/**
	 * Base directory plus the shift directory, or the base itself when the shift directory is
	 * empty; every relative path passed to the file methods resolves against it.
	 */
	private final File localContentDirectory;

	/**
	 * Remote root with the shift directory appended; downloadContent appends the requested path to
	 * its string form.
	 */
	private final URL remoteContentUrl;

	private final URL remoteRootHashUrl;

	private final URL remoteHashTreeUrl;

	private final Context context;

	private final String seedAssetName;


	/**
	 * Only the remote root is required; an empty local root, hash path or seed name falls back to
	 * the interface defaults. Remote URLs are formed by plain string concatenation, so the remote
	 * root must carry its own trailing slash: a root ending in a slash followed by the default
	 * names gives hash_tree_root, hash_tree and data directly under it.
	 */
	@TargetApi(8)
	public static DefaultContentStorage newInstance(Properties properties, Context context) throws MalformedURLException {
		if (properties == null) {
			throw new NullPointerException("properties cannot be null.");
		}
		if (context == null) {
			throw new NullPointerException("context cannot be null.");
		}

		String remotePath = properties.getProperty(PROP_KEY_REMOTE_STORAGE);
		if (TextUtils.isEmpty(remotePath)) {
			throw new IllegalArgumentException("properties must contian value for key " + PROP_KEY_REMOTE_STORAGE + ".");
		}
		String localPath = properties.getProperty(PROP_KEY_LOCAL_STORAGE);
		if (TextUtils.isEmpty(localPath)) {
			localPath = DEFAULT_LOCAL_STORAGE;
		}
		// A leading ~ is swapped for the app's external files directory, so the default ~/content
		// becomes that directory followed by /content. String.replace substitutes every ~ in the
		// path, not only the first one.
		if (localPath.startsWith(APP_DATA_DIRECTORY_PLACE_HOLDER)) {
			String appDataDir;
			// Without mounted storage the files folder is null, so the path is built by hand.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO && context.getExternalFilesDir(null) != null) {
				appDataDir = context.getExternalFilesDir(null).toString();
			}
			else {
				// Builds the same layout by hand from the external storage root, Android/data, the
				// package name and files.
				appDataDir = Environment.getExternalStorageDirectory() + "/Android/data/" + context.getPackageName() + "/files";
			}
			localPath = localPath.replace(APP_DATA_DIRECTORY_PLACE_HOLDER, appDataDir);
		}
		
		String remoteRootHashPath = properties.getProperty(PROP_KEY_REMOTE_ROOT_HASH);
		if (TextUtils.isEmpty(remoteRootHashPath)) {
			remoteRootHashPath = DEFAULT_REMOTE_ROOT_HASH_PATH;
		}
		String remoteHashTreePath = properties.getProperty(PROP_KEY_REMOTE_HASH_TREE);
		if (TextUtils.isEmpty(remoteHashTreePath)) {
			remoteHashTreePath = DEFAULT_REMOTE_HASH_TREE_PATH;
		}
		// Checked against null rather than emptiness: an absent key gives the default data, while
		// an explicitly empty value turns the shift directory off, so content sits directly at the
		// remote root and the local base.
		String remoteShiftDir = properties.getProperty(PROP_KEY_CONTENT_SHIFT_DIR);
		if (remoteShiftDir == null) {
			remoteShiftDir = DEFAULT_CONTENT_SHIFT_DIR;
		}

		String localSeedAsset = properties.getProperty(PROP_KEY_SEED_FILENAME);
		if (TextUtils.isEmpty(localSeedAsset)) {
			localSeedAsset = DEFAULT_SEED_FILENAME;
		}
		
		// No separator is inserted: a root ending in a slash followed by data gives a content URL
		// ending in data with no trailing slash, so paths appended later must start with a slash.
		URL contentUrl = TextUtils.isEmpty(remoteShiftDir) ? new URL(remotePath) : new URL(remotePath + remoteShiftDir);
		URL rootHashUrl = new URL(remotePath + remoteRootHashPath);
		URL hashTreeUrl = new URL(remotePath + remoteHashTreePath);
		
		File baseDir = new File(localPath);
		File contentDir = TextUtils.isEmpty(remoteShiftDir) ? new File(localPath) : new File(localPath, remoteShiftDir);
		
		return new DefaultContentStorage(context, contentUrl, rootHashUrl, hashTreeUrl, baseDir, contentDir, localSeedAsset);
	}

	/**
	 * Only validates and stores its arguments; all resolution happens in newInstance. An empty
	 * seed name is reported as a NullPointerException, like the null arguments.
	 */
	DefaultContentStorage(Context context, URL remoteContentUrl, URL remoteRootHashUrl, URL remoteHashTreeUrl, 
	        File baseDirectory, File localContentDirectory, String seedAssetName) {
		if (context == null) {
			throw new NullPointerException("context cannot be null.");
		}
		if (remoteContentUrl == null) {
			throw new NullPointerException("remoteContentUrl cannot be null.");
		}
		if (remoteRootHashUrl == null) {
			throw new NullPointerException("remoteRootHashUrl cannot be null.");
		}
		if (remoteHashTreeUrl == null) {
			throw new NullPointerException("remoteHashTreeUrl cannot be null.");
		}
		if (baseDirectory == null) {
			throw new NullPointerException("baseDirectory cannot be null.");
		}
		if (localContentDirectory == null) {
			throw new NullPointerException("localContentDirectory cannot be null.");
		}
		if (TextUtils.isEmpty(seedAssetName)) {
			throw new NullPointerException("seedAssetName cannot be empty.");
		}
		
		this.context = context;
		this.remoteContentUrl = remoteContentUrl;
		this.remoteRootHashUrl = remoteRootHashUrl;
		this.remoteHashTreeUrl = remoteHashTreeUrl;
		this.baseDirectory = baseDirectory;
		this.localContentDirectory = localContentDirectory;
		this.seedAssetName = seedAssetName;
	}
	
	
	
	/**
	 * Returns the base directory after checking that external storage is readable; the directory
	 * itself need not exist yet.
	 */
	public File getBaseDirectory() throws IOException {
		if (!Routines.ensureExternalStorageIsAvailableForRead(context)) {
			throw new IOException();
		}
		return baseDirectory;
	}
	
	/* (non-Javadoc)
     * @see se.galvilor.commons.android.content.ContentStorage#cleanUp()
     */
	@Override
    public void cleanUp() throws IOException {
	    if (!Routines.ensureExternalStorageIsAvailableForRead(context)) {
	        throw new IOException();
	    }
	    
	    // Deletes the base directory recursively, which removes the content directory and the
	    // serialized tree with it; a missing directory is simply left alone.
	    File root = getBaseDirectory();
	    if (root.exists()) {
	        FileUtils.deleteDirectory(root);
	    }
	}

	/* (non-Javadoc)
     * @see se.galvilor.commons.android.content.ContentStorage#localContentExists()
     */
	@Override
    public boolean localContentExists() throws IOException {
		if (!Routines.ensureExternalStorageIsAvailableForRead(context)) {
			throw new IOException("External storage not available.");
		}
		// Tests the base directory, not the content directory, so a base holding only the
		// serialized tree or an unpacked seed still counts as existing.
		return getBaseDirectory().exists();
	}
	
	/* (non-Javadoc)
     * @see se.galvilor.commons.android.content.ContentStorage#extractSeedContent(android.content.Context, se.galvilor.commons.android.ProgressUtility)
     */
	@Override
    public void extractSeedContent(Context context, ProgressUtility progress) throws FileNotFoundException, IOException {
		// The storage check uses the stored context while the unzip uses the one passed in. The
		// seed asset is unpacked into the base directory, so its entries are laid out relative to
		// the base rather than to the content directory.
		if (!Routines.ensureExternalStorageIsAvailableForWrite(this.context)) {
			throw new IOException();
		}
		
		new ZipUtility(context, progress).unzipAsset(this.seedAssetName, baseDirectory);
	}
	
	/* (non-Javadoc)
     * @see se.galvilor.commons.android.content.ContentStorage#downloadContent(java.lang.String, java.lang.String)
     */
	@Override
    public void downloadContent(String from, String to) throws IOException {
		if (!Routines.ensureExternalStorageIsAvailableForWrite(context)) {
			throw new IOException();
		}
		if (TextUtils.isEmpty(from)) {
			throw new IllegalArgumentException("from cannot be empty.");
		}
		if (TextUtils.isEmpty(to)) {
			throw new IllegalArgumentException("to cannot be empty.");
		}

		// Both sides are joined to their roots: to goes under the content directory, and from is
		// appended to the content URL string with no separator, so a tree path like /img/a.png
		// maps to the content URL followed by /img/a.png.
		File fullFile = new File(localContentDirectory, to);
		URL fullUrl = new URL(remoteContentUrl.toString() + from);
		URLConnection urlConnection = fullUrl.openConnection();
		
		BufferedInputStream inputStream = new BufferedInputStream(urlConnection.getInputStream(), Constants.STREAM_BUFFER_SIZE);
		try {
			// Commons IO creates missing parent directories of the target and overwrites any
			// existing file there.
			FileUtils.copyInputStreamToFile(inputStream, fullFile);
		}
		finally {
			if (inputStream != null) {
				inputStream.close();
			}
		}
	}
        
    
    /* (non-Javadoc)
     * @see se.galvilor.commons.android.content.ContentStorage#buildLocalContentTree()
     */
    @Override
    public ContentNode buildLocalContentTree() throws IOException {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, LOG_CATEGORY + "Building content tree for " + localContentDirectory.getAbsolutePath());
        }

        if (!Routines.ensureExternalStorageIsAvailableForRead(context)) {
            throw new IOException();
        }
        
        // Recursion starts with an empty relative path, so the root node is named / and its
        // children get paths such as /a.
        return buildContentTree(localContentDirectory, "");
    }

    /* (non-Javadoc)
     * @see se.galvilor.commons.android.content.ContentStorage#deserializeLocalContentTree()
     */
    @Override
    public ContentNode deserializeLocalContentTree() throws IOException {
        if (!Routines.ensureExternalStorageIsAvailableForRead(context)) {
            throw new IOException();            
        }
                
        // Read from the base directory; null is returned when no tree has been saved there.
        File fullPath = new File(baseDirectory, SERIALIZED_CONTENT_TREE_PATH);
        if (!fullPath.exists()) {
            return null;
        }

        ObjectInputStream ois = new ObjectInputStream(new BufferedInputStream(new FileInputStream(fullPath), Constants.STREAM_BUFFER_SIZE)) {
            // Every class descriptor in the stream is checked by isContentTreeClass before
            // resolution. Any other class aborts the read with an InvalidClassException, which
            // propagates as an IOException instead of yielding null.
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                if (!isContentTreeClass(desc.getName())) {
                    throw new InvalidClassException(desc.getName(), "Unexpected class in local content tree.");
                }
                return super.resolveClass(desc);
            }
        };
        try {
            return (ContentNode)ois.readObject();
        } catch (ClassNotFoundException e) {
            if (Log.isLoggable(LOG_TAG, Log.ERROR)) {
                Log.e(LOG_TAG, LOG_CATEGORY + "Cannot deserialize local content tree.", e);
            }
            return null;
        } finally {
            if (ois != null) {
                ois.close();
            }
        }
    }
    
	/* (non-Javadoc)
     * @see se.galvilor.commons.android.content.ContentStorage#serializeLocalContentTree(se.galvilor.commons.android.content.sync.ContentNode)
     */
    @Override
    public void serializeLocalContentTree(ContentNode root) throws IOException {
        if (!Routines.ensureExternalStorageIsAvailableForWrite(context)) {
            throw new IOException();            
        }
        
        // Written to the base directory, overwriting any earlier tree. FileOutputStream does not
        // create directories, so the base directory must already exist, and everything reachable
        // from root must be Serializable.
        File fullPath = new File(baseDirectory, SERIALIZED_CONTENT_TREE_PATH);
        
        ObjectOutputStream oos = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(fullPath), Constants.STREAM_BUFFER_SIZE));
        try {
            oos.writeObject(root);
        } 
        finally {
            if (oos != null) {
                oos.close();
            }
        }
    }
	
    /**
     * Gets the remote root hash of the hash tree located at remoteRootHashUrl.
     * 
     * @return The hash tree root, if one is found.
     * @throws IOException
     */    
    /* (non-Javadoc)
     * @see se.galvilor.commons.android.content.ContentStorage#downloadRemoteRootHash()
     */
    @Override
    public ContentHash downloadRemoteRootHash() throws IOException {
        
        // Only the network is read, so no storage check is made. The whole response is read as
        // lines and only the first is parsed; an empty body gives null, and a first line that
        // ContentHash rejects becomes an IOException carrying the same message.
        BufferedInputStream is = new BufferedInputStream(remoteRootHashUrl.openStream(), Constants.STREAM_BUFFER_SIZE);
        try {
            List<String> lines = IOUtils.readLines(is);
            if (lines == null || lines.size() == 0) {
                return null;
            }
            
            String hashStr = lines.get(0);
            try {
                return ContentHash.newInstance(hashStr);
            } catch (IllegalArgumentException e) {
                throw new IOException(e.getMessage());
            }
        } 
        finally {
            if (is != null) {
                is.close();
            }
        }
    }

    /* (non-Javadoc)
     * @see se.galvilor.commons.android.content.ContentStorage#downloadRemoteContentTree()
     */
    @Override
    public ContentNode downloadRemoteContentTree() throws IOException {

        // Streams the JSON hash tree straight into ContentNode.deserializeJson and closes the
        // connection stream afterwards, whatever the outcome.
        BufferedInputStream is = new BufferedInputStream(remoteHashTreeUrl.openStream(), Constants.STREAM_BUFFER_SIZE);
        try {
            return ContentNode.deserializeJson(is);
        } 
        finally {
            if (is != null) {
                is.close();
            }
        }
    }

	/* (non-Javadoc)
     * @see se.galvilor.commons.android.content.ContentStorage#deleteLocal(java.lang.String)
     */
	@Override
	public void deleteLocal(String path) throws IOException {
		if (!Routines.ensureExternalStorageIsAvailableForWrite(context)) {
			throw new IOException();
		}
		if (TextUtils.isEmpty(path)) {
			throw new IllegalArgumentException("path cannot be empty.");
		}

		// A missing path is ignored, a directory is removed recursively, and a file that cannot be
		// deleted raises an IOException.
		File fullPath = new File(localContentDirectory, path);
		if (fullPath.exists()) {
			if (fullPath.isDirectory()) {
				FileUtils.deleteDirectory(fullPath);
				if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
					Log.v(LOG_TAG, LOG_CATEGORY + "Deleted directory " + fullPath);
				}
			}
			else {
				if (!fullPath.delete()) {
					throw new IOException("Cannot delete " + fullPath.toString() + ".");					
				}
				if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
					Log.v(LOG_TAG, LOG_CATEGORY + "Deleted file " + fullPath);
				}
			}
		}
	}
	
	/* (non-Javadoc)
     * @see se.galvilor.commons.android.content.ContentStorage#moveLocal(java.lang.String, java.lang.String)
     */
	@Override
	public void moveLocal(String from, String to) throws IOException {
		if (!Routines.ensureExternalStorageIsAvailableForWrite(context)) {
			throw new IOException();
		}
		if (TextUtils.isEmpty(from)) {
			throw new IllegalArgumentException("from cannot be empty.");
		}
		if (TextUtils.isEmpty(to)) {
			throw new IllegalArgumentException("to cannot be empty.");
		}

		File fullFrom = new File(localContentDirectory, from);
		File fullTo = new File(localContentDirectory, to);
		// The destination is cleared first because Commons IO's moveFile and moveDirectory refuse
		// an existing destination, so a move replaces whatever was at to. A missing source goes to
		// moveFile, which throws after the destination has already been deleted.
		deleteLocal(to);

		if (fullFrom.isDirectory()) {
			FileUtils.moveDirectory(fullFrom, fullTo);
			if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
				Log.v(LOG_TAG, LOG_CATEGORY + "Moved directory from " + fullFrom + " to " + fullTo);
			}
		}
		else {
			FileUtils.moveFile(fullFrom, fullTo);
			if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
				Log.v(LOG_TAG, LOG_CATEGORY + "Moved file from " + fullFrom + " to " + fullTo);
			}
		}
	}


    /* (non-Javadoc)
     * @see se.galvilor.commons.android.content.ContentStorage#openInputStream(java.lang.String)
     */
    @Override
    public InputStream openInputStream(String path) throws IOException {
        
        if (!Routines.ensureExternalStorageIsAvailableForRead(context)) {
            throw new IOException();
        }
        if (TextUtils.isEmpty(path)) {
            throw new IllegalArgumentException("path cannot be empty.");
        }
        
        File file = new File(localContentDirectory, path);
        // Commons IO throws FileNotFoundException for a missing file and IOException for a
        // directory or unreadable file; the caller owns the returned stream and must close it.
        return new BufferedInputStream(FileUtils.openInputStream(file), Constants.STREAM_BUFFER_SIZE);
    }
    
    /* (non-Javadoc)
     * @see se.galvilor.commons.android.content.ContentStorage#openOutputStream(java.lang.String)
     */
    @Override
    public OutputStream openOutputStream(String path) throws IOException {
        if (!Routines.ensureExternalStorageIsAvailableForWrite(context)) {
            throw new IOException();
        }
        if (TextUtils.isEmpty(path)) {
            throw new IllegalArgumentException("path cannot be empty.");
        }
        
        if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
            Log.v(LOG_TAG, LOG_CATEGORY + "Opening output stream for " + path);
        }
        
        File file = new File(localContentDirectory, path);
        // Commons IO creates missing parent directories and truncates an existing file; the caller
        // owns the returned stream and must close it.
        return new BufferedOutputStream(FileUtils.openOutputStream(file), Constants.STREAM_BUFFER_SIZE);
    }
    
    /* (non-Javadoc)
     * @see se.galvilor.commons.android.content.ContentStorage#getAbsoluteLocalRootPath()
     */
    @Override
    public File getAbsoluteLocalRootPath() throws IOException {
        // Returns the content directory, not the base, and makes no storage check.
        return localContentDirectory;
    }
    
    /* (non-Javadoc)
     * @see se.galvilor.commons.android.content.ContentStorage#getAbsoluteLocalPath(java.lang.String)
     */
    @Override
    public File getAbsoluteLocalPath(String relativePath) throws IOException {
        // Here the empty path is rejected before the storage check. The returned File need not
        // exist.
        if (TextUtils.isEmpty(relativePath)) {
            throw new IllegalArgumentException("relativePath cannot be empty.");
        }
        
        if (!Routines.ensureExternalStorageIsAvailableForRead(context)) {
            throw new IOException();
        }
        
        return new File(localContentDirectory, relativePath);
    }
    
    /* (non-Javadoc)
     * @see se.galvilor.commons.android.content.ContentStorage#exists(java.lang.String)
     */
    @Override
    public boolean exists(String relativePath) throws IOException {
        // Requires writable rather than merely readable storage before testing existence.
        if (!Routines.ensureExternalStorageIsAvailableForWrite(context)) {
            throw new IOException();
        }
        if (TextUtils.isEmpty(relativePath)) {
            throw new IllegalArgumentException("relativePath cannot be empty.");
        }
        
        File file = new File(localContentDirectory, relativePath);
        return file.exists();
    }
    
    /* (non-Javadoc)
     * @see se.galvilor.commons.android.content.ContentStorage#isDirectory(java.lang.String)
     */
    @Override
    public boolean isDirectory(String relativePath) throws IOException {
        // Same checks as exists; a plain file or a missing path gives false.
        if (!Routines.ensureExternalStorageIsAvailableForWrite(context)) {
            throw new IOException();
        }
        if (TextUtils.isEmpty(relativePath)) {
            throw new IllegalArgumentException("relativePath cannot be empty.");
        }
        
        File file = new File(localContentDirectory, relativePath);
        return file.isDirectory();
    }
    
    
    private static boolean isContentTreeClass(String name) {
        String className = name;
        while (className.startsWith("[")) {
            className = className.substring(1);
        }
        if (className.startsWith("L") && className.endsWith(";")) {
            className = className.substring(1, className.length() - 1);
        } else if (className.length() == 1) {
            return true;
        }
        return className.startsWith(ContentNode.class.getPackage().getName() + ".")
                || className.startsWith("java.lang.")
                || className.startsWith("java.util.");
    }

    /**
     * Recursively hashes a directory. Children are sorted case-insensitively so the result does
     * not depend on listing order. A directory's hash covers its own path followed by each child's
     * hash in that order, with files hashed by content and subdirectories by this same rule: for a
     * directory /a holding files B and c, the hashed string is /a, then hash(B), then hash(c).
     */
    private static ContentNode buildContentTree(File root, String relPath) throws IOException {
        
        ContentNode ret;

        String[] children = root.list();
        if (children == null) {
            // Unreadable or missing directory: use a placeholder tree with a single dummy child
            ContentNode fakeChild = new ContentNode("/dummy", ContentHash.computeStringHash("/dummy"));
            // The placeholder root hash follows the same formula as a real root with one child: /
            // followed by that child's hash.
            ret = new ContentNode("/", ContentHash.computeStringHash("/" + fakeChild.getHash().toString()));
            ret.addChild(fakeChild);
        }
        else {
            Arrays.sort(children, String.CASE_INSENSITIVE_ORDER);
            
            List<ContentNode> nodes = new ArrayList<ContentNode>();
            
            // The root uses / as its name and hash prefix, but its children still build on the raw
            // empty relPath, giving /x rather than //x.
            String notEmptyRelPath = TextUtils.isEmpty(relPath) ? Character.toString('/') : relPath;

            String dirContentString = notEmptyRelPath;
            if (children != null && children.length > 0) {
                for (int i = 0; i < children.length; i++) {
                    String child = children[i];
                    String childRelPath = relPath + Character.toString('/') + child;
                    
                    File childFile = new File(root, child);
                    ContentNode childContentNode;
                    if (childFile.isDirectory()) {
                        childContentNode = buildContentTree(childFile, childRelPath);
                    } else {
                        ContentHash childHash = ContentHash.computeFileHash(childFile);
                        childContentNode = new ContentNode(childRelPath, childHash);
                        if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
                            Log.v(LOG_TAG, LOG_CATEGORY + "Content node built for file " + childRelPath);
                            Log.v(LOG_TAG, LOG_CATEGORY + "File hash: " + childHash.toString());
                        }
                    }
                    // Accumulation follows the sorted names, so adding or renaming an entry
                    // changes the directory hash even when no file contents change.
                    dirContentString += childContentNode.getHash().toString();
                    nodes.add(childContentNode);            
                }
            }
            ContentHash directoryHash = ContentHash.computeStringHash(dirContentString);
            if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
                Log.v(LOG_TAG, LOG_CATEGORY + "Content node built for dir " + relPath);
                Log.v(LOG_TAG, LOG_CATEGORY + "Children count: " + nodes.size());
                Log.v(LOG_TAG, LOG_CATEGORY + "Dir hash: " + directoryHash.toString());
            }
            ret = new ContentNode(notEmptyRelPath, directoryHash);
            ret.addChildren(nodes);
            
        }

        return ret;
    }
}
