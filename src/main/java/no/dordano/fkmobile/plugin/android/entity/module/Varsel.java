/*
 * Reads rows of the VARSEL table into Varsel objects, keyed by FKID, and never writes them back.
 * One private parser turns the current cursor row into an instance, given column indices.
 * entityFromCursor resolves those indices once and calls the parser for each row. The public
 * parseEntity resolves them on every call, for reading a single row.
 */
package no.dordano.fkmobile.plugin.android.entity.module;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import no.dordano.fkmobile.plugin.android.entity.BaseEntity;

/**
 * The 'varsel' module entity.
 */
public class Varsel extends BaseEntity {
	public static final String TABLE = "VARSEL";

	public static final String COLUMN_FKID = "FKID";
	public static final String COLUMN_HEAD = "HEAD";
	public static final String COLUMN_DATE_TO = "DATE_TO";
	public static final String COLUMN_ALERT = "ALERT";

	public String fkId;
	public String head;
	public String dateTo;
	public boolean isAlert;

	@Override
	public String getTableName() {
		return TABLE;
	}

	@Override
	public String getPrimaryKeyColumn() {
		return COLUMN_FKID;
	}

	@Override
	public boolean isKeyAutoIncrement() {
		return false;
	}

	/**
	 * Always throws, so this entity cannot be inserted or updated.
	 */
	@Override
	public void encode(ContentValues values) {
		throw new UnsupportedOperationException("Table " + TABLE + " is read only!");
	}

	@Override
	public List<Varsel> entityFromCursor(Cursor cursor) {
		List<Varsel> result = new ArrayList<>();

		// All four columns are required. A missing one throws IllegalArgumentException before any
		// row is read.
		int fkid = cursor.getColumnIndexOrThrow(COLUMN_FKID);
		int head = cursor.getColumnIndexOrThrow(COLUMN_HEAD);
		int dateTo = cursor.getColumnIndexOrThrow(COLUMN_DATE_TO);
		int isAlert = cursor.getColumnIndexOrThrow(COLUMN_ALERT);

		while (cursor.moveToNext()) {
			result.add(parseEntity(cursor, fkid, head, dateTo, isAlert));
		}

		return result;
	}

	/**
	 * Parse {@link Varsel} instance from cursor data record.
	 * <p>
	 * Method expects that all required columns are present, otherwise IllegalArgumentException is thrown.
	 *
	 * @param cursor the data set
	 * @return the parsed instance
	 */
	public static Varsel parseEntity(Cursor cursor) {
		return parseEntity(cursor,
				cursor.getColumnIndexOrThrow(COLUMN_FKID),
				cursor.getColumnIndexOrThrow(COLUMN_HEAD),
				cursor.getColumnIndexOrThrow(COLUMN_DATE_TO),
				cursor.getColumnIndexOrThrow(COLUMN_ALERT));
	}

	private static Varsel parseEntity(Cursor cursor, int fkid, int head, int dateTo, int isAlert) {
		Varsel entity = new Varsel();
		entity.fkId = cursor.getString(fkid);
		entity.head = cursor.getString(head);
		entity.dateTo = cursor.getString(dateTo);
		// Stored as an integer. Any non-zero value, such as 1 or -1, counts as true, and only 0
		// counts as false.
		entity.isAlert = cursor.getInt(isAlert) != 0;
		return entity;
	}
}
