package se.galvilor.commons.android.content.db;

/**
 * The records that implement this interface can contain an icon in one of their fields.
 */
public interface HasIcon {
    
    /**
     * Returns the name of the field that contains the icon.
     * 
     * @return the name of the icon field.
     */
    String getIconField();
}
