package se.galvilor.commons.android.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import se.galvilor.commons.android.R;

/**
 * In case only a fragment snippet is required, this activity
 * can be used in conjunction to "wrap" the fragment within an activity container.
 */
public final class FragmentWrapperActivity extends FragmentActivity
{
	public static final String ARG_FRAGMENT_CLASS = "fragmentClass";

	/**
	 * Every entry of args is copied into the intent, and the class name goes in last, so it
	 * replaces any ARG_FRAGMENT_CLASS entry in args.
	 */
	public static void startForFragment(Context context, Class<? extends Fragment> fragmentClass, Bundle args)
	{
		Intent intent = new Intent(context, FragmentWrapperActivity.class);
		intent.putExtras(args);
		intent.putExtra(ARG_FRAGMENT_CLASS, fragmentClass.getName());
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle params)
	{
		super.onCreate(params);

		// The layout must provide fw_content_place_holder for the fragment.
		setContentView(R.layout.shell_activity);

		// A recreated activity gets its fragment back from the saved state.
		if (params != null)
		{
			return;
		}

		Bundle extras = getIntent().getExtras();
		// The whole extras bundle, class name entry included, becomes the fragment's arguments.
		Fragment fragment = Fragment.instantiate(this, extras.getString(ARG_FRAGMENT_CLASS), extras);
		getSupportFragmentManager()
				.beginTransaction()
				.add(R.id.fw_content_place_holder, fragment)
				.commit();
	}
}
