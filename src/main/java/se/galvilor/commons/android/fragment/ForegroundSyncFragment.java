/*
 * Shows foreground progress for the synchronization service and passes its outcomes on to a
 * listener. While the fragment is started, it registers a local broadcast receiver for the
 * service's status, error and progress actions, and it starts the service if the service is not
 * running; onStop unregisters the receiver. The receiver turns each action into a Message with a
 * what code and args, and hands it straight to a static handler that holds the fragment only
 * weakly. The handler sets the status text and progress bar, shows an error dialog or toast, or
 * calls the Listener, and it skips every step once the fragment has been collected.
 */
package se.galvilor.commons.android.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;

import se.galvilor.commons.android.ProgressUtility;
import se.galvilor.commons.android.R;
import se.galvilor.commons.android.content.sync.SynchronizationService;

public class ForegroundSyncFragment extends Fragment {
	
	/**
	 * Tag under which error dialogs are added to the activity's support fragment manager.
	 */
	private static final String DIALOG_TAG = "sync_dialog";
	/**
	 * Error kinds carried in arg1 of a MESSAGE_WHAT_SHOW_DIALOG message and resolved in
	 * SyncHandler.showDialog; any other value there throws.
	 */
	private static final int DIALOG_ERR_CLEANUP_FAILED = 1;
	private static final int DIALOG_ERR_NO_INTERNET = 2;
	private static final int DIALOG_ERR_GENERIC = 4;
	
	/**
	 * What codes for SyncHandler messages; the receiver builds them, and handleMessage switches on
	 * them and ignores unknown codes.
	 */
	public static final int MESSAGE_WHAT_SHOW_DIALOG = 16;
	public static final int MESSAGE_WHAT_CALL_ON_SYNCHRONIZATION_COMPLETE = 32;
	public static final int MESSAGE_WHAT_CALL_NO_SYNCHRONIZATION_REQUIRED = 33;
	public static final int MESSAGE_WHAT_CALL_NO_CONTENT_AVAILABLE = 34;
	public static final int MESSAGE_WHAT_REQUEST_SEED_DOWNLOAD = 35;
	public static final int MESSAGE_WHAT_REQUEST_UPDATE_DOWNLOAD = 36;
	public static final int MESSAGE_WHAT_CALL_SHOW_PROGRESS = 48;
	
	/**
	 * Argument key for the layout resource that onCreateView inflates.
	 */
	private static final String ARG_LAYOUT_ID = "layout";
	
	private ProgressBar mProgressBar;
	private TextView mProgressTextView;
	/**
	 * Optional; every callback below checks it for null, so with no listener set an event still
	 * applies its view changes and then goes nowhere.
	 */
	private Listener mListener;
	
	/**
	 * Each callback is reached from one broadcast action: FINISH, NO_SYNC_REQUIRED,
	 * NO_CONTENT_AVAILABLE, or one of the seed and update download requests.
	 */
	public interface Listener {
		void onNoContentAvailable();
		void onRequestSeedDownload();
		void onRequestUpdateDownload(boolean seedDataParsingPending);
		void onSynchronizationComplete();
		void onSynchronizationNotRequired();
	}
	
	public ForegroundSyncFragment() {
	}

	/**
	 * A layoutResId of 0 selects the library's default progress layout. A custom layout is
	 * expected to contain the fw_sync_status TextView, because the status text is set without a
	 * null check, while the progress bar may be absent because setProgress checks it.
	 */
	public static ForegroundSyncFragment newInstance(int layoutResId) {
		ForegroundSyncFragment fragment = new ForegroundSyncFragment();
		
		Bundle args = new Bundle();
		if (layoutResId == 0) {
			args.putInt(ARG_LAYOUT_ID, R.layout.fragment_foreground_sync_progress);
		}
		else {
			args.putInt(ARG_LAYOUT_ID, layoutResId);
		}
		
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// getArguments() is set only when the fragment is built through newInstance; both views
		// are cached for the handler's later updates.
		int layoutResId = getArguments().getInt(ARG_LAYOUT_ID);
		ViewGroup fragmentRoot = (ViewGroup) inflater.inflate(layoutResId, container, false);
		mProgressTextView = (TextView) fragmentRoot.findViewById(R.id.fw_sync_status);
		mProgressBar = (ProgressBar) fragmentRoot.findViewById(R.id.fw_sync_progressbar);
		return fragmentRoot;
	}
	
	/**
	 * The receiver is registered before the service is started, so broadcasts the service sends
	 * after being started here reach it.
	 */
	@Override
	public void onStart() {
		super.onStart();
		registerBroadcastManager();
		SynchronizationService.startIfNotRunning(getActivity());
	}
	
