/*
 * Stand-in for the StickyListHeaders library's list, which is not served: written from its
 * callers in this project. A ListView that shows a header above each row whose header id differs
 * from the row before, and keeps the header of the top row drawn at the top of the list. Click
 * listeners get the adapter's own positions and row views.
 */
package com.components.StickyListHeaders;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Headers here are always sticky; the library's own list also offers setAreHeadersSticky and
 * header click listeners, which this stub lacks.
 */
public class StickyListHeadersListView extends ListView {

	private HeaderAdapter mHeaderAdapter;
	private View mStickyHeader;

	public StickyListHeadersListView(Context context) {
		super(context);
	}

	public StickyListHeadersListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (adapter instanceof StickyListHeadersAdapter) {
			mHeaderAdapter = new HeaderAdapter(adapter);
			mStickyHeader = null;
			super.setAdapter(mHeaderAdapter);
		} else {
			mHeaderAdapter = null;
			super.setAdapter(adapter);
		}
	}

	@Override
	public void setOnItemClickListener(final OnItemClickListener listener) {
		if (listener == null) {
			super.setOnItemClickListener(null);
			return;
		}
		super.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				View row = view instanceof RowView ? ((RowView) view).mItem : view;
				listener.onItemClick(parent, row, position, id);
			}
		});
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		int first = getFirstVisiblePosition();
		if (mHeaderAdapter == null || getChildCount() == 0 || first >= mHeaderAdapter.getCount()) {
			return;
		}
		mStickyHeader = mHeaderAdapter.mSticky.getHeaderView(first, mStickyHeader);
		int widthSpec = MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY);
		int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		mStickyHeader.measure(widthSpec, heightSpec);
		mStickyHeader.layout(0, 0, getWidth(), mStickyHeader.getMeasuredHeight());
		// The next day's header pushes the sticky one up as it arrives at the top.
		int offset = 0;
		View second = getChildAt(1);
		if (second instanceof RowView && ((RowView) second).mHeader != null
				&& second.getTop() < mStickyHeader.getMeasuredHeight()) {
			offset = second.getTop() - mStickyHeader.getMeasuredHeight();
		}
		canvas.save();
		canvas.translate(0, offset);
		mStickyHeader.draw(canvas);
		canvas.restore();
	}

	/** A row with the header above it when a new section starts there. */
	static final class RowView extends LinearLayout {
		View mHeader;
		View mItem;

		RowView(Context context) {
			super(context);
			setOrientation(VERTICAL);
		}
	}

	private final class HeaderAdapter extends BaseAdapter {
		private final ListAdapter mDelegate;
		final StickyListHeadersAdapter mSticky;

		HeaderAdapter(ListAdapter delegate) {
			mDelegate = delegate;
			mSticky = (StickyListHeadersAdapter) delegate;
			delegate.registerDataSetObserver(new DataSetObserver() {
				@Override
				public void onChanged() {
					notifyDataSetChanged();
				}

				@Override
				public void onInvalidated() {
					notifyDataSetInvalidated();
				}
			});
		}

		@Override
		public int getCount() {
			return mDelegate.getCount();
		}

		@Override
		public Object getItem(int position) {
			return mDelegate.getItem(position);
		}

		@Override
		public long getItemId(int position) {
			return mDelegate.getItemId(position);
		}

		@Override
		public boolean hasStableIds() {
			return mDelegate.hasStableIds();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RowView row = convertView instanceof RowView ? (RowView) convertView : new RowView(getContext());
			View oldHeader = row.mHeader;
			View item = mDelegate.getView(position, row.mItem, row);
			boolean newSection = position == 0 || mSticky.getHeaderId(position) != mSticky.getHeaderId(position - 1);
			View header = newSection ? mSticky.getHeaderView(position, oldHeader) : null;
			row.removeAllViews();
			if (header != null) {
				row.addView(header);
				if (mSticky instanceof StickyListHeadersCursorAdapter
						&& ((StickyListHeadersCursorAdapter) mSticky).mRowDivider != null) {
					row.setDividerDrawable(((StickyListHeadersCursorAdapter) mSticky).mRowDivider);
					row.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
				}
			}
			row.addView(item);
			row.mHeader = header;
			row.mItem = item;
			return row;
		}
	}
}
