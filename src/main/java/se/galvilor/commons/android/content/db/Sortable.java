package se.galvilor.commons.android.content.db;

/**
 * The records that implement this interface can contain a field that indicates the ordering 
 * index of the record, so they can be sorted in a list for example.
 */
public interface Sortable {

    /**
     * Returns the name of a field that contains the ordering index for the record.
     * 
     * @return the name of the ordering index field.
     */
    String getSortingFieldName();
}
