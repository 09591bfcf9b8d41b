/*
 * Lists every exhibitor with title, place and short description, and narrows the list to titles
 * that contain the text typed in a search view. onCreateView binds an unfiltered cursor to a
 * SimpleCursorAdapter. Each search event builds a lowercase LIKE filter, runs a fresh query and
 * swaps the cursor into that adapter. The search view exists only because onCreate sets the
 * options-menu flag.
 */
package se.galvilor.matfestival.ui.fragment;

import android.app.Activity;
import android.app.ListFragment;
import android.app.SearchManager;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.annotation.Nullable;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;

import se.galvilor.commons.android.content.db.DbUtility;
import se.galvilor.matfestival.R;
import se.galvilor.matfestival.db.entry.ExhibitorEntryType;
import se.galvilor.matfestival.util.InconsistentDbException;
import se.galvilor.matfestival.util.TintUtils;

public class ExhibitorsFragment extends ListFragment {

    /**
     * Null until onCreateView runs; swapQuery skips the swap while it is null.
     */
    private SimpleCursorAdapter mAdapter = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        setHasOptionsMenu(true);

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        Context context = getActivity();

        Cursor cursor = query(null);

        // From columns and view ids pair by position: title to R.id.title, place to R.id.place,
        // short description to R.id.description. The adapter also needs an _id column, which
        // PROJECTION lists first.
        mAdapter = new SimpleCursorAdapter(
                context,
                R.layout.list_item_exhibitor,
                cursor,
                new String[] {
                        ExhibitorEntryType.FIELD_TITLE,
                        ExhibitorEntryType.FIELD_PLACE,
                        ExhibitorEntryType.FIELD_SHORT_DESCRIPTION},
                new int[] {
                        R.id.title,
                        R.id.place,
                        R.id.description});

        setListAdapter(mAdapter);

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Projection plus each column's index in the returned cursor; the indices must follow
     * PROJECTION's order, e.g. TITLE is 2 because title is the third entry.
     */
    public interface ExhibitorsQuery {

        String[] PROJECTION = {
                BaseColumns._ID,
                ExhibitorEntryType.FIELD_DESCRIPTION,
                ExhibitorEntryType.FIELD_TITLE,
                ExhibitorEntryType.FIELD_PLACE,
                ExhibitorEntryType.FIELD_SHORT_DESCRIPTION
        };

        int ID = 0;
        int DESCRIPTION = 1;
        int TITLE = 2;
        int PLACE = 3;
        int SHORT_DESCRIPTION = 4;
    }

    /**
     * Queries the exhibitors table URI from DbUtility with the fixed projection, no arguments and
     * no sort order; a null cursor becomes InconsistentDbException.
     */
    public Cursor query(@Nullable final String selection) {
        Context context = getActivity();

        Cursor cursor = context.getContentResolver().query(
                DbUtility.getTableContentUri(context, ExhibitorEntryType.DB_TABLE),
                ExhibitorsQuery.PROJECTION,
                selection,
                null,
                null);

        if (cursor == null) {
            throw new InconsistentDbException();
        }

        return cursor;
    }

    public void swapQuery(@Nullable final String selection) {
        Cursor cursor = query(selection);

        if (mAdapter != null) {
            // The previous cursor is closed with the change.
            mAdapter.changeCursor(cursor);
        }
    }

    public void swapForLikeQuery(String query) {
        String selection = buildLikeQuery(ExhibitorEntryType.FIELD_TITLE, query);
        swapQuery(selection);
    }

    /**
     * Example: field title and query Bob's give "lower(title) like lower('%Bob''s%')", which
     * matches titles containing the text in any case; an empty query gives '%%', which matches any
     * non-null title.
     */
    private static String buildLikeQuery(String field, String query) {
        // escape single quotes so the search text stays inside the SQL literal
        String escaped = query == null ? null : query.replace("'", "''");
        return wrapSearchQuery(field) + " like " + wrapSearchQuery("'%" + escaped + "%'");
    }

    /**
     * Applied to both the column and the pattern so the comparison ignores case.
     */
    private static String wrapSearchQuery(String value) {
        return "lower(" + value + ")";
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        Activity activity = getActivity();

        inflater.inflate(R.menu.fragment_exhibitors_menu, menu);

        TintUtils.applyTint(activity, menu);

        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));

        SearchManager searchManager = (SearchManager) activity.getSystemService(Context.SEARCH_SERVICE);

        // Connects the view to the searchable configuration declared for the hosting activity.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(activity.getComponentName()));

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                swapForLikeQuery(query);
                // Returning false keeps the SearchView's own submit handling after the list is
                // filtered.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Runs on every keystroke, so clearing the field brings the list back through the
                // '%%' pattern.
                swapForLikeQuery(newText);
                return false;
            }

        });
    }

    public static ExhibitorsFragment newInstance() {
        return new ExhibitorsFragment();
    }

}
