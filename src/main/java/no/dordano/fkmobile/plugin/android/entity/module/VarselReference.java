/*
 * Reads rows of the VARSEL_REFERENCE table, each linking a varsel FKID to a text value, and never
 * writes them back. Parsing follows the Varsel pattern. A private overload reads one row with
 * column indices it is given. entityFromCursor resolves the two indices once and calls it for each
 * remaining row. The public parseEntity resolves them per call and reads only the current row.
 */
package no.dordano.fkmobile.plugin.android.entity.module;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import no.dordano.fkmobile.plugin.android.entity.BaseEntity;

/**
 * The 'varsel_reference' module entity.
 */
public class VarselReference extends BaseEntity {
	public static final String TABLE = "VARSEL_REFERENCE";

	public static final String COLUMN_VARSEL_FKID = "VARSEL_FKID";
	public static final String COLUMN_VARENUMMERS = "VARENUMMERS";

	public String varselFkId;
	public String varenummers;

	@Override
	public String getTableName() {
		return TABLE;
	}

	/**
	 * Returns null because no key column is declared.
	 */
	@Override
	public String getPrimaryKeyColumn() {
		return null;
	}

	@Override
	public boolean isKeyAutoIncrement() {
		return false;
	}

	@Override
	public void encode(ContentValues values) {
		throw new UnsupportedOperationException("Table " + TABLE + " is read only!");
	}

	@Override
	public List<VarselReference> entityFromCursor(Cursor cursor) {
		List<VarselReference> result = new ArrayList<>();

		// Both columns must be present in the result set, or getColumnIndexOrThrow throws before
		// any row is read.
		int varselId = cursor.getColumnIndexOrThrow(COLUMN_VARSEL_FKID);
		int varenummers = cursor.getColumnIndexOrThrow(COLUMN_VARENUMMERS);

		while (cursor.moveToNext()) {
			result.add(parseEntity(cursor, varselId, varenummers));
		}

		return result;
	}

	/**
	 * Parse {@link VarselReference} instance from cursor data record.
	 * <p>
	 * Method expects that all required columns are present, otherwise IllegalArgumentException is thrown.
	 *
	 * @param cursor the data set
	 * @return the parsed instance
	 */
	public static VarselReference parseEntity(Cursor cursor) {
		return parseEntity(cursor,
				cursor.getColumnIndexOrThrow(COLUMN_VARSEL_FKID),
				cursor.getColumnIndexOrThrow(COLUMN_VARENUMMERS));
	}

	private static VarselReference parseEntity(Cursor cursor, int varselFkid, int varenummers) {
		VarselReference entity = new VarselReference();
		// Both fields are copied as raw strings with no parsing or splitting.
		entity.varselFkId = cursor.getString(varselFkid);
		entity.varenummers = cursor.getString(varenummers);
		return entity;
	}
}
