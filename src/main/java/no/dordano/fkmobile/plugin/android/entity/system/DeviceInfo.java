/*
 * Persists a description of the device as one DEVICE_INFO row keyed by a text id: OS type and
 * version, manufacturer, model, brand, and created and updated stamps. encode writes all eight
 * fields to ContentValues, entityFromCursor reads them back, and createTable defines the matching
 * columns.
 */
package no.dordano.fkmobile.plugin.android.entity.system;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import no.dordano.fkmobile.plugin.android.entity.BaseEntity;

import org.sqlite.database.sqlite.SQLiteDatabase;

public class DeviceInfo extends BaseEntity {

	public static final String TABLE = "DEVICE_INFO";
	public static final String COLUMN_ID = "ID";
	public static final String COLUMN_CREATED = "CREATED";
	public static final String COLUMN_OS_TYPE = "OS_TYPE";
	public static final String COLUMN_OS_VERSION = "OS_VERSION";
	public static final String COLUMN_MANUFACTURER = "MANUFACTURER";
	public static final String COLUMN_MODEL = "MODEL";
	public static final String COLUMN_BRAND = "BRAND";
	public static final String COLUMN_UPDATED = "UPDATED";
	
	/**
	 * The key is never generated, because isKeyAutoIncrement returns false, so the caller must set
	 * id before the row is stored.
	 */
	public String id;
	public String created;
	public String osType;
	public String osVersion;
	public String manufacturer;
	public String model;
	public String brand;
	public String updated;
	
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
		return false;
	}

	@Override
	public void encode(ContentValues values) {
		values.put(COLUMN_ID, id);
		values.put(COLUMN_CREATED, created);
		values.put(COLUMN_OS_TYPE, osType);
		values.put(COLUMN_OS_VERSION, osVersion);
		values.put(COLUMN_MANUFACTURER, manufacturer);
		values.put(COLUMN_MODEL, model);
		values.put(COLUMN_BRAND, brand);
		values.put(COLUMN_UPDATED, updated);
	}

	@Override
	public List<DeviceInfo> entityFromCursor(Cursor cursor) {
		
		List<DeviceInfo> items = new ArrayList<DeviceInfo>();
		// All eight columns are required: if any is missing, getColumnIndexOrThrow throws
		// IllegalArgumentException before any row is read. Every field is read as a string, so
		// created and updated keep whatever text was stored.
		int idColumn = cursor.getColumnIndexOrThrow(COLUMN_ID);
		int createdColumn = cursor.getColumnIndexOrThrow(COLUMN_CREATED);
		int osTypeColumn = cursor.getColumnIndexOrThrow(COLUMN_OS_TYPE);
		int osVersionColumn = cursor.getColumnIndexOrThrow(COLUMN_OS_VERSION);
		int manufacturerColumn = cursor.getColumnIndexOrThrow(COLUMN_MANUFACTURER);
		int modelColumn = cursor.getColumnIndexOrThrow(COLUMN_MODEL);
		int brandColumn = cursor.getColumnIndexOrThrow(COLUMN_BRAND);
		int updatedColumn = cursor.getColumnIndexOrThrow(COLUMN_UPDATED);
		
		// The loop starts from the cursor's current position. On a fresh cursor that position is
		// before the first row, so every row is read, and an empty result gives an empty list.
		while (cursor.moveToNext()) {
			DeviceInfo value = new DeviceInfo();
			value.id = cursor.getString(idColumn);
			value.created = cursor.getString(createdColumn);
			value.osType = cursor.getString(osTypeColumn);
			value.osVersion = cursor.getString(osVersionColumn);
			value.manufacturer = cursor.getString(manufacturerColumn);
			value.model = cursor.getString(modelColumn);
			value.brand = cursor.getString(brandColumn);
			value.updated = cursor.getString(updatedColumn);
			
			items.add(value);
		}
		
		return items;
	}
	
	public static void createTable(SQLiteDatabase db) {
		// BRAND is the only nullable column. A null in any other field, id included, makes the
		// insert fail its not null constraint.
		String query = "CREATE TABLE " +  TABLE + " ( " + COLUMN_ID + " text primary key not null, ";
		query = query + COLUMN_CREATED + " text not null, ";
		query = query + COLUMN_OS_TYPE + " text not null, ";
		query = query + COLUMN_OS_VERSION + " text not null, ";
		query = query + COLUMN_MANUFACTURER + " text not null, ";
		query = query + COLUMN_MODEL + " text not null, ";
		query = query + COLUMN_BRAND + " text, ";
		query = query + COLUMN_UPDATED + " text not null)";
		db.execSQL(query);
	}
	
}
