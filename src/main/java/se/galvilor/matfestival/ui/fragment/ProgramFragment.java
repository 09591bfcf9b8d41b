/*
 * Lists program items in a sticky-header list, filters them by title from a search view, and opens
 * an item's page in WebActivity on click. Rows come from MatContentProvider's joined program-day
 * URI, so each row carries day and item fields in the provider's fixed order. The adapter is
 * created in onViewCreated and emptied in onDestroyView, and each search replaces its cursor.
 */
package se.galvilor.matfestival.ui.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.components.StickyListHeaders.StickyListHeadersListView;

import se.galvilor.matfestival.R;
import se.galvilor.matfestival.db.MatContentProvider;
import se.galvilor.matfestival.db.entry.ProgramEntryType;
import se.galvilor.matfestival.ui.adapter.ProgramAdapter;
import se.galvilor.matfestival.util.InconsistentDbException;
import se.galvilor.matfestival.util.TintUtils;
import se.galvilor.strama.framework.view.WebActivity;
import se.galvilor.strama.framework.view.WebFragment;

public class ProgramFragment
        extends Fragment
        implements AdapterView.OnItemClickListener {

    /**
     * Created in onViewCreated and given a null cursor in onDestroyView; swapQuery and onItemClick
     * check it for null before use.
     */
    private ProgramAdapter mAdapter = null;

    private StickyListHeadersListView mList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Without this flag onCreateOptionsMenu is never called and the search view is never
        // wired.
        setHasOptionsMenu(true);

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_program, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Context context = getActivity();

        mList = (StickyListHeadersListView) view.findViewById(R.id.program);
        mList.setOnItemClickListener(this);

        // A null selection returns every joined day and program row.
        Cursor cursor = query(null);

        mAdapter = new ProgramAdapter(context, cursor, false);

        mList.setAdapter(mAdapter);
    }

    @Override
    public void onDestroyView() {
        // The list goes with the view, so its cursor is closed; onViewCreated queries anew.
        mAdapter.changeCursor(null);
        super.onDestroyView();
    }

    public Cursor query(@Nullable final String selection) {
        Context context = getActivity();

        // The provider ignores this null sortOrder and orders rows by day id, then program id; the
        // selection is ANDed after its join condition.
        Cursor cursor = context.getContentResolver().query(
                MatContentProvider.getProgramDayProgramContentUri(context),
                ProgramAdapter.ProgramQuery.PROJECTION,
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
        // Only the program title is filtered; the unqualified title column resolves to programs
        // because program_days declares no title field.
        String selection = buildLikeQuery(ProgramEntryType.FIELD_TITLE, query);
        swapQuery(selection);
    }

    /**
     * Example: "Jazz" gives "lower(title) like lower('%Jazz%')", which the provider appends to its
     * join condition with AND.
     */
    private static String buildLikeQuery(String field, String query) {
        // escape single quotes so the search text stays inside the SQL literal
        String escaped = query == null ? null : query.replace("'", "''");
        return wrapSearchQuery(field) + " like " + wrapSearchQuery("'%" + escaped + "%'");
    }

    private static String wrapSearchQuery(String value) {
        return "lower(" + value + ")";
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (mAdapter != null) {
            Context context = getActivity();

            // The description column holds the item's page.
            String htmlUrl = ((Cursor) mAdapter.getItem(position)).getString(ProgramAdapter.ProgramQuery.DESCRIPTION);

            Intent intent = new Intent(context, WebActivity.class);
            // Every item opens under the same activity_program string as its title, not the item's
            // own title.
            intent.putExtra(WebActivity.ARG_TITLE,
                    context.getString(R.string.activity_program));
            intent.putExtra(WebFragment.ARG_URL, htmlUrl);
            startActivity(intent);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Activity activity = getActivity();

        inflater.inflate(R.menu.fragment_program_menu, menu);

        TintUtils.applyTint(activity, menu);

        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));

        SearchManager searchManager = (SearchManager) activity.getSystemService(Context.SEARCH_SERVICE);

        searchView.setSearchableInfo(searchManager.getSearchableInfo(activity.getComponentName()));

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                swapForLikeQuery(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Filters on every keystroke; returning false keeps the SearchView's default
                // handling.
                swapForLikeQuery(newText);
                return false;
            }

        });
    }

    public static ProgramFragment newInstance() {
        return new ProgramFragment();
    }

}
