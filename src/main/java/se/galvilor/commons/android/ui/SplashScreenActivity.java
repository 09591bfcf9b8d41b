/*
 * Base activity that hosts one ForegroundSyncFragment and answers its listener callbacks with
 * dialogs. onCreate finds that fragment by tag or, on first creation, adds a new one, then
 * registers itself as listener. Each callback shows a MessageDialogFragment whose cancel listener
 * finishes the activity, while the chosen button decides whether SynchronizationService is
 * started, the activity finishes, or onSynchronizationNotRequired is called.
 */
package se.galvilor.commons.android.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import se.galvilor.commons.android.R;
import se.galvilor.commons.android.content.sync.SynchronizationService;
import se.galvilor.commons.android.fragment.ForegroundSyncFragment;
import se.galvilor.commons.android.fragment.MessageDialogFragment;

/**
 * Base class for application main activity.
 * This activity is responsible for making sure the required data has been loaded or is in the background being loaded.
 */
public abstract class SplashScreenActivity extends FragmentActivity implements ForegroundSyncFragment.Listener
{
	/**
	 * Lets onCreate find the fragment restored after recreation instead of adding a second one.
	 */
	private static final String TAG_SYNC_PROGRESS_FRAGMENT = "TAG_SYNC_PROGRESS_FRAGMENT";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Set up fragment for sync progress
		FragmentManager fragmentManager = getSupportFragmentManager();
		ForegroundSyncFragment fragment = (ForegroundSyncFragment)
				fragmentManager.findFragmentByTag(TAG_SYNC_PROGRESS_FRAGMENT);

		// Null only when no fragment was restored under the tag; otherwise the existing one is
		// reused.
		if (fragment == null)
		{
			fragment = ForegroundSyncFragment.newInstance(getSyncProgressLayoutId());
			fragmentManager.beginTransaction()
					.replace(R.id.fw_sync_progress_placeholder, fragment, TAG_SYNC_PROGRESS_FRAGMENT)
					.commit();
		}

		// Runs on both paths because each recreated activity is a new instance that the fragment
		// must call back into.
		fragment.setListener(this);
	}

	/**
	 * Layout id of the synchronization progress overlay.
	 */
	protected int getSyncProgressLayoutId()
	{
		// Default of 0; subclasses override it to pass their own overlay layout to the sync
		// fragment.
		return 0;
	}

	@Override
	public void onNoContentAvailable()
	{
		// Both dismiss and cancel finish the activity, so every way of closing this dialog leaves
		// the screen.
		MessageDialogFragment dialogFragment = MessageDialogFragment.newInstance(getString(R.string.no_content), true);
		dialogFragment.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialogInterface)
			{
				finish();
			}
		});
		dialogFragment.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialogInterface)
			{
				finish();
			}
		});
		dialogFragment.show(getSupportFragmentManager(), "DIALOG_TAG");
	}

	@Override
	public void onRequestSeedDownload()
	{
		MessageDialogFragment dialogFragment = MessageDialogFragment.newInstance(
				getString(R.string.request_seed_download), true);
		dialogFragment.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialogInterface)
			{
				finish();
			}
		});
		dialogFragment.setOnClickListener(new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialogInterface, int i)
			{
				// Only the positive button starts the service; any other button, like cancel,
				// finishes the activity.
				if (i == DialogInterface.BUTTON_POSITIVE)
				{
					SynchronizationService.startIfNotRunning(SplashScreenActivity.this, true, false);
				}
				else
				{
					finish();
				}
			}
		});
		dialogFragment.show(getSupportFragmentManager(), "DIALOG_TAG");
	}

	@Override
	public void onRequestUpdateDownload(final boolean seedParsingPending)
	{
		MessageDialogFragment dialogFragment = MessageDialogFragment.newInstance(
				getString(R.string.request_update_download), true);
		dialogFragment.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialogInterface)
			{
				finish();
			}
		});
		dialogFragment.setOnClickListener(new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialogInterface, int i)
			{
				if (i == DialogInterface.BUTTON_POSITIVE)
				{
					// The pending-seed flag is passed through unchanged, so accepting the update
					// carries the seed work along.
					SynchronizationService.startIfNotRunning(SplashScreenActivity.this, true, seedParsingPending);
				}
				else
				{
					// Declining still starts the service, with the first flag false, when seed
					// parsing is pending; with nothing pending, onSynchronizationNotRequired is
					// called instead.
					if (seedParsingPending)
					{
						SynchronizationService.startIfNotRunning(SplashScreenActivity.this, false, true);
					}
					else
					{
						onSynchronizationNotRequired();
					}
				}
			}
		});
		dialogFragment.show(getSupportFragmentManager(), "DIALOG_TAG");
	}
}
