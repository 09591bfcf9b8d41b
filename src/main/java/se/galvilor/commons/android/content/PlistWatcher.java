/*
 * Callbacks that receive lists of partial paths for plist files that were added, updated or
 * deleted, a finish signal, and a progress reporter.
 */
package se.galvilor.commons.android.content;

import java.util.List;

import se.galvilor.commons.android.ProgressUtility;

public interface PlistWatcher {
    
    void setProgressUtility(ProgressUtility progress);
    
	void onPlistFileAdded(List<String> partialPaths);
	void onPlistFileUpdated(List<String> partialPaths);
	void onPlistFileDeleted(List<String> partialPaths);
	void onFinished();

}
