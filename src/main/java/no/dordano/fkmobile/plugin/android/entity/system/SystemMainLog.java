/*
 * Maps rows of the SYSTEM_MAIN_LOG SQLite table to a mutable record whose fields cover download
 * and update timing, status and resume data, through the BaseEntity overrides. encode writes every
 * field into ContentValues under the column constants, entityFromCursor turns each remaining
 * cursor row back into a new instance, and createTable issues the DDL built from those same
 * constants, so renaming a constant changes all three at once. Enum fields travel as text and
 * booleans as integers. The NOT NULL columns in createTable decide which fields must be filled
 * before an insert succeeds.
 */
package no.dordano.fkmobile.plugin.android.entity.system;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import no.dordano.fkmobile.plugin.android.entity.BaseEntity;

import org.sqlite.database.sqlite.SQLiteDatabase;

public class SystemMainLog extends BaseEntity {
	public static final String TABLE = "SYSTEM_MAIN_LOG";
	public static final String COLUMN_ID = "ID";
	public static final String COLUMN_UPDATE_STARTED = "UPDATE_START_DATE";
	public static final String COLUMN_UPDATE_ENDED = "UPDATE_END_DATE";
	public static final String COLUMN_DATABASE_VERSION = "DATABASE_VERSION";
	public static final String COLUMN_CONTENT_REVISION = "CONTENT_REVISION";
	public static final String COLUMN_FILE_NAME = "FILE_NAME";
	public static final String COLUMN_MODULE_ID = "MODULE_ID";
	public static final String COLUMN_CREATED_ON = "CREATED_ON";
	public static final String COLUMN_REVISION_DATE = "REVISION_DATE";
	public static final String COLUMN_DB_DATE = "DB_DATE";
	public static final String COLUMN_RESPONSE_STATUS = "RESPONSE_STATUS";
	public static final String COLUMN_DOWNLOAD_TIME = "DOWNLOAD_TIME";
	public static final String COLUMN_UPDATE_TIME = "UPDATE_TIME";
	public static final String COLUMN_MESSAGE = "MESSAGE";
	public static final String COLUMN_INCREMENTAL = "INCREMENTAL";
	public static final String COLUMN_DOWNLOAD_ID = "DOWNLOAD_ID";
	public static final String COLUMN_UPDATE_SESSION_ID = "UPDATE_SESSION_ID";
	public static final String COLUMN_DOWNLOAD_STATUS = "DOWNLOAD_STATUS";
	public static final String COLUMN_UPDATE_STATUS = "UPDATE_STATUS";
	public static final String COLUMN_RESUME_DATA = "RESUME_DATA";
	
	/**
	 * Id used as primary key.
	 */
	public int id;
	
	/**
	 * The time when the update process started.
	 */
	public String updateStartDate;
	
	/** 
	 * The time when the update process ended.
	 */
	public String updateEndDate;
	
	/**
	 * The version of the database.
	 */
	public String databaseVersion;
	
	/**
	 * The revision of the database.
	 */
	public int contentRevision;

	/**
	 * Name of the file on server.
	 */
	public String fileName;
	
	/**
	 * This module id to which this main log belongs.
	 */
	public String moduleId;
	
	/**
	 * The time when the file was created on server.
	 */
	public String createdOn;
	
	/**
	 * Like dbDate below, this is stored in a NOT NULL text column, so leaving it null makes an
	 * insert fail on that constraint.
	 */
	public String revisionDate;
	
	public String dbDate;
	
	/**
	 * Stored encoded as text.
	 */
	public ResponseStatus responseStatus;
	
	/**
	 * Stored in a NOT NULL integer column with default -1, while a new instance holds 0 here.
	 */
	public int downloadTime;
	
	public int updateTime;
	
	/**
	 * Message associated.
	 */
	public String message;
	
	/**
	 * True if this entry corresponds to an incremental update.
	 */
	public boolean isIncremental;
	
	/**
	 * Download id used to identify the download.
	 */
	public String downloadId;
	
	/**
	 * Required, because its column is NOT NULL, unlike downloadId above.
	 */
	public String updateSessionId;
	
	/**
	 * Written as text through encodeEnum and read back with DownloadStatus.optionalValueOf.
	 */
	public DownloadStatus downloadStatus;
	
	/**
	 * Stored by its enum name. When null, encode leaves the column out of the values instead of
	 * writing a null.
	 */
	public UpdateStatus updateStatus;
	
