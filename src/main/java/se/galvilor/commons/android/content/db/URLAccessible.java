package se.galvilor.commons.android.content.db;

/**
 * The records that implement this interface can contain a URL address for a web page that can
 * be accessed.
 */
public interface URLAccessible {

    /**
     * Returns the name of the field that contains the associated URL address.
     * 
     * @return the name of the URL field.
     */
    String getUrlFieldName();
}
