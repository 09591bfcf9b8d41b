/*
 * Drawer content as a fragment. The activity adds entries with addFragment, then calls setUp with
 * the drawer container's id and the DrawerLayout, which fills the list, hooks the drawer listener
 * and opens the first entry. A selection checks the row, closes the drawer, hands the position and
 * its FragmentInfo to the activity captured in onAttach, and rebuilds the options menu.
 * addFragment needs an attached activity, and setUp needs onCreateView to have run, since it sets
 * the adapter on the list view.
 */
package se.galvilor.strama.framework.view;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The drawer's list of fragments, each with an icon and a title. Choosing one closes the drawer
 * and reports it to the activity, which must implement NavigationDrawerCallbacks.
 */
public class NavigationDrawerFragment extends Fragment {

    public interface NavigationDrawerCallbacks {
        /**
         * position indexes the drawer list, and fragmentInfo is the entry at that position.
         */
        void onNavigationDrawerItemSelected(int position, FragmentInfo fragmentInfo);
    }

    /**
     * A drawer entry: the fragment class and its arguments, with the title and icon shown.
     */
    public static class FragmentInfo {
        public final int iconId;
        public final CharSequence title;
        public final Class<? extends Fragment> clazz;
        public final Bundle bundle;

        /**
         * Package-private, so entries are made through addFragment.
         */
        FragmentInfo(int iconId, CharSequence title, Class<? extends Fragment> clazz, Bundle bundle) {
            this.iconId = iconId;
            this.title = title;
            this.clazz = clazz;
            this.bundle = bundle;
        }

        @Override
        public String toString() {
            // ArrayAdapter puts each item's toString into the row's text view, so this is what
            // shows the title.
            return title.toString();
        }
    }

    /**
     * The drawer's ArrayAdapter is given this same list, so drawer positions index it directly.
     */
    private final List<FragmentInfo> mFragments = new ArrayList<FragmentInfo>();

    private NavigationDrawerCallbacks mCallbacks;
    private DrawerLayout mDrawerLayout;
    private View mFragmentContainerView;
    private ListView mDrawerListView;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the activity lacks the callbacks, so a missing
        // implementation fails at attach time.
        mCallbacks = (NavigationDrawerCallbacks) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mDrawerListView = new ListView(inflater.getContext());
        // Opaque white, so content behind the open drawer does not show through.
        mDrawerListView.setBackgroundColor(0xFFFFFFFF);
        // Single choice keeps the chosen row checked, which the activated row layout shows.
        mDrawerListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });
        return mDrawerListView;
    }

    public void addFragment(int iconId, int titleId, Class<? extends Fragment> clazz, Bundle bundle) {
        // The title is resolved from its resource now, which needs an attached activity.
        mFragments.add(new FragmentInfo(iconId, getActivity().getText(titleId), clazz, bundle));
    }

    /**
     * Shows the entries added so far and opens the first one.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        // Kept only so isDrawerOpen can ask the drawer about this view.
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;
        // The activity's options menu shows the title for the drawer's state, so it is rebuilt
        // whenever the drawer opens or closes.
        mDrawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                getActivity().invalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                getActivity().invalidateOptionsMenu();
            }
        });
        mDrawerListView.setAdapter(new ArrayAdapter<FragmentInfo>(getActivity(),
                android.R.layout.simple_list_item_activated_1, android.R.id.text1, mFragments) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                // Puts the entry's icon at the left of the text; the zeros leave the other sides
                // empty.
                view.setCompoundDrawablesWithIntrinsicBounds(getItem(position).iconId, 0, 0, 0);
                return view;
            }
        });
        if (!mFragments.isEmpty()) {
            // Opens the first entry at once, so the activity's callback runs before setUp returns.
            selectItem(0);
        }
    }

    public boolean isDrawerOpen() {
        // False until setUp has given the fragment a drawer.
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    private void selectItem(int position) {
        mDrawerListView.setItemChecked(position, true);
        // Guarded so a selection still works when no drawer has been set.
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        }
        if (mCallbacks != null) {
            mCallbacks.onNavigationDrawerItemSelected(position, mFragments.get(position));
        }
        // Runs after the callback, so the rebuilt menu reflects the newly chosen entry.
        getActivity().invalidateOptionsMenu();
    }
}
