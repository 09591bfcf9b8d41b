/*
 * Bundles the application, the ContentValues reused for every entry and the DbBatchHelper that
 * receives the rows, so DataType parsing methods get all three through one argument. The
 * references are stored as passed and never replaced.
 */
package se.galvilor.commons.android.content.db;

import android.content.ContentValues;

import se.galvilor.commons.android.GalvilorApplication;

public final class ParsingContext {

    private final GalvilorApplication application;
    
    private final ContentValues contentValues;
    
    private final DbBatchHelper dbWriter;
    
    public ParsingContext(GalvilorApplication application, ContentValues contentValues, DbBatchHelper dbWriter) {
        this.application = application;
        this.contentValues = contentValues;
        this.dbWriter = dbWriter;
    }
    
    public GalvilorApplication getApplication() {
        return application;
    }
    
    public ContentValues getContentValues() {
        return contentValues;
    }
    
    public DbBatchHelper getDbBatchHelper() {
        return dbWriter;
    }
}
