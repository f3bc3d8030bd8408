/*
 * Base helper over an SQLite connection that a subclass opens and stores in connection. The helper
 * is then used for transactions, entity inserts, whole-table reads and schema checks. Entities
 * describe themselves: each BaseEntity supplies its table name, key column and auto-increment
 * flag, writes its columns into ContentValues and builds entity lists from a cursor. Each query
 * here closes its cursor in finally before returning or throwing.
 */
package no.dordano.fkmobile.plugin.android.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.Collections;
import java.util.List;

import no.dordano.fkmobile.plugin.android.entity.BaseEntity;

import org.sqlite.database.SQLException;
import org.sqlite.database.sqlite.SQLiteDatabase;
import org.sqlite.database.sqlite.SQLiteOpenHelper;

public abstract class Database extends SQLiteOpenHelper {

	protected final String databaseName;
	/**
	 * Set by the subclass constructor; every method here dereferences it, so it must be assigned
	 * before any call.
	 */
	protected SQLiteDatabase connection;

	protected Database(Context context, String databaseName, SQLiteDatabase.CursorFactory factory, int dbVersion) {
		super(context, databaseName, factory, dbVersion);
		this.databaseName = databaseName;
	}

	/**
	 * Follows the SQLite transaction protocol: begin, then setTransactionSuccessful, then
	 * endTransaction, usually in finally. Ending without marking success rolls the work back.
	 */
	public void beginTransaction() {
		connection.beginTransaction();
	}

	public void setTransactionSuccessful() {
		connection.setTransactionSuccessful();
	}

	public void endTransaction() {
		connection.endTransaction();
	}

	public boolean inTransaction() {
		return connection.inTransaction();
	}
	
	/**
	 * Inserts one at a time through insert, so a subclass override of insert also applies here. A
	 * failure partway leaves earlier rows in place unless a transaction is open.
	 */
	public <T extends BaseEntity> void insertList(List<T> entities) {
		for (T entity : entities) {
			insert(entity);
		}
	}

	public <T extends BaseEntity> void insert(T entity) {
		ContentValues values = new ContentValues();
		entity.encode(values);
		// The key column is dropped for auto-increment entities so SQLite assigns the id instead
		// of using the encoded value.
		if (entity.isKeyAutoIncrement()) {
			values.remove(entity.getPrimaryKeyColumn());
		}
		// insertOrThrow already throws on constraint errors; the -1 check turns any remaining
		// failure signal into an SQLException.
		long result = connection.insertOrThrow(entity.getTableName(), null, values);
		if (result == -1) {
			throw new SQLException("Failed to insert into table " + entity.getTableName());
		}
	}

	/**
	 * Reads every row of the template's table and maps them with the template's own
	 * entityFromCursor. An empty table yields an immutable empty list.
	 */
	public <T extends BaseEntity> List<T> list(T template) {
		Cursor cursor = null;
		try {
			cursor = connection.query(template.getTableName(), null, null, null, null, null, null);
			if (cursor.getCount() > 0) {
				return template.entityFromCursor(cursor);
			}
			return Collections.<T> emptyList();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	public boolean tableExists(String table) {
		Cursor cursor = null;
		try {
			cursor = connection.rawQuery("PRAGMA table_info(" + table + ")", null);
			return (cursor.getCount() > 0);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	public int tableCount() {
		Cursor cursor = null;
		try {
			// Counts the rows in sqlite_master whose type is 'table', one per table in the file.
			cursor = connection.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
			return cursor.getCount();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

}
