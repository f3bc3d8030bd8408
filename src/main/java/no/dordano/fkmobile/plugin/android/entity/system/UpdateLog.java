/*
 * Maps rows of the UPDATE_LOG SQLite table to instances of this entity through the BaseEntity
 * overrides. encode puts each field under its column constant, entityFromCursor builds a new
 * instance for each remaining cursor row, and createTable creates the table from the same
 * constants. The update type is stored as the integer code of UpdateType, and the four boolean
 * fields are stored as integers. Writing and reading must therefore agree on both conversions.
 */
package no.dordano.fkmobile.plugin.android.entity.system;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import no.dordano.fkmobile.plugin.android.entity.BaseEntity;

import org.sqlite.database.sqlite.SQLiteDatabase;

public class UpdateLog extends BaseEntity {
	public static final String TABLE = "UPDATE_LOG";
	public static final String COLUMN_ID = "ID";
	public static final String COLUMN_MODULE_ID = "MODULE_ID";
	public static final String COLUMN_DB_VERSION = "DB_VERSION";
	public static final String COLUMN_CONTENT_REVISION = "CONTENT_REVISION";
	public static final String COLUMN_UPDATE_DATE = "UPDATE_DATE";
	public static final String COLUMN_UPDATE_TYPE = "UPDATE_TYPE";
	public static final String COLUMN_TEST_DB = "TEST_DB";
	public static final String COLUMN_VALIDATION_DB = "VALIDATION_DB";
	public static final String COLUMN_UPDATE_SESSION_ID = "UPDATE_SESSION_ID";
	public static final String COLUMN_ERROR_CODE = "ERROR_CODE";
	public static final String COLUMN_UPDATE_STATUS = "UPDATE_STATUS";
	public static final String COLUMN_DB_DATE = "DB_DATE";
	public static final String COLUMN_REVISION_DATE = "REVISION_DATE";
	public static final String COLUMN_DISPLAY_DATE = "DISPLAY_DATE";
	public static final String COLUMN_INCREMENTAL = "INCREMENTAL";
	
	public int id;
	
	public String moduleId;
	
	public String dbVersion;
	
	public int contentRevision;
	
	public String updateDate;
	
	/**
	 * Must be non-null before encode, which calls getCode on it. It is read back through
	 * UpdateType.parse, which yields null for a stored code it does not know.
	 */
	public UpdateType updateType;
	
	public boolean isTestDB;
	
	public boolean isValidationDB;
	
	public String updateSessionId;
	
	/**
	 * The column accepts null, but this int field is always written, and it is 0 when never set.
	 */
	public int errorCode;
	
	/**
	 * A boolean, unlike the UpdateStatus enum used by SystemMainLog. It is kept in a NOT NULL
	 * integer column and read back as true for any nonzero value.
	 */
	public boolean updateStatus;
	
	public String dbDate;
	
	public String revisionDate;
	
	public String displayDate;
	
	public boolean isIncremental;

	@Override
	public String getTableName() {
		return TABLE;
	}

	@Override
	public String getPrimaryKeyColumn() {
		return COLUMN_ID;
	}

	@Override
	public boolean isKeyAutoIncrement() {
		return true;
	}

	@Override
	public void encode(ContentValues values) {
		values.put(COLUMN_ID, id);
		values.put(COLUMN_MODULE_ID, moduleId);
		values.put(COLUMN_DB_VERSION, dbVersion);
		values.put(COLUMN_CONTENT_REVISION, contentRevision);
		values.put(COLUMN_UPDATE_DATE, updateDate);
		// Example: BACKGROUND is stored as 3 and comes back as BACKGROUND through parse(3). A null
		// updateType throws NullPointerException here.
		values.put(COLUMN_UPDATE_TYPE, updateType.getCode());
		values.put(COLUMN_TEST_DB, isTestDB);
		values.put(COLUMN_VALIDATION_DB, isValidationDB);
		values.put(COLUMN_UPDATE_SESSION_ID, updateSessionId);
		values.put(COLUMN_ERROR_CODE, errorCode);
		values.put(COLUMN_UPDATE_STATUS, updateStatus);
		values.put(COLUMN_DB_DATE, dbDate);
		values.put(COLUMN_REVISION_DATE, revisionDate);
		values.put(COLUMN_DISPLAY_DATE, displayDate);
		values.put(COLUMN_INCREMENTAL, isIncremental);
	}

