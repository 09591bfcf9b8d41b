/*
 * Shows the rows of one database table as a filterable list, taking the columns to show from the
 * fragment's arguments, which fillArgs builds from a table description. createCursorAdapter reads
 * those arguments and picks one of four row layouts. It also stores the projection and icon column
 * index that getContentProjection and IconBinder use later, so it has to run before either is
 * needed. Icons are loaded from content storage the first time a row is bound and are cached by
 * row id. Tapping a row opens ContentItemWebViewFragment for that row unless the no-details flag
 * is set.
 */
package se.galvilor.commons.android.fragment;

import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;

import se.galvilor.commons.android.R;
import se.galvilor.commons.android.content.db.DataType;
import se.galvilor.commons.android.content.db.DbUtility;
import se.galvilor.commons.android.content.db.HasIcon;
import se.galvilor.commons.android.content.db.Listable;
import se.galvilor.commons.android.content.db.URLAccessible;
import se.galvilor.commons.android.ui.FragmentWrapperActivity;
import se.galvilor.commons.android.ui.IndexedCursorAdapter;

public class DataTypeContentItemsListFragment extends ContentItemsListFragment {
	
	public static final String ARG_PRIMARY_FIELD = "DataTypeContentItemsListFragment_primary";
	public static final String ARG_SECONDARY_FIELD = "DataTypeContentItemsListFragment_secondary";
	public static final String ARG_ICON_FIELD = "DataTypeContentItemsListFragment_icon_field";
	public static final String ARG_CONTENT_TABLE = "DataTypeContentItemsListFragment_table";
	public static final String ARG_NO_DEAILS_VIEW = "DataTypeContentItemsListFragment_no_details";
	
	/**
	 * Binds only the icon column. It returns true after setting the drawable so the adapter skips
	 * its default binding, and returns false for every other column so titles and descriptions are
	 * bound as text.
	 */
	private final class IconBinder implements SimpleCursorAdapter.ViewBinder {
		
		@Override
		public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
			if (mIconFieldIndex == columnIndex) {
				if (mIcons == null) {
					mIcons = new SparseArray<Drawable>();  
				}
				// Column 0 is BaseColumns._ID in every projection built in createCursorAdapter, so
				// the icon cache is keyed by row id.
				final int id = cursor.getInt(0);
				if (mIcons.get(id) == null) {
					String fileUri = cursor.getString(columnIndex);
					final String fileUri2x = String.valueOf(fileUri).replace(".png", "@2x.png");
					Drawable icon;
					try {
						if (fileUri == null) {
							// A row without an icon file shows no icon.
							icon = null;
						} else if (getContentStorage().exists(fileUri2x)) {
							icon = Drawable.createFromPath(getContentStorage().getAbsoluteLocalPath(fileUri2x).toString());	
						} else {
							icon = Drawable.createFromPath(getContentStorage().getAbsoluteLocalPath(fileUri).toString());	
						}
					} catch(IOException e) {
						// Just return a black square if no icon is available for display
						icon = new ColorDrawable(Color.BLACK);
					}
					mIcons.put(id, icon);
				}
				// The two-line icon layout maps the icon to android.R.id.icon. The one-line layout
				// maps both title and icon to text1, so the icon is drawn to the left of the title
				// text with 15 pixels of padding between them.
				if (view instanceof ImageView) {
					((ImageView)view).setImageDrawable(mIcons.get(id));
				} else {
					TextView textView = (TextView) view;
					textView.setCompoundDrawablesWithIntrinsicBounds(mIcons.get(id), null, null, null);
					textView.setCompoundDrawablePadding(15);
				}
				return true;
			}
			
