/*
 * Lists entries of every type under sticky category headers and lets the user search them. Two
 * CursorLoaders share this fragment's callbacks. LOADER_ALL loads all rows sorted by category and
 * title. LOADER_SEARCH is restarted on each change or submit of the search text and loads rows
 * whose title or stripped HTML contains that text. Each finished cursor replaces the adapter's
 * cursor, and a tapped row opens in WebActivity using the title and URL from the row's view
 * holder.
 */
package se.galvilor.strama.framework.view;

import android.app.Fragment;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.components.StickyListHeaders.StickyListHeadersListView;

import se.galvilor.commons.android.content.db.DbUtility;
import se.galvilor.strama.framework.R;
import se.galvilor.strama.framework.StramaApplication;
import se.galvilor.strama.framework.adapter.StickyAdapter;
import se.galvilor.strama.framework.db.StramaEntryDataType;

public class StickyListFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> , AdapterView.OnItemClickListener {

	/**
	 * Loader ids; onCreateLoader treats any id other than LOADER_ALL as a search.
	 */
	private static final int LOADER_ALL = 1;
	private static final int LOADER_SEARCH = 2;
	/**
	 * Bundle key that carries the search text to onCreateLoader.
	 */
	private static final String SEARCH = "SEARCH";

	private StickyListHeadersListView mStickyList;
	private StickyAdapter mCursorAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.sticky_list, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);

		// Looked up through the activity, so the layout from onCreateView must already be
		// attached, as it is once the activity is created.
		mStickyList = (StickyListHeadersListView) getActivity().findViewById(R.id.list);
		mStickyList.setEmptyView(getActivity().findViewById(android.R.id.empty));
		
		// Set stickyadapter
		mCursorAdapter = new StickyAdapter(getActivity(), null, false);
		mStickyList.setAdapter(mCursorAdapter);
		mStickyList.setFastScrollEnabled(true);
		mStickyList.setTextFilterEnabled(true);

		// restartLoader drops any existing loader with this id, so the full list reloads each time
		// the activity is created; the arguments are not read for this id.
		getLoaderManager().restartLoader(LOADER_ALL, Bundle.EMPTY, this);
		mStickyList.setOnItemClickListener(this);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the options menu from XML
        MenuInflater menuInflater = getActivity().getMenuInflater();
        // Inflated with the activity's menu inflater instead of the one passed in.
        menuInflater.inflate(R.menu.search, menu);

        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setQueryHint(getString(R.string.action_search));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                Bundle args = new Bundle();
                args.putString(SEARCH, query);
                // Restarting replaces the previous search loader, so only the latest text is
                // queried.
                getLoaderManager().restartLoader(LOADER_SEARCH, args, StickyListFragment.this);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                Bundle args = new Bundle();
                args.putString(SEARCH, newText);
                getLoaderManager().restartLoader(LOADER_SEARCH, args, StickyListFragment.this);
                return true;
            }
        });
		super.onCreateOptionsMenu(menu, inflater);
	}
	

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// There is no selection, so rows of all entry types are listed.
		if (id == LOADER_ALL) {
			CursorLoader cursorLoader = new CursorLoader(
				getActivity().getBaseContext(),
				DbUtility.getTableContentUri(getActivity(), StramaEntryDataType.DB_TABLE),
				new String[] {"_id", StramaEntryDataType.FIELD_CATEGORY, StramaEntryDataType.FIELD_TITLE, StramaEntryDataType.FIELD_HTML},
				null,
				null,
				StramaEntryDataType.FIELD_CATEGORY + ", " + StramaEntryDataType.FIELD_TITLE);
			return cursorLoader;
		} else {
            String query = args.getString(SEARCH);
            // The adapter receives the search text before the loader runs.
            mCursorAdapter.setSearchQuery(query);

            // For "abc" the pattern is "%abc%", which matches titles or stripped HTML containing
            // abc anywhere; SQLite's LIKE ignores case for ASCII letters.
            String pattern = "%" + query + "%";
            CursorLoader cursorLoader = new CursorLoader(
                    getActivity().getBaseContext(),
                    DbUtility.getTableContentUri(getActivity(), StramaEntryDataType.DB_TABLE),
                    new String[]{"_id", StramaEntryDataType.FIELD_CATEGORY, StramaEntryDataType.FIELD_TITLE, StramaEntryDataType.FIELD_HTML, StramaEntryDataType.FIELD_HTML_CONTENT},
                    StramaEntryDataType.FIELD_TITLE + " like ? OR " +
                            StramaEntryDataType.FIELD_HTML_CONTENT + " like ?",
                    new String[]{pattern, pattern},
                    StramaEntryDataType.FIELD_CATEGORY + ", " + StramaEntryDataType.FIELD_TITLE);
            return cursorLoader;
        }
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// Shows whichever loader's cursor finished most recently.
		mCursorAdapter.changeCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// The loader is about to close its cursor, so the adapter must let go of it.
		mCursorAdapter.changeCursor(null);
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The ViewHolder is the tag the adapter puts on each row view; the title is taken from its
        // displayed text.
        StickyAdapter.ViewHolder vh = (StickyAdapter.ViewHolder) view.getTag();
        startWebActivity(vh.htmlUrl, vh.title.getText().toString());
	}

    private void startWebActivity(String url, String title) {
        StramaApplication app = (StramaApplication) getActivity().getApplication();
        Intent intent = new Intent(getActivity(), WebActivity.class);
        intent.putExtra(WebActivity.ARG_TITLE, title);
        intent.putExtra(WebFragment.ARG_URL, url);
        intent.putExtra(WebFragment.ARG_FEEDBACK_EMAIL, app.getFeedbackEmail());
        startActivity(intent);
    }

}