	@Override
	public List<UpdateLog> entityFromCursor(Cursor cursor) {
		List<UpdateLog> entities = new ArrayList<UpdateLog>();
		// getColumnIndexOrThrow throws IllegalArgumentException if any of these fifteen columns is
		// missing from the query result, and it does so before any row is read.
		int index_id = cursor.getColumnIndexOrThrow(COLUMN_ID);
		int index_moduleId = cursor.getColumnIndexOrThrow(COLUMN_MODULE_ID);
		int index_dbVersion = cursor.getColumnIndexOrThrow(COLUMN_DB_VERSION);
		int index_contentRevision = cursor.getColumnIndexOrThrow(COLUMN_CONTENT_REVISION);
		int index_updateDate = cursor.getColumnIndexOrThrow(COLUMN_UPDATE_DATE);
		int index_updateType = cursor.getColumnIndexOrThrow(COLUMN_UPDATE_TYPE);
		int index_isTestDB = cursor.getColumnIndexOrThrow(COLUMN_TEST_DB);
		int index_isValidationDB = cursor.getColumnIndexOrThrow(COLUMN_VALIDATION_DB);
		int index_updateSessionId = cursor.getColumnIndexOrThrow(COLUMN_UPDATE_SESSION_ID);
		int index_errorCode = cursor.getColumnIndexOrThrow(COLUMN_ERROR_CODE);
		int index_updateStatus = cursor.getColumnIndexOrThrow(COLUMN_UPDATE_STATUS);
		int index_dbDate = cursor.getColumnIndexOrThrow(COLUMN_DB_DATE);
		int index_revisionDate = cursor.getColumnIndexOrThrow(COLUMN_REVISION_DATE);
		int index_displayDate = cursor.getColumnIndexOrThrow(COLUMN_DISPLAY_DATE);
		int index_isIncremental = cursor.getColumnIndexOrThrow(COLUMN_INCREMENTAL);
		
		// Reads from the cursor's current position onward. An empty cursor yields an empty list,
		// and the cursor is not closed here.
		while(cursor.moveToNext()) {
			UpdateLog log = new UpdateLog();
			entities.add(log);
			log.id = cursor.getInt(index_id);
			log.moduleId = cursor.getString(index_moduleId);
			log.dbVersion = cursor.getString(index_dbVersion);
			log.contentRevision = cursor.getInt(index_contentRevision);
			log.updateDate = cursor.getString(index_updateDate);
			// A code with no matching constant, such as 4, leaves updateType null, and encoding
			// that instance again would then throw.
			log.updateType = UpdateType.parse(cursor.getInt(index_updateType));
			log.isTestDB = cursor.getInt(index_isTestDB) != 0;
			log.isValidationDB = cursor.getInt(index_isValidationDB) != 0;
			log.updateSessionId = cursor.getString(index_updateSessionId);
			log.errorCode = cursor.getInt(index_errorCode);
			log.updateStatus = cursor.getInt(index_updateStatus) != 0;
			log.dbDate = cursor.getString(index_dbDate);
			log.revisionDate = cursor.getString(index_revisionDate);
			log.displayDate = cursor.getString(index_displayDate);
			log.isIncremental = cursor.getInt(index_isIncremental) != 0;
		}
		
		return entities;
	}
	
	/**
	 * Fails if UPDATE_LOG already exists, because the statement has no IF NOT EXISTS. The NOT NULL
	 * text columns require moduleId, dbVersion, updateDate and updateSessionId to be set before an
	 * insert.
	 */
	public static void createTable(SQLiteDatabase db){
		String createTableSQL = "";
		createTableSQL += "CREATE TABLE " + UpdateLog.TABLE;
		createTableSQL += " ( " + UpdateLog.COLUMN_ID + " integer primary key autoincrement not null, ";
		createTableSQL += UpdateLog.COLUMN_MODULE_ID + " text not null, ";
		createTableSQL += UpdateLog.COLUMN_DB_VERSION + " text not null, ";
		createTableSQL += UpdateLog.COLUMN_CONTENT_REVISION + " integer not null, ";
		createTableSQL += UpdateLog.COLUMN_UPDATE_DATE + " text not null, ";
		createTableSQL += UpdateLog.COLUMN_UPDATE_TYPE + " integer not null, ";
		createTableSQL += UpdateLog.COLUMN_TEST_DB + " integer not null, ";
		createTableSQL += UpdateLog.COLUMN_VALIDATION_DB + " integer not null, ";
		createTableSQL += UpdateLog.COLUMN_UPDATE_SESSION_ID + " text not null, ";
		createTableSQL += UpdateLog.COLUMN_ERROR_CODE + " integer, ";
		createTableSQL += UpdateLog.COLUMN_UPDATE_STATUS + " integer not null, ";
		createTableSQL += UpdateLog.COLUMN_DB_DATE + " text, ";
		createTableSQL += UpdateLog.COLUMN_REVISION_DATE + " text, ";
		createTableSQL += UpdateLog.COLUMN_DISPLAY_DATE + " text, ";
		createTableSQL += UpdateLog.COLUMN_INCREMENTAL + " integer not null)";
			
		db.execSQL(createTableSQL);
	}

}
