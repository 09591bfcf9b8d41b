/*
 * Describes the records of one entry type, which all live in the shared "entries" table and are
 * told apart by the type column. insertRecord stamps that column with the type's name on every
 * insert. onPlistFileDeleted uses the same value to delete only this type's rows, and the plist
 * path is derived from the name as well.
 */
package se.galvilor.strama.framework.db;

import android.content.ContentValues;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import se.galvilor.commons.android.content.db.DataType;
import se.galvilor.commons.android.content.db.DbBatchHelper;
import se.galvilor.commons.android.content.db.Listable;
import se.galvilor.commons.android.content.db.ParsingContext;
import se.galvilor.strama.framework.StramaEntryType;

public class StramaEntryDataType extends DataType implements Listable {
	
	public static final String DB_TABLE = "entries";
	
	/**
	 * These column names are used by the fragments in their queries; the constant names differ
	 * from the column names, e.g. FIELD_TITLE is the "name" column and FIELD_HTML_CONTENT is
	 * "html_stripped".
	 */
	public static final String FIELD_TITLE = "name";
	public static final String FIELD_CATEGORY = "category";
	public static final String FIELD_HTML_CONTENT = "html_stripped";
	public static final String FIELD_HTML = "html";
	public static final String FIELD_ENTITY_TYPE = "type";

	private final StramaEntryType entryType;
	private final List<FieldDescription> fields;
	
	public StramaEntryDataType(StramaEntryType type) {
		entryType = type;
		fields = Collections.unmodifiableList(Arrays.asList(new FieldDescription[] {
			new FieldDescription(FIELD_TITLE, FieldDescription.DATA_TYPE_TEXT),
			new FieldDescription(FIELD_CATEGORY, FieldDescription.DATA_TYPE_TEXT),
			new FieldDescription(FIELD_HTML, FieldDescription.DATA_TYPE_TEXT),
			new FieldDescription(FIELD_HTML_CONTENT, FieldDescription.DATA_TYPE_TEXT),
			new FieldDescription(FIELD_ENTITY_TYPE, FieldDescription.DATA_TYPE_TEXT, false),
		}));
		
	}
	
	@Override
	public String getPlistPath() {
		// For an entry type named "abc" this returns "/abc/index.plist".
		return "/" + entryType.getName() + "/index.plist";
	}
	
	public String getEntryTypeName() {
		return entryType.getName();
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
	protected long insertRecord(DataType dataType, ParsingContext parsingContext, ContentValues row) {
		// Overwrites any parsed type value, so every row carries the type name that the fragments
		// and onPlistFileDeleted filter on.
		row.put(FIELD_ENTITY_TYPE, getEntryTypeName());
		return super.insertRecord(dataType, parsingContext, row);
	}
	
// Listable Interface #########################################################
	
	@Override
	public boolean hasDescriptionField() {
		return false;
	}

	@Override
	public String getTitleFieldName() {
		return FIELD_TITLE;
	}

	@Override
	public String getDescritpionFieldName() {
		return FIELD_CATEGORY;
	}
	
	@Override
	public void onPlistFileDeleted(DbBatchHelper dbHelper) {
		// For type "abc" the selection is type='abc', so the rows of other types in the shared
		// table are kept.
		String selection = FIELD_ENTITY_TYPE + "='" + getEntryTypeName() + "'";
		dbHelper.clearDataEntryTable(this, selection, null);
	}
}
