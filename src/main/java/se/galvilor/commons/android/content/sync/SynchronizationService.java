/*
 * Runs content synchronization as an IntentService and reports each stage to clients as local
 * broadcasts. onHandleIntent calls synchronizeContent, which may first extract bundled seed
 * content when there is no local content or no stored root hash. It then compares the remote root
 * hash with the locally stored one and, if downloading is allowed, runs delta sync, falls back to
 * hash-tree sync, and as a last resort re-extracts the seed. finishSync persists the resulting
 * tree and its root hash, then hands the changes gathered in a PlistCollector to the application's
 * PlistWatcher. The static isRunning flag, set in onCreate and cleared in onDestroy, lets
 * startIfNotRunning skip duplicate starts.
 */
package se.galvilor.commons.android.content.sync;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Date;
import java.util.Properties;

import se.galvilor.commons.android.Preferences;
import se.galvilor.commons.android.ProgressUtility;
import se.galvilor.commons.android.Routines;
import se.galvilor.commons.android.GalvilorApplication;
import se.galvilor.commons.android.content.ContentStorage;
import se.galvilor.commons.android.content.PlistWatcher;
import se.galvilor.commons.android.content.sync.delta.DeltaSynchronizer;

/**
 * As an IntentService, each start request is queued and handled one at a time on a worker thread,
 * so the instance fields below are only touched by one run at a time.
 */
public final class SynchronizationService extends IntentService {
	/**
	 * Sent on the local broadcast manager when the service needs the client's permission to
	 * proceed; the run then ends with result -1 and no ACTION_FINISH.
	 */
	public static final String ACTION_BROADCAST_REQUEST_UPDATE_DOWNLOAD = "ACTION_BROADCAST_REQUEST_UPDATE_DOWNLOAD";
	public static final String ACTION_BROADCAST_REQUEST_SEED_DOWNLOAD = "ACTION_BROADCAST_REQUEST_SEED_DOWNLOAD";

    public static final String EXTRA_FILE_NAME = "se.galvilor.commons.sync.EXTRA_FILE_NAME";
    public static final String EXTRA_INDEX = "se.galvilor.commons.sync.EXTRA_INDEX";
    public static final String EXTRA_TOTAL = "se.galvilor.commons.sync.EXTRA_TOTAL";

    /**
     * Read twice in synchronizeContent: once to gate update downloads and once to gate a full
     * download when no seed exists.
     */
    public static final String EXTRA_ALLOW_DOWNLOAD = "EXTRA_ALLOW_DOWNLOAD";
    /**
     * Used in the update download request broadcast.
     * {@code true} when seed content was just extracted during this run and still awaits parsing.
     */
	public static final String EXTRA_SEED_DATA_PARSING_PENDING = "EXTRA_SEED_DATA_PARSING_PENDING";

    /**
     * If set to {@code true} the local content tree is reported as added; when download is not
     * allowed as well, the service finishes immediately with {@code ACTION_FINISH}.
     */
    public static final String EXTRA_PARSE_EXTRACTED_SEED_ONLY = "EXTRA_PARSE_EXTRACTED_SEED_ONLY";

    /**
     * Both progress extras are put as long values by reportDownloadProgress.
     */
    public static final String EXTRA_DOWNLOAD_PROGRESS_MAX = "se.galvilor.commons.sync.EXTRA_DOWNLOAD_PROGRESS_MAX";
    public static final String EXTRA_DOWNLOAD_PROGRESS_CURRENT = "se.galvilor.commons.sync.EXTRA_DOWNLOAD_PROGRESS_CURRENT";

    /**
     * Each of these extras holds a String array, or null when that category has no changes.
     */
    public static final String EXTRA_PLIST_ADDED = "se.galvilor.commons.sync.EXTRA_ADDED_PLISTS";
    public static final String EXTRA_PLIST_DELETED = "se.galvilor.commons.sync.EXTRA_DELETED_PLISTS";
    public static final String EXTRA_PLIST_UPDATED = "se.galvilor.commons.sync.EXTRA_UPDATED_PLISTS";