	/**
	 * Broadcasts sent while the fragment is stopped are not received, so their updates are lost
	 * until onStart registers the receiver again.
	 */
	@Override
	public void onStop() {
		super.onStop();
		unregisterBroadcastManager();
	}
	
	public void setListener(Listener listener) {
		mListener = listener;
	}
	
	/**
	 * Hides a view looked up in the hosting activity, not in the fragment, so the activity layout
	 * must contain fw_progress_indicator.
	 */
	private void onSynchronizationComplete() {
		getActivity().findViewById(R.id.fw_progress_indicator).setVisibility(View.INVISIBLE);
		mProgressTextView.setVisibility(View.INVISIBLE);
		if (mListener != null) {
			mListener.onSynchronizationComplete();
		}
	}
	
	private void onSynchronizationNotRequired() {
		if (mListener != null) {
			mListener.onSynchronizationNotRequired();
		}
	}
	
	private void onNoContentAvailable() {
		getActivity().findViewById(R.id.fw_progress_indicator).setVisibility(View.INVISIBLE);
		mProgressTextView.setVisibility(View.INVISIBLE);
		if (mListener != null) {
			mListener.onNoContentAvailable();
		}
	}
	
	private void onRequestSeedDownload() {
		if (mListener != null) {
			mListener.onRequestSeedDownload();
		}
	}
	
	private void onRequestUpdateDownload(boolean seedDataParsingPending) {
		if (mListener != null) {
			mListener.onRequestUpdateDownload(seedDataParsingPending);
		}
	}
	
	private void setProgressStatus(int strResId) {
		mProgressTextView.setText(strResId);
	}
	
	private void setProgressStatus(String status) {
		mProgressTextView.setText(status);
	}
	
	/**
	 * An i of -1 hides the bar; otherwise, for example i=40 and max=100, the bar is shown at 40 of
	 * 100.
	 */
	private void setProgress(int i, int max) {
		if (mProgressBar != null) {
			if (i == -1) {
				mProgressBar.setVisibility(View.INVISIBLE);
			}
			else {
				mProgressBar.setVisibility(View.VISIBLE);
				// The max has to be set first, otherwise the progress is clamped to the old max
				mProgressBar.setMax(max);
				mProgressBar.setProgress(i);
			}
		}
	}
	
