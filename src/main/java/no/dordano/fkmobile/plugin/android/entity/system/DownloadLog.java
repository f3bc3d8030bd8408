/*
 * Stores download log entries in DOWNLOAD_LOG: date, update type, response status, description,
 * connection type, OS and application versions, a code, and whether the entry was sent to the
 * server. The type is stored as the integer from UpdateType.getCode, and the status goes through
 * encodeEnum. entityFromCursor turns them back with UpdateType.parse and
 * ResponseStatus.optionalValueOf. The id is an autoincrement integer key.
 */
package no.dordano.fkmobile.plugin.android.entity.system;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import no.dordano.fkmobile.plugin.android.entity.BaseEntity;

import org.sqlite.database.sqlite.SQLiteDatabase;

public class DownloadLog extends BaseEntity {

	public static final String TABLE = "DOWNLOAD_LOG";
	public static final String COLUMN_ID = "ID"; 
	public static final String COLUMN_DOWNLOAD_DATE = "DOWNLOAD_DATE"; 
	public static final String COLUMN_TYPE = "TYPE"; 
	public static final String COLUMN_STATUS = "STATUS"; 
	public static final String COLUMN_DESCRIPTION = "DESCRIPTION"; 
	public static final String COLUMN_INTERNETCONNECTION_TYPE = "INTERNET_CONNECTION_TYPE"; 
	public static final String COLUMN_OS_VERSION = "OS_VERSION"; 
	public static final String COLUMN_APPLICATION_VERSION = "APPLICATION_VERSION"; 
	public static final String COLUMN_CODE = "CODE"; 
	public static final String COLUMN_SENT_TO_SERVER = "SENT_TO_SERVER"; 
	
	/**
	 * This is filled from the generated key when a row is read back; on a new object it is 0.
	 */
	public int id;
	
	public String downloadDate;	
	public UpdateType type;	
	
	public ResponseStatus status;
	public String description;
	public int internetConnectionType;
	public String osVersion;
	public String applicationVersion;
	public String code;	
	/**
	 * Stored in an integer column, and entityFromCursor treats any non-zero value as true.
	 */
	public boolean isSentToServer;
	
	@Override
	public boolean isKeyAutoIncrement() {
		return true;
	}

	@Override
	public String getTableName() {
		return TABLE;
	}
	
	@Override
	public String getPrimaryKeyColumn() {
		return COLUMN_ID;
	}

	@Override
	public void encode(ContentValues values) {
		values.put(COLUMN_ID, this.id);
		values.put(COLUMN_DOWNLOAD_DATE, downloadDate);
		
		// When type is null, the TYPE key is left out of the values instead of being written as
		// null. The column is declared not null.
		if (this.type != null) {
			values.put(COLUMN_TYPE, type.getCode());
		}
		
		// encodeEnum is inherited. The text it stores is later passed to
		// ResponseStatus.optionalValueOf, so the two must use the same form.
		values.put(COLUMN_STATUS, encodeEnum(status));
		values.put(COLUMN_DESCRIPTION, description);
		values.put(COLUMN_INTERNETCONNECTION_TYPE, internetConnectionType);
		values.put(COLUMN_OS_VERSION, osVersion);
		values.put(COLUMN_APPLICATION_VERSION, applicationVersion);
		values.put(COLUMN_CODE, code);
		values.put(COLUMN_SENT_TO_SERVER, isSentToServer);
	}

	@Override
	public List<DownloadLog> entityFromCursor(Cursor cursor) {
		List<DownloadLog> items = new ArrayList<DownloadLog>();
		// Each of the ten columns is required: if one is missing, getColumnIndexOrThrow throws
		// IllegalArgumentException before any row is read.
		int idColumn = cursor.getColumnIndexOrThrow(COLUMN_ID);
		int downloadDateColumn = cursor.getColumnIndexOrThrow(COLUMN_DOWNLOAD_DATE);
		int typeColumn = cursor.getColumnIndexOrThrow(COLUMN_TYPE);
		int statusColumn = cursor.getColumnIndexOrThrow(COLUMN_STATUS);
		int descriptionColumn = cursor.getColumnIndexOrThrow(COLUMN_DESCRIPTION);
		int internetConnectionTypeColumn = cursor.getColumnIndexOrThrow(COLUMN_INTERNETCONNECTION_TYPE);
		int osVersionColumn = cursor.getColumnIndexOrThrow(COLUMN_OS_VERSION);
		int applicationVersionColumn = cursor.getColumnIndexOrThrow(COLUMN_APPLICATION_VERSION);
		int codeColumn = cursor.getColumnIndexOrThrow(COLUMN_CODE);
		int sentToServerColumn = cursor.getColumnIndexOrThrow(COLUMN_SENT_TO_SERVER);		
		
		while (cursor.moveToNext()) {
			DownloadLog value = new DownloadLog();
			value.id = cursor.getInt(idColumn);
			value.downloadDate = cursor.getString(downloadDateColumn);
			// The stored integer is the getCode value written by encode, and UpdateType.parse
			// turns it back into a type.
			value.type = UpdateType.parse(cursor.getInt(typeColumn));
			value.status = ResponseStatus.optionalValueOf(cursor.getString(statusColumn));
			value.description = cursor.getString(descriptionColumn);
			value.internetConnectionType = cursor.getInt(internetConnectionTypeColumn);
			value.osVersion = cursor.getString(osVersionColumn);
			value.applicationVersion = cursor.getString(applicationVersionColumn);
			value.code = cursor.getString(codeColumn);
			value.isSentToServer = cursor.getInt(sentToServerColumn) != 0;
			
			items.add(value);			
		}
		
		return items;	
	}
	
	public static void createTable(SQLiteDatabase db) {
		// Every column is not null, so description, code and both version fields must be set
		// before inserting. ID is the only value SQLite generates.
		String query = "CREATE TABLE " +  TABLE + " ( " + COLUMN_ID + " integer primary key autoincrement not null, ";
		query = query + COLUMN_DOWNLOAD_DATE + " text not null, ";
		query = query + COLUMN_TYPE + " integer not null, ";
		query = query + COLUMN_STATUS + " text not null, ";
		query = query + COLUMN_DESCRIPTION + " text not null, ";
		query = query + COLUMN_INTERNETCONNECTION_TYPE + " integer not null, ";
		query = query + COLUMN_OS_VERSION + " text not null, ";
		query = query + COLUMN_APPLICATION_VERSION + " text not null, ";
		query = query + COLUMN_CODE + " text not null, ";
		query = query + COLUMN_SENT_TO_SERVER + " integer not null)";
		
		db.execSQL(query);
	}
	
}
