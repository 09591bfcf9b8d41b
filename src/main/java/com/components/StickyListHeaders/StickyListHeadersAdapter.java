/*
 * Declares what a sticky-header list needs from its adapter: a header view and id for each
 * section, and divider settings.
 */
package com.components.StickyListHeaders;

import android.graphics.drawable.Drawable;
import android.view.View;

public interface StickyListHeadersAdapter {

	View getHeaderView(int section, View convertView);

	long getHeaderId(int section);

	public void setDividerHeight(int px);

	public void setDivider(Drawable drawable, int px);

	public void setDivider(Drawable drawable);
}
