/*
 * Counts the inserts, updates and deletes applied to one table for a given module id and version,
 * with a date stamp. The three-argument constructor fills in that identity and sets updateDate.
 * incCount then adds one to a counter for each operation. encode writes the totals as an
 * INCREMENTAL_UPDATE_STATISTICS row under an autoincrement id, and entityFromCursor reads such
 * rows back.
 */
package no.dordano.fkmobile.plugin.android.entity.system;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import no.dordano.fkmobile.plugin.android.entity.BaseEntity;
import no.dordano.fkmobile.plugin.android.incremental.OperationType;
import no.dordano.fkmobile.plugin.android.util.Utils;

import org.sqlite.database.sqlite.SQLiteDatabase;

public class IncrementalUpdateStatistics extends BaseEntity {
	
	public static final String TABLE = "INCREMENTAL_UPDATE_STATISTICS";
	public static final String COLUMN_ID = "ID";
	public static final String COLUMN_MODULE_ID = "MODULE_ID";
	public static final String COLUMN_MODULE_VERSION = "MODULE_VERSION";
	public static final String COLUMN_TABLE_NAME = "TABLE_NAME";
	public static final String COLUMN_INSERTCOUNT = "INSERT_COUNT";
	public static final String COLUMN_UPDATECOUNT = "UPDATE_COUNT";
	public static final String COLUMN_DELETECOUNT = "DELETE_COUNT";
	public static final String COLUMN_UPDATE_DATE = "UPDATE_DATE";
	
	public int id;
	public String moduleId;
	public String moduleVersion;
	public String tableName;
	public int insertCount;
	public int updateCount;
	public int deleteCount;
	public String updateDate;
	
	/**
	 * Used by entityFromCursor. It leaves updateDate and the names null and every counter at 0.
	 */
	public IncrementalUpdateStatistics() {	
	}

	public IncrementalUpdateStatistics(String moduleId, String moduleVersion, String tableName) {
		this.moduleId = moduleId;
		this.moduleVersion = moduleVersion;
		this.tableName = tableName;
		// Records the current time as text through Utils.getDateString, so the date marks when
		// this object was created, not when it is stored.
		this.updateDate = Utils.getDateString(Calendar.getInstance().getTime());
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
	public boolean isKeyAutoIncrement() {
		return true;
	}

	@Override
	public void encode(ContentValues values) {
		values.put(COLUMN_ID, id);
		values.put(COLUMN_MODULE_ID, moduleId);
		values.put(COLUMN_MODULE_VERSION, moduleVersion);
		values.put(COLUMN_TABLE_NAME, tableName);
		values.put(COLUMN_INSERTCOUNT, insertCount);
		values.put(COLUMN_UPDATECOUNT, updateCount);
		values.put(COLUMN_DELETECOUNT, deleteCount);
		values.put(COLUMN_UPDATE_DATE, updateDate);
	}

	@Override
	public List<IncrementalUpdateStatistics> entityFromCursor(Cursor cursor) {
		List<IncrementalUpdateStatistics> items = new ArrayList<IncrementalUpdateStatistics>();
		
		// All eight columns are required: if one is missing, getColumnIndexOrThrow throws
		// IllegalArgumentException before any row is read. An empty cursor gives an empty list.
		int idColumn = cursor.getColumnIndexOrThrow(COLUMN_ID);
		int moduleIdColumn = cursor.getColumnIndexOrThrow(COLUMN_MODULE_ID);
		int moduleVersionColumn = cursor.getColumnIndexOrThrow(COLUMN_MODULE_VERSION);
		int tableNameColumn = cursor.getColumnIndexOrThrow(COLUMN_TABLE_NAME);
		int insertCountColumn = cursor.getColumnIndexOrThrow(COLUMN_INSERTCOUNT);		
		int updateCountColumn = cursor.getColumnIndexOrThrow(COLUMN_UPDATECOUNT);
		int deleteCountColumn = cursor.getColumnIndexOrThrow(COLUMN_DELETECOUNT);
		int updateDateColumn = cursor.getColumnIndexOrThrow(COLUMN_UPDATE_DATE);
		
	
		while (cursor.moveToNext()) {
			IncrementalUpdateStatistics value = new IncrementalUpdateStatistics();
			value.id = cursor.getInt(idColumn);
			value.moduleId = cursor.getString(moduleIdColumn);
			value.moduleVersion = cursor.getString(moduleVersionColumn);
			value.tableName = cursor.getString(tableNameColumn);
			value.insertCount = cursor.getInt(insertCountColumn);
			value.updateCount = cursor.getInt(updateCountColumn);
			value.deleteCount = cursor.getInt(deleteCountColumn);
			value.updateDate = cursor.getString(updateDateColumn);
			
			items.add(value);
		}

		return items;
	}

	
	public static void createTable(SQLiteDatabase db) {
		// Every column is not null. The three-argument constructor sets moduleId, moduleVersion
		// and tableName from its arguments and updateDate from the clock, so passing null for any
		// of the first three makes the insert fail.
		String query = "CREATE TABLE " +  TABLE + " ( " + COLUMN_ID + " integer primary key autoincrement not null, ";
		query = query + COLUMN_MODULE_ID + " text not null, ";
		query = query + COLUMN_MODULE_VERSION + " text not null, ";
		query = query + COLUMN_TABLE_NAME + " text not null, ";
		query = query + COLUMN_INSERTCOUNT + " integer not null, ";
		query = query + COLUMN_UPDATECOUNT + " integer not null, ";
		query = query + COLUMN_DELETECOUNT + " integer not null, ";
		query = query + COLUMN_UPDATE_DATE + " text not null)";
		db.execSQL(query);
	}

	/**
	 * Each call adds one to the counter that matches the operation. For example, two INSERT calls
	 * and one DELETE leave insertCount 2, updateCount 0 and deleteCount 1. Any other
	 * OperationType, or null, changes nothing. A counter that passes Integer.MAX_VALUE wraps to a
	 * negative value.
	 */
	public void incCount(OperationType operation) {
		if (operation == OperationType.INSERT) {
		    insertCount++;	
		}
		else if (operation == OperationType.UPDATE) {
			updateCount++;
		}
		else if (operation == OperationType.DELETE) {
			deleteCount++;
		}			
	}
}
