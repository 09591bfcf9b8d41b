/*
 * Builds, once, the list of five DataType descriptions (PoiEntryType, AboutEntryType,
 * ExhibitorEntryType, ProgramDayEntryType, ProgramEntryType) that MatContentProvider returns from
 * getDataTypes; callers see them in the order they are added.
 */
package se.galvilor.matfestival.db;

import java.util.ArrayList;
import java.util.Collection;

import se.galvilor.commons.android.content.db.DataType;
import se.galvilor.matfestival.db.entry.AboutEntryType;
import se.galvilor.matfestival.db.entry.ExhibitorEntryType;
import se.galvilor.matfestival.db.entry.PoiEntryType;
import se.galvilor.matfestival.db.entry.ProgramDayEntryType;
import se.galvilor.matfestival.db.entry.ProgramEntryType;

public class EntryTypes {

    /**
     * Null until the first getEntryTypes call; from then on every caller gets this same list
     * instance.
     */
    private static Collection<DataType> sEntryTypes = null;

    public static Collection<DataType> getEntryTypes() {

        if (sEntryTypes == null) {
            sEntryTypes = new ArrayList<DataType>();

            sEntryTypes.add(new PoiEntryType());
            sEntryTypes.add(new AboutEntryType());
            sEntryTypes.add(new ExhibitorEntryType());
            sEntryTypes.add(new ProgramDayEntryType());
            sEntryTypes.add(new ProgramEntryType());
        }

        return sEntryTypes;
    }

}
