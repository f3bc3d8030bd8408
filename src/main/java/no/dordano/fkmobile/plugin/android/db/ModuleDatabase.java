/*
 * Opens one module's SQLite file with write-ahead logging and wraps the base helpers in
 * translateException. Runtime failures whose message contains code 11 or 14 therefore come back as
 * DatabaseMalformedException tagged with the module id, and other exceptions are rethrown
 * unchanged. Besides the inherited inserts and table reads, it reads the metadata row, log rows
 * after a given id, Varsel rows by FKID, raw SQL results and column types. The onCreate and
 * onUpgrade hooks are empty, so the file's tables are used as found.
 */
package no.dordano.fkmobile.plugin.android.db;

import android.content.Context;
import android.database.Cursor;

import java.util.List;

import no.dordano.fkmobile.plugin.android.UpdatePluginException;
import no.dordano.fkmobile.plugin.android.entity.BaseEntity;
import no.dordano.fkmobile.plugin.android.entity.module.FKMainLog;
import no.dordano.fkmobile.plugin.android.entity.module.Metadata;
import no.dordano.fkmobile.plugin.android.entity.module.Varsel;
import no.dordano.fkmobile.plugin.android.entity.module.VarselReference;

import org.sqlite.database.sqlite.SQLiteDatabase;

public class ModuleDatabase extends Database {

	private static final int DATABASE_VERSION = 1;
	
	private String moduleId;

	/**
	 * The open happens in the constructor, so a corrupt or unreadable file fails here, before the
	 * object can be used. databaseFile is passed to the helper as the database name.
	 */
	public ModuleDatabase(Context context, String moduleId, String databaseFile, boolean write) {
		super(context, databaseFile, null, DATABASE_VERSION);
		this.moduleId = moduleId;
		try {
			// Write-ahead logging lets readers run alongside a writer. A negative cache_size is in
			// KiB, so -51200 asks for 51200 KiB (50 MiB) of page cache, and temp_store=2 keeps
			// temporary tables in memory.
			connection = write ? getWritableDatabase() : getReadableDatabase();
			connection.enableWriteAheadLogging();
			connection.execSQL("PRAGMA cache_size=-51200");
			connection.execSQL("PRAGMA temp_store=2");
		} catch (RuntimeException e) {
			throw translateException(e);
		}
	}
	
	public void createLogTable() {
		FKMainLog.createTable(connection);
	}
	
	/**
	 * Overrides the base insert, so insertList, which calls insert, also gets the exception
	 * translation.
	 */
	public <T extends BaseEntity> void insert(T entity) {
		try {
			super.insert(entity);
		} catch (RuntimeException e) {
			throw translateException(e);
		}
	}

	public boolean tableExists(String table) {
		try {
			return super.tableExists(table);
		} catch (RuntimeException e) {
			throw translateException(e);
		}
	}
	
	public int tableCount() {
		try {
			return super.tableCount();
		} catch (RuntimeException e) {
			throw translateException(e);
		}
	}