	/**
	 * CHECKING_UPDATES, EXTRACTING_DATA, PARSING_DATA and UPDATING_DATA are registered here but
	 * have no branch in onReceive, so they are received and ignored.
	 */
	private void registerBroadcastManager() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(SynchronizationService.ACTION_ERR_CLEANUP_FAILURE);
		filter.addAction(SynchronizationService.ACTION_ERR_IO_FAILURE);
		filter.addAction(SynchronizationService.ACTION_ERR_NO_INTERNET);
		filter.addAction(SynchronizationService.ACTION_ERR_NO_REMOTE_HASH_TREE);
		filter.addAction(SynchronizationService.ACTION_ERR_NO_REMOTE_ROOT_HASH);
		filter.addAction(SynchronizationService.ACTION_CHECKING_UPDATES);
		filter.addAction(SynchronizationService.ACTION_EXTRACTING_DATA);
		filter.addAction(SynchronizationService.ACTION_PARSING_DATA);
		filter.addAction(SynchronizationService.ACTION_UPDATING_DATA);
		filter.addAction(SynchronizationService.ACTION_NO_SYNC_REQUIRED);
		filter.addAction(SynchronizationService.ACTION_FINISH);
		filter.addAction(SynchronizationService.ACTION_ERR_DELTA_SYNC_FAILED);
		filter.addAction(SynchronizationService.ACTION_DOWNLOAD_PROGRESS);
		filter.addAction(SynchronizationService.ACTION_PLIST_ENTRY_PARSING);
		filter.addAction(SynchronizationService.ACTION_NO_CONTENT_AVAILABLE);
		filter.addAction(SynchronizationService.ACTION_BROADCAST_REQUEST_SEED_DOWNLOAD);
		filter.addAction(SynchronizationService.ACTION_BROADCAST_REQUEST_UPDATE_DOWNLOAD);
		filter.addAction(ProgressUtility.ACTION_ON_PROGRESS);
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mServiceBroadcastReceiver, filter);
	}
	
	private void unregisterBroadcastManager() {
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mServiceBroadcastReceiver);
	}

	/**
	 * Maps each action to a handler message and calls handleMessage directly, so the handling runs
	 * inside onReceive instead of going through the message queue; only the plist parsing branch
	 * posts to the handler.
	 */
	private final BroadcastReceiver mServiceBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (SynchronizationService.ACTION_ERR_CLEANUP_FAILURE.equals(action)) {
				Message msg = mHandler.obtainMessage(MESSAGE_WHAT_SHOW_DIALOG, DIALOG_ERR_CLEANUP_FAILED, 0);
				mHandler.handleMessage(msg);
			}
			else if (SynchronizationService.ACTION_ERR_IO_FAILURE.equals(action)) {
				Message msg = mHandler.obtainMessage(MESSAGE_WHAT_SHOW_DIALOG, DIALOG_ERR_GENERIC, 0);
				mHandler.handleMessage(msg);
			}
			else if (SynchronizationService.ACTION_BROADCAST_REQUEST_SEED_DOWNLOAD.equals(action)) {
				Message msg = mHandler.obtainMessage(MESSAGE_WHAT_REQUEST_SEED_DOWNLOAD);
				mHandler.handleMessage(msg);
			}
			else if (SynchronizationService.ACTION_BROADCAST_REQUEST_UPDATE_DOWNLOAD.equals(action)) {
				// The intent's extras are attached so the handler can read
				// EXTRA_SEED_DATA_PARSING_PENDING; a missing extra reads as false.
				Message msg = mHandler.obtainMessage(MESSAGE_WHAT_REQUEST_UPDATE_DOWNLOAD);
				msg.setData(intent.getExtras());
				mHandler.handleMessage(msg);
			}
			else if (SynchronizationService.ACTION_ERR_NO_INTERNET.equals(action)) {
				Message msg = mHandler.obtainMessage(MESSAGE_WHAT_SHOW_DIALOG, DIALOG_ERR_NO_INTERNET, 0);
				mHandler.handleMessage(msg);
			}
			else if (SynchronizationService.ACTION_ERR_NO_REMOTE_HASH_TREE.equals(action)) {
				Message msg = mHandler.obtainMessage(MESSAGE_WHAT_SHOW_DIALOG, DIALOG_ERR_GENERIC, 0);
				mHandler.handleMessage(msg);
			}
			else if (SynchronizationService.ACTION_ERR_NO_REMOTE_ROOT_HASH.equals(action)) {
				Message msg = mHandler.obtainMessage(MESSAGE_WHAT_SHOW_DIALOG, DIALOG_ERR_GENERIC, 0);
				mHandler.handleMessage(msg);
			}
			else if (SynchronizationService.ACTION_NO_SYNC_REQUIRED.equals(action)) {
				// Shows the up-to-date text first and then notifies the listener. This message has
				// no data bundle, so max reads as 0 and progress is 0, which leaves the bar
				// visible and empty.
				Message msg = mHandler.obtainMessage(MESSAGE_WHAT_CALL_SHOW_PROGRESS, R.string.sync_data_is_up_to_date, 0);
				mHandler.handleMessage(msg);
				msg = mHandler.obtainMessage(MESSAGE_WHAT_CALL_NO_SYNCHRONIZATION_REQUIRED);
				mHandler.handleMessage(msg);
			}
			else if (SynchronizationService.ACTION_FINISH.equals(action)) {
				Message msg = mHandler.obtainMessage(MESSAGE_WHAT_CALL_ON_SYNCHRONIZATION_COMPLETE);
				mHandler.handleMessage(msg);
			}
			else if (SynchronizationService.ACTION_NO_CONTENT_AVAILABLE.equals(action)) {
				Message msg = mHandler.obtainMessage(MESSAGE_WHAT_CALL_NO_CONTENT_AVAILABLE);
				mHandler.handleMessage(msg);
			}
			else if (SynchronizationService.ACTION_ERR_DELTA_SYNC_FAILED.equals(action)) {
				// Only the status text changes; the listener is not told about this failure.
				Message msg = mHandler.obtainMessage(MESSAGE_WHAT_CALL_SHOW_PROGRESS, R.string.sync_delta_update_failed, 0);
				mHandler.handleMessage(msg);
			}
			else if (ProgressUtility.ACTION_ON_PROGRESS.equals(action)) {
				// Without EXTRA_PROGRESS the progress is -1, which hides the bar; without a
				// message id the default updating text is shown.
				int p = intent.getIntExtra(ProgressUtility.EXTRA_PROGRESS, -1);
				int strId = intent.getIntExtra(ProgressUtility.EXTRA_MESSAGE_RES_ID, R.string.sync_updating_data);
				Message msg = mHandler.obtainMessage(MESSAGE_WHAT_CALL_SHOW_PROGRESS, strId, p);
				msg.setData(intent.getExtras());
				mHandler.handleMessage(msg);
			}
			else if (SynchronizationService.ACTION_PLIST_ENTRY_PARSING.equals(action)) {
				// Missing index or total values read as 0. Unlike the other branches, this one
				// posts a Runnable to the handler's looper, so the bar is updated after onReceive
				// returns.
				final int index = intent.getIntExtra(SynchronizationService.EXTRA_INDEX, 0);
				final int total = intent.getIntExtra(SynchronizationService.EXTRA_TOTAL, 0);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						ForegroundSyncFragment.this.setProgress(index, total);
					}
				});
			}
		}
	};
	
	/**
	 * Declared after the receiver, which reads this field only when a broadcast arrives, after
	 * construction has finished.
	 */
	private final Handler mHandler = new SyncHandler(this);
	
	/**
	 * Static and holding only a weak reference, so a pending post does not keep the fragment
	 * alive; each helper reads the reference again and does nothing if it has been cleared.
	 */
	private static final class SyncHandler extends Handler {
		private final WeakReference<ForegroundSyncFragment> mFragment;
		
		public SyncHandler(ForegroundSyncFragment syncFragment) {
			mFragment = new WeakReference<ForegroundSyncFragment>(syncFragment);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MESSAGE_WHAT_SHOW_DIALOG:
				showDialog(msg.arg1);
				break;

			case MESSAGE_WHAT_CALL_ON_SYNCHRONIZATION_COMPLETE:
				onSynchronizationComplete();
				break;
				
			case MESSAGE_WHAT_CALL_NO_SYNCHRONIZATION_REQUIRED:
				onSynchronizationNotRequired();
				break;
				
			case MESSAGE_WHAT_CALL_NO_CONTENT_AVAILABLE:
				onNoContentAvailable();
				break;
				
			case MESSAGE_WHAT_REQUEST_SEED_DOWNLOAD:
				onRequestSeedDownload();
				break;

			case MESSAGE_WHAT_REQUEST_UPDATE_DOWNLOAD:
				boolean seedDataParsingPending = msg.getData().getBoolean(SynchronizationService.EXTRA_SEED_DATA_PARSING_PENDING);  
				onRequestUpdateDownload(seedDataParsingPending);
				break;
				
			case MESSAGE_WHAT_CALL_SHOW_PROGRESS:
				Bundle data = msg.getData();
				int strResId = msg.arg1;
				int progress = msg.arg2;
				// EXTRA_MAX is read as a long and narrowed to int; an absent value gives 0.
				int max = (int) data.getLong(ProgressUtility.EXTRA_MAX);
				setProgressStatus(strResId, progress, max);
				break;
				
			default:
				break;
			}
		}
		
		private void onSynchronizationComplete() {
			ForegroundSyncFragment fragment = mFragment.get();
			if (fragment != null) {
				fragment.onSynchronizationComplete();
			}
		}
		
		private void onSynchronizationNotRequired() {
			ForegroundSyncFragment fragment = mFragment.get();
			if (fragment != null) {
				fragment.onSynchronizationNotRequired();
			}
		}
		
		private void onNoContentAvailable() {
			ForegroundSyncFragment fragment = mFragment.get();
			if (fragment != null) {
				fragment.onNoContentAvailable();
			}
		}
		
		private void onRequestSeedDownload() {
			ForegroundSyncFragment fragment = mFragment.get();
			if (fragment != null) {
				fragment.onRequestSeedDownload();
			}
		}
		
		private void onRequestUpdateDownload(boolean seedDataParsingPending) {
			ForegroundSyncFragment fragment = mFragment.get();
			if (fragment != null) {
				fragment.onRequestUpdateDownload(seedDataParsingPending);
			}
		}
		
		/**
		 * Sets the text before the bar, using the same resource and progress values taken from the
		 * message.
		 */
		private void setProgressStatus(int strResId, int progress, int max) {
			ForegroundSyncFragment fragment = mFragment.get();
			if (fragment != null) {
				fragment.setProgressStatus(strResId);
				fragment.setProgress(progress, max);
			}
		}
		
		/**
		 * Cleanup and generic errors show a MessageDialogFragment; the no-internet case shows a
		 * long toast and returns before any dialog is built.
		 */
		private void showDialog(int id) {
			ForegroundSyncFragment fragment = mFragment.get();
			if (fragment != null) {
				String message;
				switch (id) {
				case DIALOG_ERR_CLEANUP_FAILED:
					message = fragment.getString(R.string.sync_err_cleanup_failure);
					break;

				case DIALOG_ERR_NO_INTERNET:
					Toast.makeText(fragment.getActivity(), R.string.sync_err_no_internet_connection, Toast.LENGTH_LONG).show();
					return;

				case DIALOG_ERR_GENERIC:
					message = fragment.getString(R.string.sync_err_generic);
					break;

				default:
					// Reached only when arg1 is none of the three dialog ids defined above.
					throw new RuntimeException("Unknown dialog type.");
				}
				MessageDialogFragment dialog = MessageDialogFragment.newInstance(message, true);
				dialog.show(fragment.getActivity().getSupportFragmentManager(), DIALOG_TAG);
			}
		}
	}
}
