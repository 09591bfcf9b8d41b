/*
 * Main screen built around a navigation drawer. Choosing a NavigationView item puts a new fragment
 * into the container, copies the item's title to the activity and closes the drawer. The
 * ActionBarDrawerToggle ties the drawer to the action bar's home button: it is created in
 * onCreate, synced in onPostCreate once state is restored, and offered each options item first.
 * Permission results are passed on to whichever fragment is in the container.
 */
package se.galvilor.matfestival.ui.activity;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import se.galvilor.matfestival.R;
import se.galvilor.matfestival.ui.fragment.AboutFragment;
import se.galvilor.matfestival.ui.fragment.ExhibitorsFragment;
import se.galvilor.matfestival.ui.fragment.MapFragment;
import se.galvilor.matfestival.ui.fragment.ProgramFragment;
import se.galvilor.matfestival.util.NavigationViewUtils;

/**
 * Main screen: a navigation drawer that switches between Program, Exhibitors, Map and About.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    private DrawerLayout mDrawerLayout;

    private ActionBarDrawerToggle mDrawerToggle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close);
        // Registered as a drawer listener so the toggle's icon follows the drawer as it slides.
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        // Shows the home button, which the toggle draws as the drawer indicator.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        NavigationView navigationView = (NavigationView) findViewById(R.id.navigation_view);
        navigationView.setNavigationItemSelectedListener(this);

        // The first screen is the program; after a recreation the fragment manager restores the
        // one that was shown.
        if (savedInstanceState == null) {
            NavigationViewUtils.setCheckedItem(navigationView, this, R.id.nav_program);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after the saved state is restored, so the indicator matches whether the drawer was
        // left open.
        mDrawerToggle.syncState();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle takes the home button and opens or closes the drawer; any other item falls
        // through to the default handling.
        return mDrawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        Fragment fragment;
        int id = item.getItemId();
        if (id == R.id.nav_exhibitors) {
            fragment = ExhibitorsFragment.newInstance();
        } else if (id == R.id.nav_map) {
            fragment = MapFragment.newInstance();
        } else if (id == R.id.nav_about) {
            fragment = AboutFragment.newInstance(this);
        } else {
            // Any other id, nav_program included, shows the program, so an unexpected item still
            // fills the container.
            fragment = ProgramFragment.newInstance();
        }

        // replace removes whatever fragment the container held, so only one screen is in it at a
        // time; commit applies the change asynchronously.
        getFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
        setTitle(item.getTitle());
        mDrawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Permissions are requested through this activity, so the answer is handed on to the screen
     * that asked for it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the fragment in the container right now is asked; nothing is passed on when the
        // container is empty.
        Fragment fragment = getFragmentManager().findFragmentById(R.id.container);
        if (fragment != null) {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
