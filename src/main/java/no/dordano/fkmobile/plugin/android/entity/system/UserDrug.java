/*
 * Keeps a set of varenummer strings, one per row of the single-column USER_DRUG table, through the
 * BaseEntity overrides. varenummer is both the only field and the primary key, and it is not
 * auto-incremented. The caller must therefore supply it, and inserting the same value twice
 * violates the key.
 */
package no.dordano.fkmobile.plugin.android.entity.system;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import no.dordano.fkmobile.plugin.android.entity.BaseEntity;

import org.sqlite.database.sqlite.SQLiteDatabase;

public class UserDrug extends BaseEntity {
	public static final String TABLE = "USER_DRUG";
	public static final String COLUMN_VARENUMMER = "VARENUMMER";
	public String varenummer;
	
	/**
	 * Used by entityFromCursor, which fills varenummer after creating each instance.
	 */
	public UserDrug() {
		
	}
	
	public UserDrug(String varenummer) {
		this.varenummer = varenummer;
	}
	
	@Override
	public String getTableName() {
		return TABLE;
	}

	@Override
	public String getPrimaryKeyColumn() {
		return COLUMN_VARENUMMER;
	}

	@Override
	public boolean isKeyAutoIncrement() {
		return false;
	}

	@Override
	public void encode(ContentValues values) {
		values.put(COLUMN_VARENUMMER, varenummer);
	}

	@Override
	public List<UserDrug> entityFromCursor(Cursor cursor) {
		List<UserDrug> entities = new ArrayList<UserDrug>();
		int index_varenummer = cursor.getColumnIndexOrThrow(COLUMN_VARENUMMER);
		
		while(cursor.moveToNext()) {
			UserDrug userDrug = new UserDrug();
			userDrug.varenummer = cursor.getString(index_varenummer);
			entities.add(userDrug);
		}
		
		return entities;
	}
	
	/**
	 * Plain CREATE TABLE with no IF NOT EXISTS, so it fails when USER_DRUG already exists.
	 */
	public static void createTable(SQLiteDatabase db){
		String sql = "";
		sql +=  "CREATE TABLE " + UserDrug.TABLE + " ( ";
		sql += UserDrug.COLUMN_VARENUMMER + " text primary key not null)";
			
		db.execSQL(sql);
	}
}
