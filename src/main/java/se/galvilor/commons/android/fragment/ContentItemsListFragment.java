/*
 * Base list fragment that fills a list from a content URI through loader DEFAULT_LOADER_ID and a
 * SimpleCursorAdapter made by the subclass. onActivityCreated builds the adapter, registers the
 * fragment as its filter query provider and starts the loader with a selection taken from the
 * fragment arguments. runQuery turns typed filter text into a selection through
 * getFilterConstraint and restarts the loader with it. Loaded cursors are swapped into the adapter
 * in onLoadFinished and cleared in onLoaderReset. Subclasses supply the adapter, URI, projection
 * and the filter-to-selection mapping.
 */
package se.galvilor.commons.android.fragment;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.FilterQueryProvider;

import se.galvilor.commons.android.GalvilorApplication;
import se.galvilor.commons.android.content.ContentStorage;

public abstract class ContentItemsListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>, FilterQueryProvider {

	public static final String ARG_SHOW_FILTER = "show_filter";
	public static final String ARG_FILTER_SELECTION = "selection";
	public static final String ARG_FILTER_SELECTION_ARGS = "selection_args";


	protected static final int DEFAULT_LOADER_ID = 1;

	/**
	 * These keys belong to the loader args bundle. They are separate from the fragment argument
	 * keys above, even though two share the same values.
	 */
	protected static final String CURSOR_LOADER_SELECTION = "selection";
	protected static final String CURSOR_LOADER_SELECTION_ARGS = "selection_args";
	protected static final String CURSOR_LOADER_ORDER_BY = "order";


	private static final int MENU_ITEM_FILTER = Menu.FIRST;

	private boolean mShowFilter;
	private SimpleCursorAdapter mAdapter;

	private MenuItem mFilterMenuItem;

	@Override
	public Cursor runQuery(CharSequence constraint) {
		Cursor cursor;

		// Both branches return the adapter's current cursor. The restart is asynchronous, so
		// filtered rows arrive later through onLoadFinished.
		String filter = getFilterConstraint(constraint);

		if(TextUtils.isEmpty(filter)) {
			cursor = mAdapter.getCursor();
		} else {
			Bundle args = new Bundle();
			// The filter bundle carries no selection args or order, so the selection must be
			// complete without placeholders, and sort order falls back to the provider default.
			args.putString(CURSOR_LOADER_SELECTION, filter);

			getLoaderManager().restartLoader(DEFAULT_LOADER_ID, args, this);

			cursor = mAdapter.getCursor();
		}

		return cursor;
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		if (loader.getId() == DEFAULT_LOADER_ID) {
			mAdapter.swapCursor(null);
		}
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		if (loader.getId() == DEFAULT_LOADER_ID) {
			mAdapter.swapCursor(data);

			if (isResumed()) {
				setListShown(true);
			} else {
				setListShownNoAnimation(true);
			}
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// args must not be null here. Bundle.EMPTY yields null selection, args and order, which
		// loads every row in default order. Any other id gets no loader.
		return (id == DEFAULT_LOADER_ID)
				? new CursorLoader(
				getActivity(),
				getContentUri(),
				getContentProjection(),
				args.getString(CURSOR_LOADER_SELECTION),
				args.getStringArray(CURSOR_LOADER_SELECTION_ARGS),
				args.getString(CURSOR_LOADER_ORDER_BY))
				: null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle arguments = getArguments();
		// The filter menu stays off unless the argument is explicitly true.
		mShowFilter = arguments != null && arguments.getBoolean(ARG_SHOW_FILTER, false);

		if (mShowFilter) {
			setHasOptionsMenu(true);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setHasOptionsMenu(true);

		// No list shown until we get data.
		setListShown(false);

		getListView().setFastScrollEnabled(true);

		mAdapter = createCursorAdapter();
		mAdapter.setFilterQueryProvider(this);
		setListAdapter(mAdapter);

		Bundle fragmentArguments = getArguments();
		Bundle args;

		if (fragmentArguments != null) {
			args = new Bundle();
			args.putString(CURSOR_LOADER_SELECTION, fragmentArguments.getString(ARG_FILTER_SELECTION));
			args.putStringArray(CURSOR_LOADER_SELECTION_ARGS, fragmentArguments.getStringArray(ARG_FILTER_SELECTION_ARGS));
		} else {
			// Without fragment arguments the loader runs unfiltered.
			args = Bundle.EMPTY;
		}

		// initLoader reuses an existing loader with this id, for example after a configuration
		// change, and then ignores the new args.
		initLoader(DEFAULT_LOADER_ID, args, this);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if (mShowFilter) {
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;

		switch (item.getItemId()) {
		case MENU_ITEM_FILTER:
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}

	/**
	 * Subclasses can override this to change how loaders start, and the default loader is started
	 * through it.
	 */
	protected Loader<Cursor> initLoader(int loaderIndex, Bundle args, LoaderManager.LoaderCallbacks<Cursor> callbacks) {
		return getLoaderManager().initLoader(loaderIndex, args, callbacks);
	}

	protected ContentStorage getContentStorage() {
		return GalvilorApplication.safeUpcast(getActivity().getApplication()).getContentStorage();
	}

	protected abstract SimpleCursorAdapter createCursorAdapter();

	/**
	 * Returns the selection for the typed text. A null or empty result keeps the current cursor
	 * unfiltered.
	 */
	protected abstract String getFilterConstraint(CharSequence constraint);

	protected abstract Uri getContentUri();

	protected abstract String[] getContentProjection();

}