	/**
	 * These actions go out on the local broadcast manager, never as global broadcasts.
	 */
	public static final String ACTION_NO_CONTENT_AVAILABLE = "se.galvilor.commons.sync.ACTION_NO_CONTENT_AVAILABLE";
	public static final String ACTION_ERR_NO_INTERNET = "se.galvilor.commons.sync.ACTION_ERR_NO_INTERNET";
	public static final String ACTION_ERR_NO_REMOTE_ROOT_HASH = "se.galvilor.commons.sync.ACTION_ERR_NO_REMOTE_ROOT_HASH";
	public static final String ACTION_ERR_NO_REMOTE_HASH_TREE = "se.galvilor.commons.sync.ACTION_ERR_NO_REMOTE_HASH_TREE";
	public static final String ACTION_NO_SYNC_REQUIRED = "se.galvilor.commons.sync.ACTION_NO_SYNC_REQUIRED";
	public static final String ACTION_DOWNLOAD_PROGRESS = "se.galvilor.commons.sync.ACTION_DOWNLOAD_PROGRESS";
	public static final String ACTION_CHECKING_UPDATES = "se.galvilor.commons.sync.ACTION_CHECKING_UPDATES";
	public static final String ACTION_EXTRACTING_DATA = "se.galvilor.commons.sync.ACTION_EXTRACTING_DATA";
	public static final String ACTION_PARSING_DATA = "se.galvilor.commons.sync.ACTION_PARSING_DATA";
	public static final String ACTION_UPDATING_DATA = "se.galvilor.commons.sync.ACTION_UPDATING_DATA";
	public static final String ACTION_PLIST_ENTRY_PARSING = "se.galvilor.commons.sync.ACTION_PLIST_ENTRY_PARSING";
    public static final String ACTION_ERR_IO_FAILURE = "se.galvilor.commons.sync.ACTION_ERR_IO_FAILURE";
    public static final String ACTION_ERR_DELTA_SYNC_FAILED = "se.galvilor.commons.sync.ACTION_ERR_DELTA_SYNC_FAILED";
    public static final String ACTION_ERR_CLEANUP_FAILURE = "se.galvilor.commons.sync.ACTION_ERR_CLEANUP_FAILURE";
    
    public static final String ACTION_FINISH = "se.galvilor.commons.sync.ACTION_FINISH";
    
    /**
     * Only the exact value "hash_tree" selects hash-tree sync; a missing, empty or any other value
     * runs delta sync.
     */
    public static final String SYNC_TYPE_DELTA = "delta";
    public static final String PROP_KEY_SYNC_TYPE = "sw.content.sync_type";
    public static final String SYNC_TYPE_HASH_TREE = "hash_tree";
    public static final String DEFAULT_SYNC_TYPE = SYNC_TYPE_DELTA;
    
    private static final String LOG_CATEGORY = "SynchronizationService: ";
    private static final String LOG_TAG = "Galvilor_fw";

    /**
     * Package-private so other classes in this package can share the extension.
     */
    static final String PLIST_EXTENSION = ".plist";

    private static final String SERVICE_NAME = "Galvilor sync service";
    
    /**
     * Root hash of content stored locally, read from/persisted to preferences.
     */
    private static final String PREF_KEY_LOCAL_ROOT_HASH = "content.storage.local.hash.root";

    private static final String PREF_KEY_SEED_EXTRACTION_TRANSITIONAL = "PREF_KEY_SEED_EXTRACTION_TRANSITIONAL";

    /**
     * Path handed to ContentStorage for the hash tree shipped in the seed archive;
     * extractContentSeed reads it once and then deletes it.
     */
    private static final String SEED_HASH_TREE_FILE = "../hashtree";
    
