/*
 * Shows the program rows of a cursor over the program/day join in a list with sticky headers. Rows
 * whose program-day strings are equal fall under one header, which shows that string. The cursor
 * must be queried with ProgramQuery.PROJECTION, because headers and rows read their columns by the
 * fixed indexes declared beside it.
 */
package se.galvilor.matfestival.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.components.StickyListHeaders.StickyListHeadersCursorAdapter;

import se.galvilor.matfestival.R;
import se.galvilor.matfestival.db.entry.ProgramDayEntryType;
import se.galvilor.matfestival.db.entry.ProgramEntryType;

/**
 * Program rows of the day/program join, under a sticky header for each day.
 */
public class ProgramAdapter extends StickyListHeadersCursorAdapter {

    public interface ProgramQuery {

        /**
         * Every column is qualified with its table name, which keeps each name unambiguous in the
         * join.
         */
        String[] PROJECTION = {
                ProgramEntryType.DB_TABLE + "." + BaseColumns._ID,
                ProgramDayEntryType.DB_TABLE + "." + ProgramDayEntryType.FIELD_PROGRAM_DAY,
                ProgramEntryType.DB_TABLE + "." + ProgramEntryType.FIELD_DESCRIPTION,
                ProgramEntryType.DB_TABLE + "." + ProgramEntryType.FIELD_TITLE,
                ProgramEntryType.DB_TABLE + "." + ProgramEntryType.FIELD_TIME,
                ProgramEntryType.DB_TABLE + "." + ProgramEntryType.FIELD_SHORT_DESCRIPTION
        };

        /**
         * These indexes must follow the order of PROJECTION; DESCRIPTION holds the item's page.
         */
        int ID = 0;
        int PROGRAM_DAY = 1;
        int DESCRIPTION = 2;
        int TITLE = 3;
        int TIME = 4;
        int SHORT_DESCRIPTION = 5;
    }

    private final LayoutInflater mInflater;

    public ProgramAdapter(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);
        mInflater = LayoutInflater.from(context);
    }

    @Override
    protected View newHeaderView(Context context, Cursor cursor) {
        // With no parent given, the layout attributes on the XML root are not turned into layout
        // params.
        return mInflater.inflate(R.layout.sticky_header, null);
    }

    @Override
    protected void bindHeaderView(View view, Context context, Cursor cursor) {
        ((TextView) view.findViewById(R.id.list_header_text)).setText(cursor.getString(ProgramQuery.PROGRAM_DAY));
    }

    @Override
    protected long getHeaderId(Context context, Cursor cursor) {
        // The header id is the day string's hashCode, so rows with equal day text share a header;
        // two different days with equal hash codes would share one too, and a null day throws
        // here.
        return cursor.getString(ProgramQuery.PROGRAM_DAY).hashCode();
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // The exhibitor row has the three lines a program row shows; its place line holds the time.
        return mInflater.inflate(R.layout.list_item_exhibitor, parent, false);
    }

    /**
     * Only the title, time and short description are shown; ID and DESCRIPTION are not used in the
     * row.
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ((TextView) view.findViewById(R.id.title)).setText(cursor.getString(ProgramQuery.TITLE));
        ((TextView) view.findViewById(R.id.place)).setText(cursor.getString(ProgramQuery.TIME));
        ((TextView) view.findViewById(R.id.description)).setText(cursor.getString(ProgramQuery.SHORT_DESCRIPTION));
    }
}
