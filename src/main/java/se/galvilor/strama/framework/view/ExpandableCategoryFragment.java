/*
 * Shows the entries of one type in an expandable list, with one group per category, and opens a
 * tapped entry in WebActivity. onActivityCreated starts an asynchronous grouped query for the
 * categories. When the adapter asks for a group's children, getChildrenCursor starts a second
 * query whose cookie is the group position, and QueryHandler routes each result by token into the
 * adapter. mViewBinder tags each child's title view with its title and URL, which onChildClick
 * reads back.
 */
package se.galvilor.strama.framework.view;

import android.content.AsyncQueryHandler;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.SimpleCursorTreeAdapter;
import android.widget.TextView;

import se.galvilor.commons.android.content.db.DbUtility;
import se.galvilor.strama.framework.R;
import se.galvilor.strama.framework.StramaApplication;
import se.galvilor.strama.framework.custom.ExpandableListFragment;
import se.galvilor.strama.framework.db.StramaContentProvider;
import se.galvilor.strama.framework.db.StramaEntryDataType;

public class ExpandableCategoryFragment extends ExpandableListFragment implements ExpandableListView.OnChildClickListener {

	/**
	 * Argument key for the entry type name; onActivityCreated throws IllegalArgumentException when
	 * it is missing or empty, and getChildrenCursor reads it again for every child query.
	 */
	public static final String ARG_ENTRY_TYPE = "TYPE";

	/**
	 * Tokens that tell QueryHandler which kind of query a result belongs to; the two values only
	 * need to differ.
	 */
	private static final int GROUP_LOADER_ID = 100;
    private static final int CHILD_LOADER_ID = 50;
    /**
     * Key under which getChildrenCursor puts the current group's category into the fragment
     * arguments before reading it back as a selection argument.
     */
    private static final String CATEGORY = "CATEGORY";

    private SimpleCursorTreeAdapter mTreeAdapter;
    private QueryHandler mQueryHandler;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The retained instance survives configuration changes and keeps its adapter and query
        // handler.
        setRetainInstance(true);
        // Stays hidden until the first result arrives in onQueryComplete.
        setListShown(false);

        String[] groupFrom = new String[] {StramaEntryDataType.FIELD_CATEGORY};
        int[] groupTo = new int[] {android.R.id.text1};

        Bundle arguments = getArguments();
		String entityType = arguments.getString(ExpandableCategoryFragment.ARG_ENTRY_TYPE);
		if (TextUtils.isEmpty(entityType)) {
            throw new IllegalArgumentException(ExpandableCategoryFragment.ARG_ENTRY_TYPE + " should be specified");
        }

        // Starts without a cursor; the group cursor is set when the group query completes.
        mTreeAdapter = new ExpandableCursorAdapter(getActivity(), null, R.layout.expandable_list_item_group,
                groupFrom, groupTo, R.layout.expandable_list_item, new String[] {StramaEntryDataType.FIELD_TITLE, StramaEntryDataType.FIELD_HTML}, new int[] {android.R.id.text1});
        mTreeAdapter.setViewBinder(mViewBinder);
        setListAdapter(mTreeAdapter);

        // Prepare the query handler
        mQueryHandler = new QueryHandler(getActivity());

        // Asks the provider for category rows grouped by category, so each category of this entry
        // type appears once; _id is projected because the tree adapter takes group ids from it.
        mQueryHandler.startQuery(GROUP_LOADER_ID, null,
                StramaContentProvider.getGroupedContentUri(getActivity(), StramaEntryDataType.DB_TABLE, StramaEntryDataType.FIELD_CATEGORY),
                new String[] {"_id", StramaEntryDataType.FIELD_CATEGORY},
                StramaEntryDataType.FIELD_ENTITY_TYPE + "=?",
                new String[] {entityType},
                "_id");

        ExpandableListView listView = getExpandableListView();
        listView.setOnChildClickListener(this);

