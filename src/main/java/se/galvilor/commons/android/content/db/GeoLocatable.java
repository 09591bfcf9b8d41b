package se.galvilor.commons.android.content.db;

/**
 * This interface can be implemented by a {@link DataType} subtype that represents records that 
 * have associated geographic positions on Earth.
 */
public interface GeoLocatable {

    /**
     * Returns the name of the field that contains the geographic point of the record.
     * 
     * @return the name of the field that contains the geographic point of the record.
     */
    String getGeoPointFieldName();
}