	/**
	 * The data which can be used to resume download.
	 */
	public String resumeData;
	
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
		values.put(COLUMN_UPDATE_STARTED, updateStartDate);
		values.put(COLUMN_UPDATE_ENDED, updateEndDate);
		values.put(COLUMN_DATABASE_VERSION, databaseVersion);
		values.put(COLUMN_CONTENT_REVISION, contentRevision);
		values.put(COLUMN_FILE_NAME, fileName);
		values.put(COLUMN_MODULE_ID, moduleId);
		values.put(COLUMN_CREATED_ON, createdOn);
		values.put(COLUMN_REVISION_DATE, revisionDate);
		values.put(COLUMN_DB_DATE, dbDate);
		values.put(COLUMN_RESPONSE_STATUS, encodeEnum(responseStatus));
		values.put(COLUMN_DOWNLOAD_TIME, downloadTime);
		values.put(COLUMN_UPDATE_TIME, updateTime);
		values.put(COLUMN_MESSAGE, message);
		// ContentValues keeps the boolean and SQLite stores it as 1 or 0, which entityFromCursor
		// turns back into a boolean with != 0.
		values.put(COLUMN_INCREMENTAL, isIncremental);
		values.put(COLUMN_DOWNLOAD_ID, downloadId);
		values.put(COLUMN_UPDATE_SESSION_ID, updateSessionId);
		values.put(COLUMN_DOWNLOAD_STATUS, encodeEnum(downloadStatus));
		// Unlike the two encodeEnum calls, a null status adds no entry at all, so this encoding
		// does not write the column. A non-null status is stored as its enum name, e.g.
		// FOREGROUND_UPDATE_NEEDED, which UpdateStatus.optionalValueOf reads back.
		if(updateStatus != null)
			values.put(COLUMN_UPDATE_STATUS, updateStatus.toString());
		values.put(COLUMN_RESUME_DATA, resumeData);
	}

	@Override
	public List<SystemMainLog> entityFromCursor(Cursor cursor) {
		List<SystemMainLog> entities = new ArrayList<SystemMainLog>();
		
		// Column positions are looked up once, before the loop. getColumnIndexOrThrow throws
		// IllegalArgumentException if the query did not select one of these twenty columns, so any
		// projection used with this method must include all of them.
		int index_id = cursor.getColumnIndexOrThrow(COLUMN_ID);
		int index_updateStartDate = cursor.getColumnIndexOrThrow(COLUMN_UPDATE_STARTED);
		int index_updateEndDate = cursor.getColumnIndexOrThrow(COLUMN_UPDATE_ENDED);
		int index_databaseVersion = cursor.getColumnIndexOrThrow(COLUMN_DATABASE_VERSION);
		int index_contentRevision = cursor.getColumnIndexOrThrow(COLUMN_CONTENT_REVISION);
		int index_fileName = cursor.getColumnIndexOrThrow(COLUMN_FILE_NAME);
		int index_moduleId = cursor.getColumnIndexOrThrow(COLUMN_MODULE_ID);
		int index_createdOn = cursor.getColumnIndexOrThrow(COLUMN_CREATED_ON);
		int index_revisionDate = cursor.getColumnIndexOrThrow(COLUMN_REVISION_DATE);
		int index_dbDate = cursor.getColumnIndexOrThrow(COLUMN_DB_DATE);
		int index_responseStatus = cursor.getColumnIndexOrThrow(COLUMN_RESPONSE_STATUS);
		int index_downloadTime = cursor.getColumnIndexOrThrow(COLUMN_DOWNLOAD_TIME);
		int index_updateTime = cursor.getColumnIndexOrThrow(COLUMN_UPDATE_TIME);
		int index_message = cursor.getColumnIndexOrThrow(COLUMN_MESSAGE);
		int index_isIncremental = cursor.getColumnIndexOrThrow(COLUMN_INCREMENTAL);
		int index_downloadId = cursor.getColumnIndexOrThrow(COLUMN_DOWNLOAD_ID);
		int index_updateSessionId = cursor.getColumnIndexOrThrow(COLUMN_UPDATE_SESSION_ID);
		int index_downloadStatus = cursor.getColumnIndexOrThrow(COLUMN_DOWNLOAD_STATUS);
		int index_updateStatus = cursor.getColumnIndexOrThrow(COLUMN_UPDATE_STATUS);
		int index_resumeData = cursor.getColumnIndexOrThrow(COLUMN_RESUME_DATA);
		
		// moveToNext advances from the cursor's current position, so rows already passed are
		// skipped. An empty cursor yields an empty list, and the cursor is not closed here.
		while(cursor.moveToNext()) {
			SystemMainLog log = new SystemMainLog();
			entities.add(log);
			log.id = cursor.getInt(index_id);
			log.updateStartDate = cursor.getString(index_updateStartDate);
			log.updateEndDate = cursor.getString(index_updateEndDate);
			log.databaseVersion = cursor.getString(index_databaseVersion);
			log.contentRevision = cursor.getInt(index_contentRevision);
			log.fileName = cursor.getString(index_fileName);
			log.moduleId = cursor.getString(index_moduleId);
			log.createdOn = cursor.getString(index_createdOn);
			log.revisionDate = cursor.getString(index_revisionDate);
			log.dbDate = cursor.getString(index_dbDate);
			log.responseStatus = ResponseStatus.optionalValueOf(cursor.getString(index_responseStatus));
			log.downloadTime = cursor.getInt(index_downloadTime);
			log.updateTime = cursor.getInt(index_updateTime);
			log.message = cursor.getString(index_message);
			// SQLite has no boolean type, so any nonzero integer reads as true.
			log.isIncremental = cursor.getInt(index_isIncremental) != 0;
			log.downloadId = cursor.getString(index_downloadId);
			log.updateSessionId = cursor.getString(index_updateSessionId);
			log.downloadStatus = DownloadStatus.optionalValueOf(cursor.getString(index_downloadStatus));
			// optionalValueOf maps a null column to a null field and otherwise calls valueOf,
			// which throws IllegalArgumentException for text that is not one of the three
			// UpdateStatus names.
			log.updateStatus = UpdateStatus.optionalValueOf(cursor.getString(index_updateStatus));
			log.resumeData = cursor.getString(index_resumeData);
		}
		
		return entities;
	}
	
	/**
	 * The statement has no IF NOT EXISTS, so running it on a database that already holds the table
	 * makes execSQL fail.
	 */
	public static void createTable(SQLiteDatabase db){
		String createTableSQL = "";
		createTableSQL += "CREATE TABLE " + SystemMainLog.TABLE;
		createTableSQL += " ( " + SystemMainLog.COLUMN_ID + " integer primary key autoincrement not null, ";
		createTableSQL += SystemMainLog.COLUMN_UPDATE_STARTED + " text, ";
		createTableSQL += SystemMainLog.COLUMN_UPDATE_ENDED + " text, ";
		createTableSQL += SystemMainLog.COLUMN_DATABASE_VERSION + " text not null, ";
		createTableSQL += SystemMainLog.COLUMN_CONTENT_REVISION + " integer not null, ";
		createTableSQL += SystemMainLog.COLUMN_FILE_NAME + " text not null, ";
		createTableSQL += SystemMainLog.COLUMN_MODULE_ID + " text not null, ";
		createTableSQL += SystemMainLog.COLUMN_CREATED_ON + " text not null, ";
		createTableSQL += SystemMainLog.COLUMN_REVISION_DATE + " text not null, ";
		createTableSQL += SystemMainLog.COLUMN_DB_DATE + " text not null, ";
		createTableSQL += SystemMainLog.COLUMN_RESPONSE_STATUS + " text, ";
		// The -1 defaults only take effect when an insert leaves these columns out, and encode
		// always supplies both of them.
		createTableSQL += SystemMainLog.COLUMN_DOWNLOAD_TIME + " integer not null default -1, ";
		createTableSQL += SystemMainLog.COLUMN_UPDATE_TIME + " integer not null default -1, ";
		createTableSQL += SystemMainLog.COLUMN_MESSAGE + " text, ";
		createTableSQL += SystemMainLog.COLUMN_INCREMENTAL + " integer not null, ";
		createTableSQL += SystemMainLog.COLUMN_DOWNLOAD_ID + " text, ";
		createTableSQL += SystemMainLog.COLUMN_UPDATE_SESSION_ID + " text not null, ";
		createTableSQL += SystemMainLog.COLUMN_DOWNLOAD_STATUS + " text, ";
		createTableSQL += SystemMainLog.COLUMN_UPDATE_STATUS + " text, ";
		createTableSQL += SystemMainLog.COLUMN_RESUME_DATA + " text)";
			
		db.execSQL(createTableSQL);
	}
}
