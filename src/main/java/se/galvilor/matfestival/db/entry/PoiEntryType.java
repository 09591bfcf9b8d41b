/*
 * Describes the pois table: one geo column plus two text columns, with its plist path. It
 * implements GeoLocatable by naming gps as the geo-point field. MapFragment projects the latitude
 * and longitude column names that DbUtility derives from that field, together with title and short
 * description, to place its markers.
 */
package se.galvilor.matfestival.db.entry;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import se.galvilor.commons.android.content.db.DataType;
import se.galvilor.commons.android.content.db.GeoLocatable;

public class PoiEntryType extends DataType implements GeoLocatable {

    public static final String DB_TABLE = "pois";

    public static final String FIELD_GPS = "gps";
    public static final String FIELD_SHORT_DESCRIPTION = "short_description";
    public static final String FIELD_TITLE = "title";

    /**
     * gps is the only DATA_TYPE_GEO column here, and getGeoPointFieldName must name it.
     */
    private final List<FieldDescription> fields = Collections.unmodifiableList(Arrays.asList(
            new FieldDescription(FIELD_GPS, FieldDescription.DATA_TYPE_GEO),
            new FieldDescription(FIELD_SHORT_DESCRIPTION, FieldDescription.DATA_TYPE_TEXT),
            new FieldDescription(FIELD_TITLE, FieldDescription.DATA_TYPE_TEXT)
    ));

    @Override
    public String getPlistPath() {
        return "/poi/index.plist";
    }

    @Override
    public String getDatabaseTableName() {
        return DB_TABLE;
    }

    @Override
    public List<FieldDescription> getFields() {
        return fields;
    }

    @Override
    public String getGeoPointFieldName() {
        return FIELD_GPS;
    }

}