	/**
	 * Returns the first Metadata row. An empty table raises UpdatePluginException, which also
	 * passes through translateException before leaving.
	 */
	public Metadata getMetadata() {
		Cursor cursor = null;
		try {
			cursor = connection.query(Metadata.TABLE, null, null, null, null, null, null);
			if (cursor.getCount() > 0) {
				return new Metadata().entityFromCursor(cursor).get(0);
			}
			throw new UpdatePluginException("Metadata not found: " + databaseName);
		} catch (RuntimeException e) {
			throw translateException(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Deletes every row in the log table; unlike most methods here, errors are not translated.
	 */
	public void clearLogTable() {
		connection.delete(FKMainLog.TABLE, null, null);
	}

	/**
	 * Replaces the base exclusive begin with a non-exclusive (immediate) one, so under write-ahead
	 * logging readers are not blocked while the transaction runs.
	 */
	public void beginTransaction() {
		try {
			connection.beginTransactionNonExclusive();
		} catch (RuntimeException e) {
			throw translateException(e);
		}
	}

	public void endTransaction() {
		try {
			connection.endTransaction();
		} catch (RuntimeException e) {
			throw translateException(e);
		}
	}
	
	public void executeQuery(String sql, Object[] args) {
		try {
			connection.execSQL(sql, args);
		} catch (RuntimeException e) {
			throw translateException(e);
		}
	}
	
	/**
	 * rawQuery only binds strings, so each argument goes through toString; a null argument stays
	 * null. Null or empty args run the SQL with no bindings.
	 */
	public Cursor executeSelect(String sql, Object[] args) {
		try {
			if (args == null || args.length == 0) {
				return connection.rawQuery(sql, null);
			} else {
				String[] argsStr = new String[args.length];
				for (int i=0; i < args.length; i++) {
					argsStr[i] = args[i] == null ? null : args[i].toString();
				}
				return connection.rawQuery(sql, argsStr);
			}
		} catch (RuntimeException e) {
			throw translateException(e);
		}
	}

	/**
	 * The result list comes from entityFromCursor even when no row matches, unlike list, which
	 * returns its own empty list.
	 */
	public List<FKMainLog> getAllFKMainLogTransaction(int startingId) {
		Cursor cursor = null;
		try {
			FKMainLog fkMainLogTemplate = new FKMainLog();
			// -2 selects every row, and any other value keeps only the rows with ID > startingId.
			if (startingId == -2) {
				cursor = connection.query(fkMainLogTemplate.getTableName(), null, null, null, null, null, null);
			} else {
				cursor = connection.query(fkMainLogTemplate.getTableName(), null, "ID > ?", new String[]{String.valueOf(startingId)}, null, null, null);
			}
			return fkMainLogTemplate.entityFromCursor(cursor);
		} catch (RuntimeException e) {
			throw translateException(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

	}

	public List<Varsel> getVarsels() {
		return list(new Varsel());
	}
	
	public List<VarselReference> getVarselReferences() {
		return list(new VarselReference());
	}
	
	public <T extends BaseEntity> List<T> list(T template) {
		try {
			return super.list(template);
		} catch (RuntimeException e) {
			throw translateException(e);
		}
	}  
  
	/**
	 * Returns the first row whose FKID equals fkid, or null when there is none.
	 */
	public Varsel getVarselByFkId(String fkid) {
		Cursor cursor = null;
		try {
			cursor = connection.query(Varsel.TABLE, null, "FKID = ?", new String[]{fkid}, null, null, null);
			if (cursor.getCount() > 0) {
				return new Varsel().entityFromCursor(cursor).get(0);
			}
			return null;
		} catch (RuntimeException e) {
			throw translateException(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	
	/**
	 * @return cursor field value type
	 */
	public int getColumnType(String tableName, String columnName) {
		Cursor cursor = null;
		try {
			cursor = executeSelect(String.format("SELECT %s FROM %s LIMIT 1", columnName, tableName), null);
			if(!cursor.moveToNext()) {
				return -1;
			}
			return cursor.getType(cursor.getColumnIndexOrThrow(columnName));
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Left empty: version 1 never triggers an upgrade, and no schema is created when the file is
	 * opened.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Wraps malformed-database errors with the module id and the original as cause; any other
	 * exception comes back as the same object.
	 */
	private RuntimeException translateException(RuntimeException e) {
		if (ModuleDatabase.isDatabaseMalformed(e)) {
			return new DatabaseMalformedException(moduleId, e.getMessage(), e);
		}
		return e;
	}

	/**
	 * Matches on message text only: a message containing "(code 11)" or "(code 14)" counts. A null
	 * message makes contains throw NullPointerException.
	 */
	public static boolean isDatabaseMalformed(Exception e) {
		String error = e.getMessage();
		if (error.contains("(code 11)") || error.contains("(code 14)")) {
			return true;
		}
		return false;
	}
}
