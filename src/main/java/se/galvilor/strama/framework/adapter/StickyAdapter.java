/*
 * Adapts a cursor of entries to a list with sticky category headers. Each row shows the entry
 * title, with the current search query highlighted in it. `changeCursor` records the column
 * indexes for the URL, category and title. The constructor and every later cursor swap call it,
 * and the bind methods read through those indexes. `setSearchQuery` sets the query that `bindView`
 * highlights.
 */
package se.galvilor.strama.framework.adapter;

import android.content.Context;
import android.database.Cursor;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.components.StickyListHeaders.StickyListHeadersCursorAdapter;

import se.galvilor.strama.framework.R;
import se.galvilor.strama.framework.db.StramaEntryDataType;

public class StickyAdapter extends StickyListHeadersCursorAdapter {

    private LayoutInflater mInflater;

    /**
     * Column indexes come from the current cursor; `getColumnIndex` gives -1 for a missing column.
     */
    private int mHtmlUrlIndex;

    private int mCategoryIndex;

    private int mTitleIndex;

    private String mSearchQuery;

    /**
     * Cached query length, used as the length of the highlight span.
     */
    private int mSearchQueryLenght;

    private ForegroundColorSpan mHilightTextSpan;

    public StickyAdapter(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);
        mInflater = LayoutInflater.from(context);

        mHilightTextSpan = new ForegroundColorSpan(context.getResources().getColor(R.color.search_highlight));
        // A cursor given here needs its column indexes too.
        changeCursor(c);
    }

    @Override
    protected View newHeaderView(Context context, Cursor cursor) {
        HeaderViewHolder viewHolder = new HeaderViewHolder();

        View v = mInflater.inflate(R.layout.sticky_header, null);
        viewHolder.text = (TextView) v.findViewById(R.id.list_header_text);

        v.setTag(viewHolder);

        return v;
    }

    @Override
    protected void bindHeaderView(View view, Context context, Cursor cursor) {
        String category = cursor.getString(mCategoryIndex);

        HeaderViewHolder holder = (HeaderViewHolder) view.getTag();
        holder.text.setText(category);
    }

    /**
     * Rows whose category strings are equal share a header. Different categories whose hashes
     * collide would also share one.
     */
    @Override
    protected long getHeaderId(Context context, Cursor cursor) {
        String category = cursor.getString(mCategoryIndex);
        return category.hashCode();
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        ViewHolder viewHolder = new ViewHolder();

        View v = mInflater.inflate(R.layout.sticky_row, null);

        viewHolder.title = (TextView) v.findViewById(android.R.id.text1);

        v.setTag(viewHolder);

        return v;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder viewHolder = (ViewHolder) view.getTag();

        String title = cursor.getString(mTitleIndex);

        // For example, title "Apple pie" with query "PIE": `start` is 6 and `length` is 3, so
        // characters 6 to 9 are highlighted.
        if (!TextUtils.isEmpty(mSearchQuery)) {
            // Only the first match is highlighted, whatever the case of the query.
            int start = title.toLowerCase().indexOf(mSearchQuery.toLowerCase());
            int length = mSearchQueryLenght;

            // The bound check guards against a title whose lowercased form differs in length from
            // the original, which would put the span out of range.
            if (start >= 0 && start + length <= title.length()) {
                SpannableString sp = new SpannableString(title);
                sp.setSpan(mHilightTextSpan, start, start + length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

                viewHolder.title.setText(sp, TextView.BufferType.SPANNABLE);
            }
            else {
                viewHolder.title.setText(title);
            }
        }
        else {
            viewHolder.title.setText(title);
        }

        // The entry URL is kept on the row's holder, so code holding the row view can read it from
        // the tag.
        viewHolder.htmlUrl = cursor.getString(mHtmlUrlIndex);
    }

    public static class ViewHolder {
        public TextView title;

        public String htmlUrl;

    }

    class HeaderViewHolder {
        TextView text;
    }

    /**
     * `s` must not be null, because its length is read at once.
     */
    public void setSearchQuery(String s) {
        mSearchQuery = s;
        mSearchQueryLenght = s.length();
    }

    @Override
    public void changeCursor(Cursor cursor) {
        // A null cursor keeps the previous column indexes and is still passed to the superclass.
        if (cursor != null) {
            mHtmlUrlIndex = cursor.getColumnIndex(StramaEntryDataType.FIELD_HTML);
            mCategoryIndex = cursor.getColumnIndex(StramaEntryDataType.FIELD_CATEGORY);
            mTitleIndex = cursor.getColumnIndex(StramaEntryDataType.FIELD_TITLE);
        }

        super.changeCursor(cursor);
    }

}
