/*
 * Adds group header rows to the table list. A second loader reads one row per group, including its
 * item count, and GroupedCursorAdapter interleaves those headers with the item rows from the
 * parent's adapter. The item loader sorts by the item match field and then the title, so each
 * group's items are contiguous. The header offsets computed from the group sizes depend on that
 * order and on the group rows arriving in the same sequence. Loader callbacks are routed by id:
 * GROUP_LOADER_ID goes to the grouping adapter and every other id goes to the parent.
 */
package se.galvilor.commons.android.fragment;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import java.util.Arrays;

import se.galvilor.commons.android.content.db.ContentProviderBase;
import se.galvilor.commons.android.content.db.DataType;
import se.galvilor.commons.android.content.db.DbUtility;
import se.galvilor.commons.android.content.db.Listable;

public class DataTypeGroupedContentItemsListFragment extends DataTypeContentItemsListFragment {
	
	public static final String ARG_FILTER_SELECTION = "selection";
	public static final String ARG_FILTER_SELECTION_ARGS = "selection_args";
	public static final String ARG_GROUPS_TABLE_NAME = "groupTable";
	public static final String ARG_GROUP_NAME_FIELD = "groupName";
    public static final String ARG_ITEM_MATCH_FIELD = "itemMatchField";
    public static final String ARG_GROUP_MATCH_FIELD = "groupMatchField";
    
    protected static final int GROUP_LOADER_ID = 2;
    
    /**
     * @param contentTable The table with the main content
     * @param groupingTable The table with the group definitions
     * @param itemMatchField A field used to join groups and items
     * @param groupMatchField A field used to join groups and items
     */
    public static <T extends DataType & Listable, E extends DataType & Listable> Bundle fillArgs(T contentTable, E groupingTable, String itemMatchField, String groupMatchField) {
        // Starts from the content table's arguments. It then adds the group table, the group
        // table's title field as the header text, and the two join fields.
        Bundle args = fillArgs(contentTable);
        args.putString(ARG_GROUPS_TABLE_NAME, groupingTable.getDatabaseTableName());
        args.putString(ARG_GROUP_NAME_FIELD, groupingTable.getTitleFieldName());
        args.putString(ARG_ITEM_MATCH_FIELD, itemMatchField);
        args.putString(ARG_GROUP_MATCH_FIELD, groupMatchField);
        return args;
    }
    
	private GroupedCursorAdapter mGroupingAdapter;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Wraps the adapter the parent already set as the list adapter, so getListAdapter must
		// hold the item adapter at this point.
		mGroupingAdapter = new GroupedCursorAdapter(getActivity(), getListAdapter(),
				android.R.layout.preference_category, new String[] {getArguments().getString(ARG_GROUP_NAME_FIELD)}, new int[] {android.R.id.title});
		setListAdapter(mGroupingAdapter);
		
		getListView().setFastScrollEnabled(false);
		
		// The groups take the items' selection and its arguments from the fragment's arguments;
		// the order is null.
		initLoader(GROUP_LOADER_ID, getArguments(), this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Loader<Cursor> loader;
		
		if (id == GROUP_LOADER_ID) {
			final Bundle thisArgs = getArguments();
			// Rows come from a URI that combines the group table and the content table on their
			// match fields. A null projection asks for all columns, and swapCursor needs
			// ContentProviderBase.COLUMN_GROUP_SIZE among them.
			loader = new CursorLoader(getActivity(), DbUtility.getGroupedContentUri(getActivity(), 
					thisArgs.getString(ARG_GROUPS_TABLE_NAME), thisArgs.getString(ARG_GROUP_MATCH_FIELD), thisArgs.getString(ARG_CONTENT_TABLE), thisArgs.getString(ARG_ITEM_MATCH_FIELD)), 
					null, args.getString(ARG_FILTER_SELECTION), args.getStringArray(ARG_FILTER_SELECTION_ARGS), args.getString(CURSOR_LOADER_ORDER_BY));			
		} else {
			loader = super.onCreateLoader(id, args);
		}
		
		return loader;
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Group cursors go to the grouping adapter; any other loader is left to the parent.
		if (loader.getId() == GROUP_LOADER_ID) {
			mGroupingAdapter.swapCursor(null);
		} else {
			super.onLoaderReset(loader);
		}
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		if (loader.getId() == GROUP_LOADER_ID) {
			mGroupingAdapter.swapCursor(data);
		} else {
			super.onLoadFinished(loader, data);	
		}		
	}
	