    /**
     * Volatile because startIfNotRunning may read it on a different thread from the lifecycle
     * callbacks that write it.
     */
    private static volatile boolean isRunning = false;
    
    private Properties mProperties;
    private LocalBroadcastManager mLocalBroadcastManager;
    private SharedPreferences mSharedPreferences;
    private ContentStorage mContentStorage;
    /**
     * Incremented in a finally block, so it counts every handled intent that passes the init
     * check, including ones that end in an exception.
     */
    int runsCount;
    private long mSyncStart;
    /**
     * Becomes true only if onCreate completes; onHandleIntent returns early while it is false.
     */
    private boolean mInitialized = false;
    
    /**
     * Builds a per-application action name, e.g. for package a.b it returns
     * "a.b.action.PLIST_CHANGED", so the global broadcast stays specific to this app.
     */
    public static String getPlistChangedActionName(Context context) {
        return context.getPackageName() + ACTION_PLIST_CHANGED_TPL;
    }
    private static final String ACTION_PLIST_CHANGED_TPL = ".action.PLIST_CHANGED";
    
    /**
     * Both flags are false, so such a run never downloads updates; when one is available it asks
     * the client via ACTION_BROADCAST_REQUEST_UPDATE_DOWNLOAD instead.
     */
    public static void startIfNotRunning(Context context) {
    	startIfNotRunning(context, false, false);
    }
    
	/**
	 * When a run is already active the request is dropped, together with its flags; it is not
	 * queued behind the current run.
	 */
	public static void startIfNotRunning(Context context, boolean allowDownload, boolean parseExtractedSeedOnly) {
        if (!isRunning) {
        	Intent intent = new Intent(context, SynchronizationService.class);
        	intent.putExtra(EXTRA_ALLOW_DOWNLOAD, allowDownload);
        	intent.putExtra(EXTRA_PARSE_EXTRACTED_SEED_ONLY, parseExtractedSeedOnly);
            context.startService(intent);
        }
    }
    
    public SynchronizationService() {
        super(SERVICE_NAME);
    }

    @Override
    public void onCreate() {
        // Set before anything else so that callers of startIfNotRunning see the service as running
        // as early as possible.
        isRunning = true;
        super.onCreate();
        
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        GalvilorApplication app = GalvilorApplication.safeUpcast(getApplication());
        Properties properties = app.getApplicationProperties();
        // Throwing here leaves mInitialized false and stops the service from being created.
        if (properties == null) {
        	throw new IllegalStateException("No application properties available");
        }
        mProperties = properties;
        mContentStorage = app.getContentStorage();
        mInitialized = true;
    }
    
    @Override
    public void onDestroy() {
        isRunning = false;
    	super.onDestroy();
    }
    
    @Override
	protected void onHandleIntent(Intent intent) {
    	if (!mInitialized) {
    		if (Log.isLoggable(LOG_TAG, Log.WARN)) {
    			Log.w(LOG_TAG, LOG_CATEGORY
    					+ "Exiting service's onHandleIntent due to non-initialized state.");
    		}
    		return;
    	}
        try {
	        int result = synchronizeContent(intent);
	        // Only result 0 ends with ACTION_FINISH; -1 means the client must act or nothing can
	        // be shown, and 1 means ACTION_NO_SYNC_REQUIRED was already sent.
	        if (result == 0) {
	            reportFinish();
	        }
        } catch (IOException ex) {
            if (Log.isLoggable(LOG_TAG, Log.ERROR)) {
                Log.e(LOG_TAG, LOG_CATEGORY + "IOException", ex);
            }
            // IOException from any stage, including seed extraction and hash-tree sync, ends up
            // here; onHandleIntent does not catch other exception types.
            reportIOException();
        } finally {
	        runsCount++;
        }
	}
	
