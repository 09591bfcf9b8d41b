/*
 * Hosts two fragments in one container and lets the user toggle between them from the options
 * menu. startForFragments packs the params into intent extras. On first creation onCreate builds
 * both fragments from those extras, adding the secondary hidden and the primary shown, each under
 * its own tag. The menu holds two items with only one visible, the one for the fragment not shown;
 * selecting it shows that fragment, hides the other and swaps which item is visible.
 */
package se.galvilor.commons.android.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;

import se.galvilor.commons.android.R;

public class SwitchFragmentActivity extends FragmentActivity
{
	/**
	 * Fragments are kept in no field, so the handlers and isPrimaryVisible find them through these
	 * tags.
	 */
	private static final String TAG_PRIMARY = "primary";
	private static final String TAG_SECONDARY = "secondary";

	/**
	 * Item ids that onOptionsItemSelected matches; any other id goes to the superclass.
	 */
	private static final int MENU_SWITCH_PRIMARY = 111;
	private static final int MENU_SWITCH_SECONDARY = 222;

	/**
	 * Extra keys written by startForFragments and read back in onCreate and onCreateOptionsMenu,
	 * so both sides must use the same constants.
	 */
	public static final String ARG_PRIMARY_ARGS = "args1";
	public static final String ARG_SECONDARY_ARGS = "args2";

	public static final String ARG_PRIMARY_BUTTON_LABEL = "prim_btn_lbl";
	public static final String ARG_SECONDARY_BUTTON_LABEL = "alt_btn_lbl";

	public static final String ARG_PRIMARY_FRAGMENT = "prim_view";
	public static final String ARG_SECONDARY_FRAGMENT = "alt_view";

	public static final String ARG_PRIMARY_ICON = "prim_icon";
	public static final String ARG_SECONDARY_ICON = "alt_icon";

	/**
	 * Set in onCreateOptionsMenu and toggled in onOptionsItemSelected, which can only run once the
	 * menu exists.
	 */
	private MenuItem mPrimaryMenu;
	private MenuItem mSecondaryMenu;

	public static void startForFragments(Context context, SwitchFragmentActivityParams params)
	{
		Intent intent = new Intent(context, SwitchFragmentActivity.class);
		intent.putExtra(ARG_PRIMARY_ARGS, params.primaryViewArgs);
		intent.putExtra(ARG_PRIMARY_BUTTON_LABEL, params.primaryViewTitle);
		// Stored as a name because Fragment.instantiate creates the fragment by class name; the
		// class needs a public no-argument constructor.
		intent.putExtra(ARG_PRIMARY_FRAGMENT, params.primaryFragmentClass.getName());
		intent.putExtra(ARG_PRIMARY_ICON, params.primaryViewActionIconId);
		intent.putExtra(ARG_SECONDARY_ARGS, params.secondaryViewArgs);
		intent.putExtra(ARG_SECONDARY_BUTTON_LABEL, params.secondaryViewTitle);
		intent.putExtra(ARG_SECONDARY_FRAGMENT, params.secondaryFragmentClass.getName());
		intent.putExtra(ARG_SECONDARY_ICON, params.secondaryViewActionIconId);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle params)
	{
		super.onCreate(params);
		setContentView(R.layout.shell_activity);

		// A recreated activity gets both fragments back from the saved state.
		if (params != null)
		{
			return;
		}

		Bundle extras = getIntent().getExtras();

		// Secondary
		Fragment fragment =
				Fragment.instantiate(this, extras.getString(ARG_SECONDARY_FRAGMENT), extras.getBundle(ARG_SECONDARY_ARGS));
		// Hiding in the same transaction as the add keeps the secondary fragment from being shown.
		getSupportFragmentManager().beginTransaction()
				.add(R.id.fw_content_place_holder, fragment, TAG_SECONDARY)
				.hide(fragment)
				.commit();

		// Primary
		fragment = Fragment.instantiate(this, extras.getString(ARG_PRIMARY_FRAGMENT), extras.getBundle(ARG_PRIMARY_ARGS));
		getSupportFragmentManager().beginTransaction()
				.add(R.id.fw_content_place_holder, fragment, TAG_PRIMARY)
				.commit();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Labels and icons come from the intent each time the menu is built; a missing icon extra
		// reads as 0.
		Bundle extras = getIntent().getExtras();

		mSecondaryMenu = menu.add(Menu.NONE, MENU_SWITCH_SECONDARY, Menu.NONE, extras.getString(ARG_SECONDARY_BUTTON_LABEL));
		mSecondaryMenu.setIcon(extras.getInt(ARG_SECONDARY_ICON));

		mPrimaryMenu = menu.add(Menu.NONE, MENU_SWITCH_PRIMARY, Menu.NONE, extras.getString(ARG_PRIMARY_BUTTON_LABEL));
		mPrimaryMenu.setIcon(extras.getInt(ARG_PRIMARY_ICON));

		// Shows the item for whichever fragment is hidden, so after recreation the menu matches
		// the restored state, e.g. secondary showing means the primary item is visible.
		if (isPrimaryVisible())
		{
			mPrimaryMenu.setVisible(false);
			mSecondaryMenu.setVisible(true);
		}
		else
		{
			mPrimaryMenu.setVisible(true);
			mSecondaryMenu.setVisible(false);
		}

		return true;
	}

	private boolean isPrimaryVisible()
	{
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAG_PRIMARY);
		// False when no fragment has the tag or when it is hidden.
		return fragment != null && fragment.isVisible();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean res;
		switch (item.getItemId())
		{
			case MENU_SWITCH_PRIMARY:
				Fragment primary = getSupportFragmentManager().findFragmentByTag(TAG_PRIMARY);
				Fragment secondary = getSupportFragmentManager().findFragmentByTag(TAG_SECONDARY);
				// Show and hide go in one transaction so both fragments switch together.
				getSupportFragmentManager().beginTransaction()
						.show(primary)
						.hide(secondary)
						.commit();

				// Items are toggled directly, so the menu need not be rebuilt.
				mPrimaryMenu.setVisible(false);
				mSecondaryMenu.setVisible(true);

				res = true;
				break;

			case MENU_SWITCH_SECONDARY:
				secondary = getSupportFragmentManager().findFragmentByTag(TAG_SECONDARY);
				primary = getSupportFragmentManager().findFragmentByTag(TAG_PRIMARY);
				getSupportFragmentManager().beginTransaction()
						.show(secondary)
						.hide(primary)
						.commit();

				mPrimaryMenu.setVisible(true);
				mSecondaryMenu.setVisible(false);

				res = true;
				break;

			default:
				res = super.onOptionsItemSelected(item);
		}
		return res;
	}

	/**
	 * Plain holder read by startForFragments; both class fields must be set, since getName is
	 * called on each.
	 */
	public static final class SwitchFragmentActivityParams
	{
		public Class<?> primaryFragmentClass;
		public Class<?> secondaryFragmentClass;
		public String primaryViewTitle;
		public String secondaryViewTitle;
		public Bundle primaryViewArgs;
		public Bundle secondaryViewArgs;
		public int primaryViewActionIconId;
		public int secondaryViewActionIconId;
	}
}
