/*
 * Maps rows of the FK_MAIN_LOG table to FKMainLog objects and back, and creates that table.
 * createTable defines the schema, encode turns an instance into ContentValues for a write, and
 * entityFromCursor builds instances from a query result. All three use the same COLUMN_ constants,
 * so a column renamed or added in one must be changed in the other two. UPDATETIME is stored and
 * read as plain text, not through the UTC date helpers in BaseEntity.
 */
package no.dordano.fkmobile.plugin.android.entity.module;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import no.dordano.fkmobile.plugin.android.entity.BaseEntity;

import org.sqlite.database.sqlite.SQLiteDatabase;

public class FKMainLog extends BaseEntity {
	public static final String TABLE = "FK_MAIN_LOG";

	public static final String COLUMN_ID = "ID";
	public static final String COLUMN_FK_ID = "FKID";
	public static final String COLUMN_OBJECT_TYPE = "OBJECTTYPE";
	public static final String COLUMN_ROW_CHECKSUM = "ROWCHECKSUM";
	public static final String COLUMN_TITLE = "TITLE";
	public static final String COLUMN_ROW_CONTENT = "ROWCONTENT";
	public static final String COLUMN_TABLE_NAME = "TABLENAME";
	public static final String COLUMN_UPDATE_TYPE = "UPDATETYPE";
	public static final String COLUMN_UPDATE_TIME = "UPDATETIME";
	public static final String COLUMN_SYSTEM_MAIN_LOG_ID = "SYSTEMMAINLOGID";

	public int id;
	public String fkId;
	public String objectType;
	public String rowChecksum;
	public String title;
	public String rowContent;
	public String tableName;
	public String updateType;
	public String updateTime;
	public int systemMainLogId;

	@Override
	public String getTableName() {
		return TABLE;
	}

	@Override
	public String getPrimaryKeyColumn() {
		return COLUMN_ID;
	}

	/**
	 * The table declares ID as integer primary key autoincrement, so the database assigns the key.
	 */
	@Override
	public boolean isKeyAutoIncrement() {
		return true;
	}

	/**
	 * Writes every field, ID included, under its column name. A new instance has id 0 because the
	 * int field defaults to zero.
	 */
	@Override
	public void encode(ContentValues values) {
		values.put(COLUMN_ID, id);
		values.put(COLUMN_FK_ID, fkId);
		values.put(COLUMN_OBJECT_TYPE, objectType);
		values.put(COLUMN_ROW_CHECKSUM, rowChecksum);
		values.put(COLUMN_TITLE, title);
		values.put(COLUMN_ROW_CONTENT, rowContent);
		values.put(COLUMN_TABLE_NAME, tableName);
		values.put(COLUMN_UPDATE_TYPE, updateType);
		values.put(COLUMN_UPDATE_TIME, updateTime);
		values.put(COLUMN_SYSTEM_MAIN_LOG_ID, systemMainLogId);
	}

	/**
	 * Column indices are looked up once, before the loop, and reused for every row.
	 * getColumnIndexOrThrow throws IllegalArgumentException if the query did not select one of the
	 * ten columns. The loop starts from the cursor's current position, so a fresh cursor gives
	 * every row. A cursor that has already been moved gives only the rows after its position.
	 */
	@Override
	public List<FKMainLog> entityFromCursor(Cursor cursor) {
		List<FKMainLog> fkMainLogs = new ArrayList<>();

		int id = cursor.getColumnIndexOrThrow(COLUMN_ID);
		int fkId = cursor.getColumnIndexOrThrow(COLUMN_FK_ID);
		int objectType = cursor.getColumnIndexOrThrow(COLUMN_OBJECT_TYPE);
		int rowChecksum = cursor.getColumnIndexOrThrow(COLUMN_ROW_CHECKSUM);
		int title = cursor.getColumnIndexOrThrow(COLUMN_TITLE);
		int rowContent = cursor.getColumnIndexOrThrow(COLUMN_ROW_CONTENT);
		int tableName = cursor.getColumnIndexOrThrow(COLUMN_TABLE_NAME);
		int updateType = cursor.getColumnIndexOrThrow(COLUMN_UPDATE_TYPE);
		int updateTime = cursor.getColumnIndexOrThrow(COLUMN_UPDATE_TIME);
		int systemMainLogId = cursor.getColumnIndexOrThrow(COLUMN_SYSTEM_MAIN_LOG_ID);

		while (cursor.moveToNext()) {
			FKMainLog fkMainLog = new FKMainLog();
			fkMainLog.id = cursor.getInt(id);
			fkMainLog.fkId = cursor.getString(fkId);
			fkMainLog.objectType = cursor.getString(objectType);
			fkMainLog.rowChecksum = cursor.getString(rowChecksum);
			fkMainLog.title = cursor.getString(title);
			fkMainLog.rowContent = cursor.getString(rowContent);
			fkMainLog.tableName = cursor.getString(tableName);
			fkMainLog.updateType = cursor.getString(updateType);
			fkMainLog.updateTime = cursor.getString(updateTime);
			fkMainLog.systemMainLogId = cursor.getInt(systemMainLogId);

			fkMainLogs.add(fkMainLog);
		}
		return fkMainLogs;
	}

	/**
	 * Builds the CREATE TABLE statement and runs it. There is no IF NOT EXISTS clause, so SQLite
	 * raises an error if FK_MAIN_LOG already exists. Callers must run this only on a database that
	 * lacks the table.
	 */
	public static void createTable(SQLiteDatabase db) {
		String query = "CREATE TABLE " + TABLE + " ( ";
		query += COLUMN_ID + " integer primary key autoincrement, ";
		query += COLUMN_FK_ID + " text, ";
		query += COLUMN_OBJECT_TYPE + " text, ";
		query += COLUMN_ROW_CHECKSUM + " text, ";
		query += COLUMN_TITLE + " text, ";
		query += COLUMN_ROW_CONTENT + " text, ";
		query += COLUMN_TABLE_NAME + " text, ";
		query += COLUMN_UPDATE_TYPE + " text, ";
		query += COLUMN_UPDATE_TIME + " text, ";
		query += COLUMN_SYSTEM_MAIN_LOG_ID + " integer" + ")";

		db.execSQL(query);
	}
}