	private int synchronizeContent(Intent intent) throws FileNotFoundException, IOException {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, LOG_CATEGORY + "Synchronization started");
        }
        
        ContentNode localContentTree = null;
        PlistCollector plistCollector = new PlistCollector();
        ProgressUtility progressUtility = new ProgressUtility(this);
		boolean allowDownload = intent.getBooleanExtra(EXTRA_ALLOW_DOWNLOAD, false);
		boolean parseSeedOnly = intent.getBooleanExtra(EXTRA_PARSE_EXTRACTED_SEED_ONLY, false);
		
		// Seed-only mode: reuse the tree stored with the seed, or rebuild it from files, and
		// report every plist in it as added.
		if (parseSeedOnly) {
			// callee asks to parse seed only
			localContentTree = mContentStorage.deserializeLocalContentTree();
			if (localContentTree == null) {
				// hash tree wasn't included with seed
				localContentTree = mContentStorage.buildLocalContentTree();
			}
			plistCollector.collectAdded(localContentTree);
			// Without download permission, the run finishes right here without checking the server
			// and returns 0, so ACTION_FINISH is sent.
			if (!allowDownload) {
				finishSync(localContentTree, plistCollector, progressUtility);
				return 0;
			}
		}
		// The elapsed time logged by finishSync is measured from here.
		mSyncStart = System.currentTimeMillis();
        reportCheckingUpdates();

		String localRootHashStr = mSharedPreferences.getString(PREF_KEY_LOCAL_ROOT_HASH, null);
        boolean localContentAvailable = mContentStorage.localContentExists();
        // Extraction is also forced when local files exist but the stored hash is null or empty,
        // e.g. after preferences were cleared.
        boolean needsSeedExtraction = (!localContentAvailable) || TextUtils.isEmpty(localRootHashStr);
        boolean noSeedData = false;
        if (needsSeedExtraction) {
            // extract seed data
        	try {
                // Removing old content first means that if the seed turns out to be missing, no
                // local content remains.
                mContentStorage.cleanUp();
            	localContentTree = extractContentSeed(progressUtility);
                Preferences.writeSyncDate(this, new Date());
                // The extracted tree's hash replaces the stored one for the comparison below; the
                // preference itself is written later by finishSync or by the update-request
                // branch.
                localRootHashStr = localContentTree.getHash().toString();
				localContentAvailable = true;
    			plistCollector.collectAdded(localContentTree);
        	} catch (FileNotFoundException ex) {
        		// no seed data available, and the cleanup has removed what was there
        		noSeedData = true;
        		localContentAvailable = false;
        		progressUtility.setNoExtraction(true);
        	}
        }
        int result = 0;
        // check for internet connectivity
        boolean internetConnected = Routines.isInternetConnected(getApplicationContext());
        // With no connection and existing content, result stays 0, so the client gets
        // ACTION_ERR_NO_INTERNET followed by ACTION_FINISH.
        if (!internetConnected) {
            reportNoInternetConnection();
            if (localContentAvailable) {
            	if (needsSeedExtraction) {
                    // we've just extracted seed,
                	// make clients aware of updated content (at least while there's no internet)
                	finishSync(localContentTree, plistCollector, progressUtility);
                }
            } else {
                // no internet available and no local content
                reportNoContentToDisplay();
                // Without local content there is nothing to display, so the run ends with -1 and
                // no ACTION_FINISH.
                result = -1;
            }
        } else {
        	// internet is available but seed data is not
        	if (noSeedData) {
        		// Reads the same extra as allowDownload; with no seed present, the whole content
        		// can only arrive by download.
        		boolean allowSeedDownload = intent.getBooleanExtra(EXTRA_ALLOW_DOWNLOAD, false);
        		if (!allowSeedDownload) {
        			// ask client to allow downloading the whole content
        			LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_BROADCAST_REQUEST_SEED_DOWNLOAD));
        			return -1;
        		}
        	}
	        // there is internet access, can communicate with server
        	ContentHash remoteRootHash = mContentStorage.downloadRemoteRootHash();
            // check if root hash was really downloaded
            if (remoteRootHash == null) {
                reportNoRemoteRootHash();
                // The seed is finalized only if it was actually extracted in this run; with no
                // seed, there is no tree to persist.
                if (needsSeedExtraction && !noSeedData) {
                    // we've just extracted seed,
                	// make clients aware of updated content while it can't be updated
                	finishSync(localContentTree, plistCollector, progressUtility);
                }
                // mark finish if seed is not absent, otherwise exit asking for it
                result = noSeedData ? -1 : 0;
            } else {
				// compare remote root hash in string representation with stored local one
            	boolean hashesDiffer = !remoteRootHash.toString().equals(localRootHashStr);

                boolean syncRequired = hashesDiffer;
                if (!syncRequired) {
                    // no updates available
                    if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                        Log.d(LOG_TAG, LOG_CATEGORY);
                    }
                    // An up-to-date but freshly extracted seed still goes through finishSync so
                    // the watcher learns about the added plists, and the result stays 0.
                    if (needsSeedExtraction) {
                        // we've just extracted seed even though it is up to date, broadcast
                        finishSync(localContentTree, plistCollector, progressUtility);
                    } else {
                        reportNoSyncRequired();
                        // Result 1 suppresses ACTION_FINISH in onHandleIntent, because
                        // ACTION_NO_SYNC_REQUIRED already told the client.
                        result = 1;
                    }
                } else {
        			// update available
                	if (!allowDownload) {
                    	// need to report client for decision
						
						// store extraction data if was extracted
                    	if (localContentTree != null) {
                        	// The tree and hash are persisted so the next run finds local content
                        	// with a hash and does not extract the seed again.
                        	mContentStorage.serializeLocalContentTree(localContentTree);
        	        		mSharedPreferences.edit()
        	        			.putString(PREF_KEY_LOCAL_ROOT_HASH, localContentTree.getHash().toString())
                            	.commit();
                    	}
                    	Intent broadcastIntent = new Intent(ACTION_BROADCAST_REQUEST_UPDATE_DOWNLOAD);
                    	// True tells the receiver that plists added in this run have not been
                    	// passed to the watcher yet, because finishSync did not run.
                    	broadcastIntent.putExtra(EXTRA_SEED_DATA_PARSING_PENDING, needsSeedExtraction);
                    	LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
						result = -1;
                	} else {
                		// start synchronization from main remote repository
                        reportUpdatingData();
                        
                        // choose synchronization type
                        String syncType = mProperties.getProperty(PROP_KEY_SYNC_TYPE);
                        // A missing or empty property falls back to delta sync.
                        if (TextUtils.isEmpty(syncType)) {
                            syncType = DEFAULT_SYNC_TYPE;
                        }

                        boolean deltaFailed = false;
                        // Every sync path below reports its progress and errors through the
                        // listeners set up in synchronizeByDelta and synchronizeByHashTree.
                        final boolean hashTreeSync = SYNC_TYPE_HASH_TREE.equals(syncType);
                        if (hashTreeSync) {
                            localContentTree = synchronizeByHashTree(plistCollector, localContentTree);
                        } else {
                            // perform delta synchronization
                            try {
                                localContentTree = synchronizeByDelta(plistCollector, localContentTree, progressUtility);
                                // A null result from the delta synchronizer is treated like a
                                // thrown IOException: both switch to the fallback.
                                if (localContentTree == null) {
                                    deltaFailed = true;
                                }
                            } catch (IOException ex) {
                                deltaFailed = true;
                            }
                            // After a null result localContentTree is null here; after an
                            // exception it still holds the tree from before the delta attempt. The
                            // same collector is reused for the fallback.
                            if (deltaFailed) {
                                // fall back to hash tree synchronization
                                localContentTree = synchronizeByHashTree(plistCollector, localContentTree);
                            }
                        }

                        // A null tree after every sync path leads to restoring the bundled seed;
                        // an exception from this extraction goes up to onHandleIntent.
                        if (localContentTree == null) {
                            // sync algorithms failed to get fresh content
                            // make final step to rollback to factory content
    						localContentTree = extractContentSeed(progressUtility);
                            Preferences.writeSyncDate(this, new Date());
                            localRootHashStr = localContentTree.getHash().toString();

                            // Any partial changes recorded by the failed syncs are dropped, so the
                            // watcher sees only the seed's plists as added.
                            plistCollector.reset();
                            plistCollector.collectAdded(localContentTree);
                        }
                        finishSync(localContentTree, plistCollector, progressUtility);
                	}
                }
            }
        }
        return result;
	}
	
	/**
	 * Requires a non-null tree. The tree is stored first, then the hash is written with a
	 * synchronous commit so a later run reads it, and only then is the watcher notified.
	 */
	private void finishSync(ContentNode tree, PlistCollector plistCollector, ProgressUtility progressUtility) throws IOException {
    	mContentStorage.serializeLocalContentTree(tree);
		mSharedPreferences.edit().putString(PREF_KEY_LOCAL_ROOT_HASH, tree.getHash().toString()).commit();
        notifyPlistWatcher(plistCollector, progressUtility);
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, LOG_CATEGORY + "Synchronization finished in " +
                    (System.currentTimeMillis() - mSyncStart) + "ms");
        }
	}

    /**
     * Reads the application properties again rather than using mProperties. Returns the
     * synchronizer's tree, and null signals failure to synchronizeContent.
     */
    private ContentNode synchronizeByDelta(PlistCollector plistCollector,
                                           ContentNode localContentTree,
                                           ProgressUtility progressUtility) throws IOException {

        Properties properties = GalvilorApplication.safeUpcast(getApplication()).getApplicationProperties();
        final DeltaSynchronizer synchronizer = DeltaSynchronizer.newInstance(mContentStorage, this,
                                                                             properties, progressUtility);
        // The three distinct delta error callbacks all map to the same
        // ACTION_ERR_DELTA_SYNC_FAILED broadcast.
        synchronizer.setListener(new DeltaSynchronizer.Listener() {
            @Override
            public void onNoRemoteHashTree() {
                reportNoRemoteHashTree();
            }

            @Override
            public void onDownloadProgress(long downloadTotal, long downloadCurrent) {
                reportDownloadProgress(downloadTotal, downloadCurrent);
            }

            @Override
            public void onDeltaOperationsProcessingError() {
                reportDeltaSyncFailed();
            }

            @Override
            public void onDeltaDownloadError() {
                reportDeltaSyncFailed();
            }

            @Override
            public void onFinalHashDoesNotMatch() {
                reportDeltaSyncFailed();
            }
        });

        return synchronizer.synchronize(plistCollector, localContentTree, progressUtility);
    }

    /**
     * Unlike delta sync, failures here propagate as IOException or a null tree, and a null tree
     * triggers the seed rollback in synchronizeContent.
     */
    private ContentNode synchronizeByHashTree(PlistCollector plistCollector,
                                              ContentNode localContentTree) throws IOException {

        final HashTreeSynchronizer synchronizer =
                                        new HashTreeSynchronizer(mContentStorage, this);
        synchronizer.setListener(new HashTreeSynchronizer.Listener() {
            @Override
            public void onNoRemoteHashTree() {
                reportNoRemoteHashTree();
            }

            @Override
            public void onExtractingData() {
                reportExtractingData();
            }

            @Override
            public void onCleanupFail() {
                reportCleanupFail();
            }
        });

        return synchronizer.synchronize(plistCollector, localContentTree);
    }

	/**
     * Broadcasts changes in plist content.
     */
    private void broadcastPlistChanges(PlistCollector plistCollector) {
        
        // collect changed plist files to send with the broadcast
        String[] plistRemoved = null;
        // Each array stays null when its list is null or empty, so receivers may find any of the
        // three extras missing.
        String[] plistUpdated = null;
        String[] plistAdded = null;
        
        if (plistCollector.deletedPlistFiles != null && plistCollector.deletedPlistFiles.size() > 0) {
            plistRemoved = plistCollector.deletedPlistFiles.toArray(new String[plistCollector.deletedPlistFiles.size()]);
        }
        if (plistCollector.updatedPlistFiles != null && plistCollector.updatedPlistFiles.size() > 0) {
            plistUpdated = plistCollector.updatedPlistFiles.toArray(new String[plistCollector.updatedPlistFiles.size()]);
        }
        if (plistCollector.addedPlistFiles != null && plistCollector.addedPlistFiles.size() > 0) {
            plistAdded = plistCollector.addedPlistFiles.toArray(new String[plistCollector.addedPlistFiles.size()]);
        }
        // Nothing is sent when all three categories are empty.
        if (plistRemoved != null || plistUpdated != null || plistAdded != null) {
            Intent broadcast = new Intent(getPlistChangedActionName(this));
            broadcast.putExtra(EXTRA_PLIST_ADDED, plistAdded);
            broadcast.putExtra(EXTRA_PLIST_DELETED, plistRemoved);
            broadcast.putExtra(EXTRA_PLIST_UPDATED, plistUpdated);
            // Goes out through the Context as a global broadcast, unlike the status actions, which
            // use the local broadcast manager.
            sendBroadcast(broadcast);
        }
    }
    
    private void notifyPlistWatcher(PlistCollector plistCollector, ProgressUtility progressUtility) {
    	PlistWatcher plistWatcher = GalvilorApplication.safeUpcast(getApplication()).
    			getPlistWatcher();
        // Without a watcher, the collected changes are simply not delivered anywhere.
        if (plistWatcher != null) {
        	plistWatcher.setProgressUtility(progressUtility);
            // The watcher receives deletions, then updates, then additions, each only when
            // non-empty; the lists are wrapped as read-only views of the collector's lists.
            if (plistCollector.deletedPlistFiles != null && plistCollector.deletedPlistFiles.size() > 0) {
            	plistWatcher.onPlistFileDeleted(Collections.unmodifiableList(plistCollector.deletedPlistFiles));
            }
            if (plistCollector.updatedPlistFiles != null && plistCollector.updatedPlistFiles.size() > 0) {
            	plistWatcher.onPlistFileUpdated(Collections.unmodifiableList(plistCollector.updatedPlistFiles));
            }
            if (plistCollector.addedPlistFiles != null && plistCollector.addedPlistFiles.size() > 0) {
            	plistWatcher.onPlistFileAdded(Collections.unmodifiableList(plistCollector.addedPlistFiles));
            }
            // onFinished is called even when none of the three lists had entries.
            plistWatcher.onFinished();
        }
    }
    
	/**
	 * The caller must handle FileNotFoundException as a missing seed, as synchronizeContent does;
	 * a bundled hash tree is preferred over scanning the extracted files.
	 */
	private ContentNode extractContentSeed(ProgressUtility progressUtility) throws FileNotFoundException, IOException {
        reportExtractingData();
        mContentStorage.extractSeedContent(this, progressUtility);
        ContentNode tree;
    	if (mContentStorage.exists(SEED_HASH_TREE_FILE)) {
        	InputStream in = mContentStorage.openInputStream(SEED_HASH_TREE_FILE);
    		try {
    			tree = ContentNode.deserializeJson(in);
    		} finally {
    			// The stream is closed even if parsing fails, in which case the exception
    			// propagates and the file is not deleted.
    			if (in != null) {
    				in.close();
    			}
    		}
    		// file serves its purpose, removing it
    		mContentStorage.deleteLocal(SEED_HASH_TREE_FILE);
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, LOG_CATEGORY + "Relying on hash tree from seed archive.");
            }
    	} else {
    		// no hash tree in seed archive, build it from local files
    		tree = mContentStorage.buildLocalContentTree();
    	}
    	return tree;
    }
	
	/**
	 * Sent only when there is no internet and no local content; that run ends with -1.
	 */
	private void reportNoContentToDisplay() {
        Intent broadcast = new Intent(ACTION_NO_CONTENT_AVAILABLE);
        mLocalBroadcastManager.sendBroadcast(broadcast);
	}
	
	private void reportNoInternetConnection() {
        Intent broadcast = new Intent(ACTION_ERR_NO_INTERNET);
        mLocalBroadcastManager.sendBroadcast(broadcast);
	}
	
	private void reportNoRemoteRootHash() {
        Intent broadcast = new Intent(ACTION_ERR_NO_REMOTE_ROOT_HASH);
        mLocalBroadcastManager.sendBroadcast(broadcast);
	}
	
	private void reportNoRemoteHashTree() {
        Intent broadcast = new Intent(ACTION_ERR_NO_REMOTE_HASH_TREE);
        mLocalBroadcastManager.sendBroadcast(broadcast);
	}

    /**
     * Both values are passed straight through from the delta synchronizer's progress callback.
     */
    private void reportDownloadProgress(long downloadTotal, long downloadProgress) {
        Intent broadcast = new Intent(ACTION_DOWNLOAD_PROGRESS);
        broadcast.putExtra(EXTRA_DOWNLOAD_PROGRESS_CURRENT, downloadProgress);
        broadcast.putExtra(EXTRA_DOWNLOAD_PROGRESS_MAX, downloadTotal);
        mLocalBroadcastManager.sendBroadcast(broadcast);
    }

    private void reportDeltaSyncFailed() {
        Intent broadcast = new Intent(ACTION_ERR_DELTA_SYNC_FAILED);
        mLocalBroadcastManager.sendBroadcast(broadcast);
    }
    
    private void reportIOException() {
    	// Connectivity is checked again, so an IOException caused by a dropped connection is
    	// reported as ACTION_ERR_NO_INTERNET instead of ACTION_ERR_IO_FAILURE.
    	if (!Routines.isInternetConnected(getApplicationContext())) {
    		reportNoInternetConnection();
    	} else {
	        Intent broadcast = new Intent(ACTION_ERR_IO_FAILURE);
	        mLocalBroadcastManager.sendBroadcast(broadcast);
    	}
    }

    private void reportCleanupFail() {
        Intent broadcast = new Intent(ACTION_ERR_CLEANUP_FAILURE);
        mLocalBroadcastManager.sendBroadcast(broadcast);
    }

    private void reportNoSyncRequired() {
        Intent broadcast = new Intent(ACTION_NO_SYNC_REQUIRED);
        mLocalBroadcastManager.sendBroadcast(broadcast);
    }
	
	private void reportCheckingUpdates() {
        Intent broadcast = new Intent(ACTION_CHECKING_UPDATES);
        mLocalBroadcastManager.sendBroadcast(broadcast);
	}
	
	private void reportExtractingData() {
        Intent broadcast = new Intent(ACTION_EXTRACTING_DATA);
        mLocalBroadcastManager.sendBroadcast(broadcast);
	}
	
    private void reportParsingData() {
        Intent broadcast = new Intent(ACTION_PARSING_DATA);
        mLocalBroadcastManager.sendBroadcast(broadcast);
    }
	
	private void reportUpdatingData() {
        Intent broadcast = new Intent(ACTION_UPDATING_DATA);
        mLocalBroadcastManager.sendBroadcast(broadcast);
	}
	
	/**
	 * Called only from onHandleIntent, and only when synchronizeContent returned 0.
	 */
	private void reportFinish() {
		Intent broadcast = new Intent(ACTION_FINISH);
		mLocalBroadcastManager.sendBroadcast(broadcast);
	}

}
