/*
 * Feeds an ExpandableListView from a flat list in which each entry is one group position.
 * GroupItems supply their items list as children, while other items report none. Groups and
 * children are both drawn as one TextView showing the title, each from its own layout. setItems
 * swaps in a new list and notifies the view; ids are plain positions, so they are declared
 * unstable.
 */
package se.galvilor.strama.framework.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import se.galvilor.strama.framework.R;

/**
 * Top-level items are either groups of entries or single entries; only groups have children.
 */
public class HeteroExpandableListAdapter extends BaseExpandableListAdapter {

    /**
     * Items sort by title.
     */
    public abstract static class Item implements Comparable<Item> {
        public String title;

        public abstract boolean isExpandable();

        @Override
        public int compareTo(Item other) {
            // A null title throws here; the comparison ignores case, so "apple" sorts before
            // "Banana".
            return title.compareToIgnoreCase(other.title);
        }
    }

    /**
     * A category; a group of one entry opens that entry instead of expanding.
     */
    public static class GroupItem extends Item {
        public final List<ChildItem> items = new ArrayList<ChildItem>();

        @Override
        public boolean isExpandable() {
            // Empty and one-entry groups report false, but getChildrenCount still gives 1 for a
            // one-entry group, so the list view itself does not consult this.
            return items.size() > 1;
        }
    }

    /**
     * An entry with its page.
     */
    public static class ChildItem extends Item {
        public String url;

        @Override
        public boolean isExpandable() {
            return false;
        }
    }

    private final LayoutInflater mInflater;

    /**
     * Empty until setItems, so the list starts with no groups.
     */
    private List<Item> mItems = Collections.emptyList();

    public HeteroExpandableListAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
    }

    public void setItems(List<Item> items) {
        // The list is held, not copied, so a later change to it needs another setItems or
        // notifyDataSetChanged.
        mItems = items;
        notifyDataSetChanged();
    }

    @Override
    public int getGroupCount() {
        return mItems.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        Item item = mItems.get(groupPosition);
        // A ChildItem at the top level has no children.
        return item instanceof GroupItem ? ((GroupItem) item).items.size() : 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mItems.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // The cast holds because the list asks for children only where getChildrenCount was above
        // 0, which happens only for GroupItems.
        return ((GroupItem) mItems.get(groupPosition)).items.get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are positions, which is why hasStableIds is false: after setItems the same id can
        // name a different item.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        return bind(R.layout.expandable_list_item_group, mItems.get(groupPosition), convertView, parent);
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        return bind(R.layout.expandable_list_item, (Item) getChild(groupPosition, childPosition), convertView, parent);
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    private View bind(int layout, Item item, View convertView, ViewGroup parent) {
        // A recycled view is reused as it is; the list recycles group and child rows as separate
        // view types, so convertView comes from the matching layout.
        TextView view = (TextView) (convertView != null ? convertView : mInflater.inflate(layout, parent, false));
        view.setText(item.title);
        return view;
    }
}