        if (!isResumed()) {
            setListShownNoAnimation(false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the current group cursor. Setting the adapter to null afterwards makes
        // QueryHandler close any result that arrives late.
        mTreeAdapter.changeCursor(null);
        mTreeAdapter = null;
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {
        // The Tag was attached by mViewBinder when the child's title column was bound.
        Tag tag = (Tag) view.getTag();
        startWebActivity(tag.url, tag.title);
		return true;
    }

    private void startWebActivity(String url, String title) {
        StramaApplication app = (StramaApplication) getActivity().getApplication();
        Intent intent = new Intent(getActivity(), WebActivity.class);
        intent.putExtra(WebActivity.ARG_TITLE, title);
        intent.putExtra(WebFragment.ARG_URL, url);
        intent.putExtra(WebFragment.ARG_FEEDBACK_EMAIL, app.getFeedbackEmail());
        startActivity(intent);
    }


    /**
     * Binds every column as text and returns true so the adapter's default binding is skipped; on
     * the title column it also stores the title and URL on the view for onChildClick.
     */
    SimpleCursorTreeAdapter.ViewBinder mViewBinder = new SimpleCursorTreeAdapter.ViewBinder() {


        /**
         * Binds the Cursor column defined by the specified index to the specified view.
         * <p/>
         * <p>If binding operation was successful, this method must return true.
         * If the binding operation failed, returns false.
         *
         * @param view        The view to bind the data to
         * @param cursor      The cursor to get the data from
         * @param columnIndex The column at which the data can be found in the cursor
         * @return true if the data was bound to the view, false otherwise
         */
        @Override
        public boolean setViewValue(View view, Cursor cursor, int columnIndex) {

            final TextView textView = (TextView) view;
            textView.setText(cursor.getString(columnIndex));
            if (StramaEntryDataType.FIELD_TITLE.equals(cursor.getColumnName(columnIndex))) {
                String title = cursor.getString(columnIndex);
                // The html column is available here because the child query projects it.
                String url = cursor.getString(cursor.getColumnIndex(StramaEntryDataType.FIELD_HTML));
                textView.setTag(new Tag(title, url));
            }
            //Binding was handled return true
            return true;
        }
    };

    private static class Tag {
        private Tag(String title, String url) {
            this.title = title;
            this.url = url;
        }

        public String title;
        public String url;
    }

    public class ExpandableCursorAdapter extends SimpleCursorTreeAdapter {

        public ExpandableCursorAdapter(Context context, Cursor cursor, int groupLayout, String[] groupFrom,
                int[] groupTo, int childLayout, String[] childFrom, int[] childTo) {
            super(context, cursor, groupLayout, groupFrom, groupTo, childLayout, childFrom, childTo);
        }

        @Override
        protected Cursor getChildrenCursor(Cursor groupCursor) {
            // The category is read from the group row that the adapter is about to expand.
            String category = groupCursor.getString(groupCursor.getColumnIndex(StramaEntryDataType.FIELD_CATEGORY));
            Bundle args = getArguments();
            args.putString(CATEGORY, category);
            // The group position is passed as the cookie so that onQueryComplete can hand the
            // result to the right group.
            mQueryHandler.startQuery(CHILD_LOADER_ID,
                    groupCursor.getPosition(),
                    DbUtility.getTableContentUri(getActivity(), StramaEntryDataType.DB_TABLE),
                    new String[] {"_id", StramaEntryDataType.FIELD_TITLE, StramaEntryDataType.FIELD_HTML},
                    StramaEntryDataType.FIELD_ENTITY_TYPE + "=? AND " + StramaEntryDataType.FIELD_CATEGORY + "=?",
                    new String[] {args.getString(ARG_ENTRY_TYPE), args.getString(CATEGORY)},
                    "_id");
            // Children arrive later through setChildrenCursor, so nothing is returned now.
            return null;
        }
    }

    private final class QueryHandler extends AsyncQueryHandler {
        public QueryHandler(Context context) {
            super(context.getContentResolver());
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            switch (token) {
                case GROUP_LOADER_ID:
                    // mTreeAdapter is null after onDestroy, so late results are closed unused.
                    if (mTreeAdapter != null) {
                        mTreeAdapter.setGroupCursor(cursor);
                    } else {
                        cursor.close();
                    }
                    break;

                case CHILD_LOADER_ID:
                    if (mTreeAdapter != null) {
                        // The cookie is the boxed group position passed in getChildrenCursor.
                        int groupPosition = (Integer) cookie;
                        mTreeAdapter.setChildrenCursor(groupPosition, cursor);
                    } else {
                        cursor.close();
                    }
                    break;
            }
            // Runs for every result, including one that was closed because the fragment is
            // destroyed.
            setListShown(true);
        }
    }
 }
