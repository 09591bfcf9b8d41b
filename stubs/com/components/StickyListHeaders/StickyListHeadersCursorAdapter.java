/*
 * Stand-in for the StickyListHeaders library's cursor adapter, which is not served: written from
 * its callers in this project. It is a CursorAdapter that also gives each row a header id and a
 * header view, made by the subclass from the row's cursor position.
 */
package com.components.StickyListHeaders;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.widget.CursorAdapter;

public abstract class StickyListHeadersCursorAdapter extends CursorAdapter implements StickyListHeadersAdapter {

	private final Context mContext;
	private Drawable mDivider;
	private int mDividerHeight;
	/** The divider as a row draws it, sized by the divider height when one is set. */
	Drawable mRowDivider;

	public StickyListHeadersCursorAdapter(Context context, Cursor c, boolean autoRequery) {
		super(context, c, autoRequery);
		mContext = context;
	}

	protected abstract View newHeaderView(Context context, Cursor cursor);

	protected abstract void bindHeaderView(View view, Context context, Cursor cursor);

	protected abstract long getHeaderId(Context context, Cursor cursor);

	@Override
	public View getHeaderView(int section, View convertView) {
		Cursor cursor = getCursor();
		cursor.moveToPosition(section);
		View view = convertView != null ? convertView : newHeaderView(mContext, cursor);
		bindHeaderView(view, mContext, cursor);
		return view;
	}

	@Override
	public long getHeaderId(int section) {
		Cursor cursor = getCursor();
		cursor.moveToPosition(section);
		return getHeaderId(mContext, cursor);
	}

	/** The divider is drawn between a header and the first row under it. */
	@Override
	public void setDividerHeight(int px) {
		setDivider(mDivider, px);
	}

	@Override
	public void setDivider(Drawable drawable, int px) {
		mDivider = drawable;
		mDividerHeight = px;
		mRowDivider = drawable == null || px <= 0 ? drawable : new LayerDrawable(new Drawable[] {drawable}) {
			@Override
			public int getIntrinsicHeight() {
				return px;
			}
		};
	}

	@Override
	public void setDivider(Drawable drawable) {
		setDivider(drawable, mDividerHeight);
	}
}
