package se.galvilor.commons.android.content.db;

/**
 * This interface can be implemented by a {@link DataType} subtype that represents records 
 * that can be presented as list items.
 */
public interface Listable {
    
    /**
     * Returns the name of the field that contains the title string for the record.
     * 
     * @return the name of the title string field.
     */
    String getTitleFieldName();
    
    /**
     * Returns the name of the field that contains the description string for the record.
     * 
     * @return the name of the description string field.
     */
    String getDescritpionFieldName();
    
    /**
     * Returns a boolean indicating if there is a separate description field for the record.
     * 
     * @return a boolean indicating if the description field exists.
     */
    boolean hasDescriptionField();
}
