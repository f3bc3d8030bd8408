/*
 * Maps rows of the ALERTED_DRUG table to and from AlertedDrug objects, each pairing a varenummer
 * with a varsel FK id. encode copies both fields into ContentValues, entityFromCursor reads the
 * cursor's rows into a list, and createTable builds the table with no primary key.
 */
package no.dordano.fkmobile.plugin.android.entity.system;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import no.dordano.fkmobile.plugin.android.entity.BaseEntity;

import org.sqlite.database.sqlite.SQLiteDatabase;

public class AlertedDrug extends BaseEntity {
	
	public static final String TABLE = "ALERTED_DRUG";
	public static final String COLUMN_VARSEL_FKID = "VARSEL_FKID";
	public static final String COLUMN_VARENUMMER = "VARENUMMER";
	
	public String varenummer;
	public String varselFkId;
	
	public AlertedDrug() {		
	}
	
	public AlertedDrug(String varenummer, String varselFkId) {
		this.varenummer = varenummer;
		this.varselFkId = varselFkId;
	}
	
	@Override
	public String getTableName() {
		return TABLE;
	}

	@Override
	public void encode(ContentValues values) {		
		values.put(COLUMN_VARENUMMER, varenummer);
		values.put(COLUMN_VARSEL_FKID, varselFkId);
	}

	/**
	 * Both column indexes are looked up once before the loop, and getColumnIndexOrThrow throws
	 * IllegalArgumentException if either column is missing. On a fresh cursor every row is read,
	 * and an empty cursor gives an empty list.
	 */
	@Override
	public List<AlertedDrug> entityFromCursor(Cursor cursor) {
		List<AlertedDrug> items = new ArrayList<AlertedDrug>();
		int varenummerColumn = cursor.getColumnIndexOrThrow(COLUMN_VARENUMMER);
		int varselFkIdColumn = cursor.getColumnIndexOrThrow(COLUMN_VARSEL_FKID);		
		while (cursor.moveToNext()) {
			AlertedDrug value = new AlertedDrug();
			value.varenummer = cursor.getString(varenummerColumn);
			value.varselFkId = cursor.getString(varselFkIdColumn);
			items.add(value);
		}
		return items;
	}
	
	public static void createTable(SQLiteDatabase db) {
		// VARSEL_FKID is not null, so SQLite rejects a row whose varselFkId is null. VARENUMMER
		// may be null.
		String query = "CREATE TABLE " +  TABLE + " (" + COLUMN_VARSEL_FKID + " text not null, ";
		query = query + COLUMN_VARENUMMER + " text)";
		db.execSQL(query);
	}

	@Override
	public boolean isKeyAutoIncrement() {
		return false;
	}

	@Override
	public String getPrimaryKeyColumn() {
		return null;
	}

}
