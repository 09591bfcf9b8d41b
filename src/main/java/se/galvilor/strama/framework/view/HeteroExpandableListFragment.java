/*
 * Shows the entries of one type in an expandable list that is built in memory rather than read
 * from a live cursor. onViewCreated starts one asynchronous query for all rows of the type, sorted
 * by category. QueryHandler folds consecutive rows that share a non-blank category into a
 * GroupItem of ChildItems and adds rows without a category as top-level ChildItems. It then sorts
 * the list and hands it to the adapter. Tapping a child, a top-level entry or a group that cannot
 * expand opens the entry in WebActivity.
 */
package se.galvilor.strama.framework.view;

import android.app.Fragment;
import android.content.AsyncQueryHandler;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import java.util.ArrayList;
import java.util.Collections;

import se.galvilor.commons.android.content.db.DbUtility;
import se.galvilor.strama.framework.R;
import se.galvilor.strama.framework.StramaApplication;
import se.galvilor.strama.framework.adapter.HeteroExpandableListAdapter;
import se.galvilor.strama.framework.db.StramaEntryDataType;
import se.galvilor.strama.framework.util.StringUtil;

public class HeteroExpandableListFragment extends Fragment {

    /**
     * Argument key for the entry type name, which becomes the query's selection argument.
     */
    public static final String ARG_ENTRY_TYPE = "TYPE";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.expandable_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final HeteroExpandableListAdapter adapter = new HeteroExpandableListAdapter(getActivity());

        // There is only one query, so token 0 and a null cookie are enough.
        QueryHandler handler = new QueryHandler(getActivity(), adapter);
        // Sorting by category first puts the rows of one category next to each other. The grouping
        // in onQueryComplete depends on this, because it only extends the last group while the
        // category repeats.
        handler.startQuery(0, null,
                DbUtility.getTableContentUri(getActivity(), StramaEntryDataType.DB_TABLE),
                new String[] {"_id", StramaEntryDataType.FIELD_CATEGORY,
                        StramaEntryDataType.FIELD_TITLE,
                        StramaEntryDataType.FIELD_HTML},
                StramaEntryDataType.FIELD_ENTITY_TYPE + "=?",
                new String[] {getArguments().getString(HeteroExpandableListFragment.ARG_ENTRY_TYPE)},
                StramaEntryDataType.FIELD_CATEGORY + "," +
                "_id");

        final ExpandableListView listView = (ExpandableListView) view.findViewById(android.R.id.list);
        listView.setAdapter(adapter);
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                HeteroExpandableListAdapter.ChildItem child = (HeteroExpandableListAdapter.ChildItem) adapter.getChild(groupPosition, childPosition);
                startWebActivity(child.url, child.title);
                return true;
            }
        });

        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // A group position holds either a GroupItem or a top-level ChildItem.
                HeteroExpandableListAdapter.Item item = (HeteroExpandableListAdapter.Item) adapter.getGroup(groupPosition);
                if (item instanceof HeteroExpandableListAdapter.GroupItem) {
                    // If there are items in the group, expand it, otherwise open its first child.
                    if (item.isExpandable()) {
                        // Returning false lets the list expand or collapse the group itself.
                        return false;
                    } else {
                        item = (HeteroExpandableListAdapter.Item) adapter.getChild(groupPosition, 0);
                    }
                }
                if (item instanceof HeteroExpandableListAdapter.ChildItem) {
                    HeteroExpandableListAdapter.ChildItem childItem = (HeteroExpandableListAdapter.ChildItem) item;
                    startWebActivity(childItem.url, childItem.title);
                }
                // Consumes the click so the list does not try to expand the item.
                return true;
            }
        });

    }

    private void startWebActivity(String url, String title) {
        StramaApplication app = (StramaApplication) getActivity().getApplication();
        Intent intent = new Intent(getActivity(), WebActivity.class);
        intent.putExtra(WebActivity.ARG_TITLE, title);
        intent.putExtra(WebFragment.ARG_URL, url);
        intent.putExtra(WebFragment.ARG_FEEDBACK_EMAIL, app.getFeedbackEmail());
        startActivity(intent);
    }

    private static final class QueryHandler extends AsyncQueryHandler {

        /**
         * Receives the item list built from each query result.
         */
        private HeteroExpandableListAdapter mAdapter;

        public QueryHandler(Context context, HeteroExpandableListAdapter adapter) {
            super(context.getContentResolver());
            mAdapter = adapter;
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            if (mAdapter != null) {
                // The column indices are looked up once, before the loop.
                int posCategory = cursor.getColumnIndex(StramaEntryDataType.FIELD_CATEGORY);
                int posTitle = cursor.getColumnIndex(StramaEntryDataType.FIELD_TITLE);
                int posUrl = cursor.getColumnIndex(StramaEntryDataType.FIELD_HTML);
                ArrayList<HeteroExpandableListAdapter.Item> items = new ArrayList<HeteroExpandableListAdapter.Item>();
                HeteroExpandableListAdapter.Item parentItem = null;
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    String category = cursor.getString(posCategory);
                    String title = cursor.getString(posTitle);
                    String url = cursor.getString(posUrl);

                    if (!StringUtil.isBlank(category)) {
                        // Starts a new group when there is none yet or the category differs from
                        // the last group's title; parentItem only ever holds a GroupItem, so the
                        // cast below holds. For sorted rows (null, t3), (A, t1), (A, t2), (B, t4)
                        // the list becomes ChildItem t3, GroupItem A with t1 and t2, and GroupItem
                        // B with t4.
                        if (null == parentItem ||
                                !parentItem.title.equals(category)) {
                            parentItem = new HeteroExpandableListAdapter.GroupItem();
                            parentItem.title = category;
                            items.add(parentItem);
                        }
                        HeteroExpandableListAdapter.GroupItem groupParent = (HeteroExpandableListAdapter.GroupItem) parentItem;
                        groupParent.items.add(createItem(title, url));
                    } else {
                        items.add(createItem(title, url));
                    }
                }

                // Reorders the grouped items by their own ordering.
                Collections.sort(items);

                mAdapter.setItems(items);
            }
            // The rows are copied into the items, so the cursor is done with.
            cursor.close();
        }

        private HeteroExpandableListAdapter.ChildItem createItem(String title, String url) {
            HeteroExpandableListAdapter.ChildItem child = new HeteroExpandableListAdapter.ChildItem();
            child.title = title;
            child.url = url;
            return child;
        }
    }
}
