/*
 * Reads rows of the METADATA table and never writes them. encode throws, and no primary key column
 * is declared. entityFromCursor copies the version and revision fields as they are. It cuts the
 * three date cells down to their part before the first dot and replaces hyphens with dots.
 * DB_STAGE is optional in the result set.
 */
package no.dordano.fkmobile.plugin.android.entity.module;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import no.dordano.fkmobile.plugin.android.entity.BaseEntity;
import no.dordano.fkmobile.plugin.android.util.Utils;

/**
 * The metadata module entity.
 */
public class Metadata extends BaseEntity {
	public static final String TABLE = "METADATA";

	public static final String COLUMN_DB_VERSION = "DB_VERSION";
	public static final String COLUMN_CONTENT_REVISION = "CONTENT_REVISION";
	public static final String COLUMN_DB_DATE = "DB_DATE";
	public static final String COLUMN_CONTENT_REVISION_DATE = "CONTENT_REVISION_DATE";
	public static final String COLUMN_DB_DISPLAY_DATE = "DB_DISPLAY_DATE";
	public static final String COLUMN_DB_STAGE = "DB_STAGE";

	public String dbVersion;
	public int contentRevision;
	public String dbDate;
	public String revisionDate;
	public String displayDate;
	public String dbStage;

	@Override
	public String getTableName() {
		return TABLE;
	}

	/**
	 * Returns null because the entity declares no key column. The table is only read.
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
	public List<Metadata> entityFromCursor(Cursor cursor) {
		List<Metadata> result = new ArrayList<>();

		// The first five columns are required, and getColumnIndexOrThrow fails if any is missing.
		// DB_STAGE uses getColumnIndex instead, which returns -1 when the column is absent.
		int dbVersion = cursor.getColumnIndexOrThrow(COLUMN_DB_VERSION);
		int contentRevision = cursor.getColumnIndexOrThrow(COLUMN_CONTENT_REVISION);
		int dbDate = cursor.getColumnIndexOrThrow(COLUMN_DB_DATE);
		int contentRevisionDate = cursor.getColumnIndexOrThrow(COLUMN_CONTENT_REVISION_DATE);
		int dbDisplayDate = cursor.getColumnIndexOrThrow(COLUMN_DB_DISPLAY_DATE);
		int dbStage = cursor.getColumnIndex(COLUMN_DB_STAGE);

		while (cursor.moveToNext()) {
			Metadata entity = new Metadata();
			entity.dbVersion = cursor.getString(dbVersion);
			entity.contentRevision = cursor.getInt(contentRevision);

			// Cuts the text at its first dot and turns hyphens into dots. For example, a value
			// shaped "yyyy-MM-dd HH:mm:ss.SSS" becomes "yyyy.MM.dd HH:mm:ss". Text with no dot
			// keeps its full length. When the check on the cell rejects it, the field stays null.
			String date = cursor.getString(dbDate);
			if (!Utils.isNullOrEmpty(date)) {
				entity.dbDate = date.split("\\.")[0].replace("-", ".");
			}
			date = cursor.getString(contentRevisionDate);
			if (!Utils.isNullOrEmpty(date)) {
				entity.revisionDate = date.split("\\.")[0].replace("-", ".");
			}

			date = cursor.getString(dbDisplayDate);
			if (!Utils.isNullOrEmpty(date)) {
				entity.displayDate = date.split("\\.")[0].replace("-", ".");
			}
			// When the query lacks DB_STAGE, dbStage stays null instead of the read failing.
			if (dbStage != -1) {
				entity.dbStage = cursor.getString(dbStage);
			}

			result.add(entity);
		}

		return result;
	}
}
