package se.galvilor.commons.android.content;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import se.galvilor.commons.android.ProgressUtility;
import se.galvilor.commons.android.content.sync.ContentHash;
import se.galvilor.commons.android.content.sync.ContentNode;

public interface ContentStorage {
    public static final String PROP_KEY_REMOTE_STORAGE = "sw.content.remote_root";
    public static final String PROP_KEY_LOCAL_STORAGE = "sw.content.local_root";
    
    public static final String PROP_KEY_REMOTE_ROOT_HASH = "sw.content.remote_root_hash";
    public static final String PROP_KEY_REMOTE_HASH_TREE = "sw.content.remote_hash_tree";
    public static final String PROP_KEY_CONTENT_SHIFT_DIR = "sw.content.shift_dir";

    public static final String PROP_KEY_SEED_FILENAME = "content.local.seed";

    public static final String DEFAULT_LOCAL_STORAGE = ContentStorage.APP_DATA_DIRECTORY_PLACE_HOLDER + File.separatorChar + "content";
    
    public static final String DEFAULT_REMOTE_ROOT_HASH_PATH = "hash_tree_root";
    public static final String DEFAULT_REMOTE_HASH_TREE_PATH = "hash_tree";
    public static final String DEFAULT_CONTENT_SHIFT_DIR = "data";

    public static final String DEFAULT_SEED_FILENAME = "data.zip";

    public static final String APP_DATA_DIRECTORY_PLACE_HOLDER = "~";
    
    void extractSeedContent(Context context, ProgressUtility progress) throws FileNotFoundException, IOException;

    
    boolean localContentExists() throws IOException;

    void downloadContent(String from, String to) throws IOException;

    void moveLocal(String from, String to) throws IOException;

    void deleteLocal(String path) throws IOException;

    void serializeLocalContentTree(ContentNode tree) throws IOException;
    
    ContentNode deserializeLocalContentTree() throws IOException;

    ContentNode buildLocalContentTree() throws IOException;
    
    ContentNode downloadRemoteContentTree() throws IOException;

    ContentHash downloadRemoteRootHash() throws IOException;

    /**
     * Cleans the storage of all its content, including all sub directories it
     * might contain.
     * <p>DO NOT CALL IF YOU'RE NOT REALLY REALLY COMPLETELY SURE!</p>
     * 
     * @throws IOException
     */
    void cleanUp() throws IOException;


    InputStream openInputStream(String path) throws FileNotFoundException, IOException;

    OutputStream openOutputStream(String path) throws IOException;

    /**
     * Resolves the abolute path to the root local directory.
     * 
     */
    File getAbsoluteLocalRootPath() throws IOException;
    
    /**
     * Resolves the abolute path to a local path.
     * 
     * @param relativePath
     * @return The absolute path of the given relative path.
     * @throws IllegalArgumentException
     *             If the given path is empty.
     */
    File getAbsoluteLocalPath(String relativePath) throws IOException;
    
    /**
     * Checks if a file exists at the given path.
     * 
     * @param relativePath The local path.
     * @return true if a file exist at the given path.
     * @throws IllegalArgumentException If relativePath is empty. 
     * @throws IOException
     */
    boolean exists(String relativePath) throws IOException;

    /**
     * Checks if the given path resolves to a directory.
     * 
     * @param relativePath The local path.
     * @return true if a the given path resolves to directory.
     * @throws IllegalArgumentException If relativePath is empty. 
     * @throws IOException
     */
    boolean isDirectory(String relativePath) throws IOException;

}
