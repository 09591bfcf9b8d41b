/*
 * Lets a fast-scrolling list jump by the first letter of one cursor column, using an
 * AlphabetIndexer that answers the SectionIndexer calls. The indexer reads the same cursor the
 * adapter shows, and swapCursor keeps the two in step when the data changes.
 */
package se.galvilor.commons.android.ui;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.widget.AlphabetIndexer;
import android.widget.SectionIndexer;

/**
 * A SimpleCursorAdapter whose rows are indexed by the first letter of one column, for the list's
 * fast scroll.
 */
public class IndexedCursorAdapter extends SimpleCursorAdapter implements SectionIndexer {

	/**
	 * Each character is one section, in this order: a space, then A to Z, then Å, Ä, Ö, giving 30
	 * sections.
	 */
	private static final String ALPHABET = " ABCDEFGHIJKLMNOPQRSTUVWXYZÅÄÖ";

	private final AlphabetIndexer mIndexer;

	public IndexedCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int indexColumn) {
		// Flags of 0 turn off auto-requery and the content observer, so new data has to arrive
		// through swapCursor.
		super(context, layout, c, from, to, 0);
		mIndexer = new AlphabetIndexer(c, indexColumn, ALPHABET);
	}

	@Override
	public Cursor swapCursor(Cursor c) {
		// The indexer is moved to the new cursor before the adapter switches, so section lookups
		// stop reading the old one, which the caller may close.
		mIndexer.setCursor(c);
		return super.swapCursor(c);
	}

	@Override
	public Object[] getSections() {
		return mIndexer.getSections();
	}

	@Override
	public int getPositionForSection(int section) {
		return mIndexer.getPositionForSection(section);
	}

	@Override
	public int getSectionForPosition(int position) {
		return mIndexer.getSectionForPosition(position);
	}
}