			return false;
		}		
	}
	
	/**
	 * Optional keys are written only when the table supports them. createCursorAdapter checks for
	 * them with containsKey to choose the layout, so it is an absent key, not a null value, that
	 * drops a column. ARG_NO_DEAILS_VIEW is not set here, and the caller must add it.
	 */
	public static <T extends DataType & Listable> Bundle fillArgs(T table) {
	    Bundle args = new Bundle();
	    args.putString(ARG_CONTENT_TABLE, table.getDatabaseTableName());
        args.putString(ARG_PRIMARY_FIELD, table.getTitleFieldName());
        if (table.hasDescriptionField()) {
            args.putString(ARG_SECONDARY_FIELD, table.getDescritpionFieldName());    
        }
        if (table instanceof HasIcon) {
	        args.putString(ARG_ICON_FIELD, ((HasIcon)table).getIconField());
	    }
        if (table instanceof URLAccessible) {
            args.putString(ContentItemWebViewFragment.ARG_URL_FIELD, ((URLAccessible)table).getUrlFieldName());    
        }
        return args;
    }
	
	private SparseArray<Drawable> mIcons;
	/**
	 * Position of the icon column in mProjection, which is also its column index in the loaded
	 * cursor. It is -1 when no icon column is shown.
	 */
	private int mIconFieldIndex;
	private String mTitleField;
	private String[] mProjection;
	private boolean mNoDetailsView;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults to false, so rows open a details view unless the caller asks otherwise.
        mNoDetailsView = getArguments().getBoolean(ARG_NO_DEAILS_VIEW, false);
    }

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		if (!mNoDetailsView) {
		    final Bundle args = getArguments();
		    // Passes on the clicked row's id, the table and the URL field name. The URL field is
		    // null when the table is not URLAccessible.
		    Bundle contentArgs = ContentItemWebViewFragment.fillArgs(args.getString(ARG_CONTENT_TABLE), args.getString(ContentItemWebViewFragment.ARG_URL_FIELD), id);
		    FragmentWrapperActivity.startForFragment(getActivity(), ContentItemWebViewFragment.class, contentArgs);
		}
	}

	@Override
	protected SimpleCursorAdapter createCursorAdapter() {
		final Bundle args = getArguments();
		final String secondaryField = args.getString(ARG_SECONDARY_FIELD);
		final String iconField = args.getString(ARG_ICON_FIELD);
		final boolean hasSecondary = args.containsKey(ARG_SECONDARY_FIELD);
		final boolean hasIcon = args.containsKey(ARG_ICON_FIELD);
		mTitleField = args.getString(ARG_PRIMARY_FIELD);
		IndexedCursorAdapter adapter = null;
		// Each branch builds a projection with _id first, followed by the shown columns in the
		// same order as the adapter's from-columns.
		if (hasIcon) {
			if (hasSecondary) {
				mProjection = new String[] { BaseColumns._ID, mTitleField, secondaryField, iconField };
				// E.g. {_id, title, description, icon} puts the icon at index 3; without a
				// description it sits at index 2.
				mIconFieldIndex = 3;
				adapter = new IndexedCursorAdapter(getActivity(), R.layout.list_item_with_icon_2, null, new String[] { mTitleField, secondaryField, iconField }, new int[] { android.R.id.text1, android.R.id.text2, android.R.id.icon }, 1);
			} else {
				mProjection = new String[] { BaseColumns._ID, mTitleField, iconField };
				mIconFieldIndex = 2;
				// Title and icon both target text1. The adapter binds the title as text first, and
				// then IconBinder adds the icon as a drawable on that same view.
				adapter = new IndexedCursorAdapter(getActivity(), android.R.layout.simple_list_item_1, null, new String[] { mTitleField, iconField }, new int[] { android.R.id.text1, android.R.id.text1 }, 1);
			}

			adapter.setViewBinder(new IconBinder());
		} else {
			mIconFieldIndex = -1;
			if (hasSecondary) {
				mProjection = new String[] { BaseColumns._ID, mTitleField, secondaryField };
				adapter = new IndexedCursorAdapter(getActivity(), android.R.layout.simple_list_item_2, null, new String[] { mTitleField, secondaryField }, new int[] { android.R.id.text1, android.R.id.text2 }, 1);
			} else {
				mProjection = new String[] { BaseColumns._ID, mTitleField };
				adapter = new IndexedCursorAdapter(getActivity(), android.R.layout.simple_list_item_1, null, new String[] { mTitleField }, new int[] { android.R.id.text1 }, 1);
			}			
		}
		
		return adapter;
	}

	@Override
	protected Uri getContentUri() {
	    final Bundle args = getArguments();
		return DbUtility.getTableContentUri(getActivity(), args.getString(ARG_CONTENT_TABLE));
	}

	@Override
	protected String[] getContentProjection() {
		// Null until createCursorAdapter has run.
		return mProjection;
	}

	/**
	 * Builds a prefix match on the title column. E.g. with title field name and the text O'Br, the
	 * clause is name LIKE 'O''Br%'.
	 */
	@Override
	protected String getFilterConstraint(CharSequence constraint) {
		// Quotes are doubled so the filter text stays inside the SQL string literal. A cleared
		// filter (null) matches every title.
		return mTitleField + " LIKE '" + (constraint == null ? "" : constraint.toString()).replace("'", "''") + "%'";
	}
	
	
}
