/*
 * Base activity for a navigation drawer layout, where picking a drawer entry swaps the fragment
 * shown in the main container. Subclasses fill the drawer in `initDrawer` by calling `addFragment`
 * or `addEntryTypeFragment`. `onCreate` calls `initDrawer` before the drawer fragment is set up.
 * `mTitle` holds the title of the current section, and the action bar shows it while the drawer is
 * closed.
 */
package se.galvilor.strama.framework;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;

import se.galvilor.strama.framework.view.HeteroExpandableListFragment;
import se.galvilor.strama.framework.view.NavigationDrawerFragment;

public abstract class MainActivity extends AppCompatActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks {

    private NavigationDrawerFragment mNavigationDrawerFragment;

    private CharSequence mTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.drawer);

        mNavigationDrawerFragment = (NavigationDrawerFragment) getFragmentManager().findFragmentById(R.id.navigation_drawer);
        mTitle = getTitle();

        // Must run before `setUp`, so the drawer entries exist when the drawer is set up.
        initDrawer();

        // Set up the drawer.
        mNavigationDrawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));
    }

    protected abstract void initDrawer();

    protected void addFragment(int iconId, int titleId, Class<? extends Fragment> clazz, Bundle bundle) {
        mNavigationDrawerFragment.addFragment(iconId, titleId, clazz, bundle);
    }

    /**
     * Opens a `HeteroExpandableListFragment` for the given entry type, passing the type's name as
     * its argument.
     */
    protected void addEntryTypeFragment(StramaEntryType et, int iconId, int nameId) {
        Bundle tabArgs = new Bundle();
        tabArgs.putString(HeteroExpandableListFragment.ARG_ENTRY_TYPE, et.getName());

        mNavigationDrawerFragment.addFragment(iconId, nameId, HeteroExpandableListFragment.class, tabArgs);
    }

    @Override
    public void onNavigationDrawerItemSelected(int position, NavigationDrawerFragment.FragmentInfo fragmentInfo) {
        // A new fragment instance is created for each selection and replaces whatever the
        // container held. The section title is stored so the action bar can show it later.
        Fragment fragment = Fragment.instantiate(this, fragmentInfo.clazz.getName(), fragmentInfo.bundle);
        FragmentManager fragmentManager = getFragmentManager();
        fragmentManager.beginTransaction().replace(R.id.container, fragment).commit();
        mTitle = fragmentInfo.title;
    }

    public void restoreActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(mTitle);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // With the drawer closed, the current section title is shown. With it open, the app name
        // is shown and the superclass builds the menu.
        if (!mNavigationDrawerFragment.isDrawerOpen()) {
        	restoreActionBar();
            return true;
        }
        getSupportActionBar().setTitle(R.string.app_name);
        return super.onCreateOptionsMenu(menu);
    }
}