	@Override
	protected Loader<Cursor> initLoader(int id, Bundle args, LoaderManager.LoaderCallbacks<Cursor> callback) {
		Loader<Cursor> loader;

		// The item loader gets its items sorted by group, then by title
		if (id == DEFAULT_LOADER_ID) {
			// The bundle is copied so the caller's arguments get no order key. E.g. match field
			// groupId and title field name give the order "groupId, name".
			Bundle thisArgs = new Bundle(args);
			Bundle myArgs = getArguments();
			thisArgs.putString(CURSOR_LOADER_ORDER_BY, myArgs.getString(ARG_ITEM_MATCH_FIELD) + ", " + myArgs.getString(ARG_PRIMARY_FIELD));  
			loader = super.initLoader(id, thisArgs, callback);
		} else {
			loader = super.initLoader(id, args, callback);
		}
		
		return loader;
	}
		
	/**
	 * Its own cursor holds the group rows and supplies the header views. List positions cover
	 * headers and items together, and each position-based call first maps the position through
	 * determineItemIndex to either a group row index or an index into mItemsAdapter.
	 */
	private final class GroupedCursorAdapter extends SimpleCursorAdapter {
		
		/**
		 * List position of each group's header, in ascending order. E.g. group sizes 2 and 3 give
		 * {0, 3}.
		 */
		private int[] mGroupOffsets;
		private final ListAdapter mItemsAdapter;
		/**
		 * Results of the latest determineItemIndex call, read right after it by the same method.
		 */
		private boolean mItemIsCategory;
		private int mItemIndex;
		/**
		 * Forwards the item adapter's change notices so the list redraws when items change, not
		 * only when groups change.
		 */
		private final DataSetObserver mObserver = new DataSetObserver() {

			@Override
			public void onInvalidated() {
				notifyDataSetInvalidated();
			}	
			
			@Override
			public void onChanged() {
				notifyDataSetChanged();
			}
		};
		
		public GroupedCursorAdapter(Context context, ListAdapter itemAdapter, int categoryLayout, String[] groupFields, int[] groupViews) {
			super(context, categoryLayout, null, groupFields, groupViews, 0);
			mItemsAdapter = itemAdapter;
			mItemsAdapter.registerDataSetObserver(mObserver);
		}

		@Override
		public boolean isEnabled(int position) {
			// Header rows cannot be selected or clicked.
			determineItemIndex(position);
			return !mItemIsCategory;
		}

		@Override
		public Cursor swapCursor(Cursor c) {
			if (c != null) {
				mGroupOffsets = new int[c.getCount()];
				int groupIndex = 0;
				int itemInGroupIndex = 0;
				
				if (c.moveToFirst()) {
					do {
						// Each header takes one position and its group's items follow it. Sizes 2
						// and 3 give offsets 0 and 3 and a running total of 7 positions.
						mGroupOffsets[groupIndex++] = itemInGroupIndex++;
						itemInGroupIndex += c.getInt(c.getColumnIndex(ContentProviderBase.COLUMN_GROUP_SIZE));
					} while (c.moveToNext());
				}
				c.moveToFirst();
			}
			return super.swapCursor(c);
		}

		@Override
		public int getCount() {
			int count;

			// With no items, no headers are shown either, and no items are shown before the groups
			// have loaded.
			if (mItemsAdapter.getCount() > 0 && mGroupOffsets != null) {
				// Items plus one header per group row. This matches the offsets only when the
				// group sizes add up to the item count.
				count = mItemsAdapter.getCount() + super.getCount();
			} else {
				count = 0;
			}

			return count;
		}

		@Override
		public long getItemId(int position) {
			determineItemIndex(position);
			
			long itemId;
			if (mItemIsCategory) {
				itemId = super.getItemId(mItemIndex);
			} else {
				itemId = mItemsAdapter.getItemId(mItemIndex);
			}
			
			return itemId;
		}

		@Override
		public int getViewTypeCount() {
			// Separate view types keep header views and item views from being recycled into each
			// other, matching the 0 and 1 returned by getItemViewType.
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			determineItemIndex(position);
			return mItemIsCategory ? 0 : 1;
		}

		@Override
		public Object getItem(int position) {
			determineItemIndex(position);
			Object obj;
			
			if (mItemIsCategory) {
				obj = super.getItem(mItemIndex);
			} else {
				obj = mItemsAdapter.getItem(mItemIndex);
			}

			return obj;
		}	

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			determineItemIndex(position);
			View view;

			if (mItemIsCategory) {
				view =  super.getView(mItemIndex, convertView, parent);
			} else {
				view = mItemsAdapter.getView(mItemIndex, convertView, parent);
			}

			return view;		
		}

		private void determineItemIndex(int position) {
			// A miss returns -(insertion point) - 1, where the insertion point is the number of
			// headers before the position, so position + groupIndex + 1 subtracts those headers.
			// With offsets {0, 3}, position 4 gives -3 and item index 2, while position 3 is found
			// at index 1 and is the second header.
			final int groupIndex = Arrays.binarySearch(mGroupOffsets, position);
			mItemIsCategory = groupIndex >= 0;

			if (mItemIsCategory) {
				mItemIndex = groupIndex;
			} else {
				mItemIndex = position + groupIndex + 1;
			}
		}
	}
}
