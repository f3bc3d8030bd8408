/*
 * Keeps the app's system records in one SQLite database: settings, app info, modules, update,
 * download and detailed logs, user and alerted drugs, and device info. The constructor opens a
 * writable connection, and every method then works on the inherited `connection`. Entities turn
 * into rows through `encode` into `ContentValues`, and back into entity lists through
 * `entityFromCursor`. Each read closes its cursor in a `finally` block. Multi-step replacements
 * run inside a transaction, so a failure part-way rolls back the earlier delete.
 */
package no.dordano.fkmobile.plugin.android.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import no.dordano.fkmobile.plugin.android.entity.BaseEntity;
import no.dordano.fkmobile.plugin.android.entity.system.AlertedDrug;
import no.dordano.fkmobile.plugin.android.entity.system.AppInfo;
import no.dordano.fkmobile.plugin.android.entity.system.DeviceInfo;
import no.dordano.fkmobile.plugin.android.entity.system.DownloadLog;
import no.dordano.fkmobile.plugin.android.entity.system.IncrementalUpdateStatistics;
import no.dordano.fkmobile.plugin.android.entity.system.ModuleDetailedLog;
import no.dordano.fkmobile.plugin.android.entity.system.ModuleUpdateType;
import no.dordano.fkmobile.plugin.android.entity.system.Modules;
import no.dordano.fkmobile.plugin.android.entity.system.Patch;
import no.dordano.fkmobile.plugin.android.entity.system.Setting;
import no.dordano.fkmobile.plugin.android.entity.system.SystemMainLog;
import no.dordano.fkmobile.plugin.android.entity.system.UpdateLog;
import no.dordano.fkmobile.plugin.android.entity.system.UserDrug;
import no.dordano.fkmobile.plugin.android.incremental.IncrementalUpdateFile;
import no.dordano.fkmobile.plugin.android.util.Log;

import org.sqlite.database.SQLException;
import org.sqlite.database.sqlite.SQLiteDatabase;

public class SystemDatabase extends Database {
	private static final String TAG = "SystemDatabase";

	public static final String FILE_NAME = "FK_SYSTEM_DB.db";
	/**
	 * Schema version handed to the open helper together with the file name.
	 */
	public static final int VERSION = 16;
	/**
	 * Kept to resolve the database file's path and to delete the file; the queries go through
	 * `connection` instead.
	 */
	private Context context;

	public SystemDatabase(Context context, String name) {
		super(context, name, null, VERSION);
		this.context = context;
		// Opened eagerly, so an unopenable database makes construction fail rather than the first
		// query.
		connection = getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase _database) {
		Log.debug(TAG, "onCreate called");
		Setting.createTable(_database);
		AppInfo.createTable(_database);
		Modules.createTable(_database);
		UpdateLog.createTable(_database);
		Patch.createTable(_database);
		SystemMainLog.createTable(_database);
		IncrementalUpdateStatistics.createTable(_database);
		DownloadLog.createTable(_database);
		ModuleDetailedLog.createTable(_database);
		UserDrug.createTable(_database);
		AlertedDrug.createTable(_database);
		DeviceInfo.createTable(_database);
		// The index goes last because it needs the detailed-log table, created a few lines
		// earlier, to already exist.
		ModuleDetailedLog.createIndex(_database);
	}

	@Override
	public void onUpgrade(SQLiteDatabase _database, int _oldVersion, int _newVersion) {
	}

	public boolean isDBExist() {
		// Checks only that the file is on disk, without opening or reading it.
		File f = context.getDatabasePath(databaseName);
		if (f.exists()) {
			return true;
		}
		return false;
	}

	public boolean removeDBFile() {
		// Returns the platform's result, which is true only when the file was actually removed.
		return context.deleteDatabase(databaseName);
	}

	/**
	 * Delete single entity (fails if no row was deleted)
	 * 
	 * @param _entity
	 * @param <T>
	 */
	public <T extends BaseEntity> void delete(T _entity) {
		// Strict form: zero matching rows raise an SQLException.
		delete(_entity, false);
	}

	/**
	 * Finds the row by the entity's primary key; with `_allowEmpty` true, a missing row is
	 * silently accepted.
	 */
	public <T extends BaseEntity> void delete(T _entity, boolean _allowEmpty) {
		int rows = 0;
		String primaryKeyColumn = _entity.getPrimaryKeyColumn();
		if (primaryKeyColumn == null) {
			throw new IllegalArgumentException("Entity without primary key column cannot be deleted: " + _entity);
		}
		ContentValues values = new ContentValues();
		// The whole entity is encoded only so the key value can be read under its column name; the
		// other values are not used here.
		_entity.encode(values);
		Object keyObject = values.get(primaryKeyColumn);
		// String keys are bound as parameters. Any other key is concatenated as text: an Integer 7
		// gives "ID = 7", while a null key gives "ID = null", which matches no row and so ends in
		// the exception below unless `_allowEmpty` is set.
		if (keyObject instanceof String) {
			rows = connection.delete(_entity.getTableName(), primaryKeyColumn + " = ?", new String[] { (String) keyObject });
		} else {
			rows = connection.delete(_entity.getTableName(), primaryKeyColumn + " = " + keyObject, null);
		}
		// The check runs after the delete, so in strict mode it reports a key that matched nothing
		// rather than stopping a delete.
		if (!_allowEmpty && rows < 1) {
			throw new SQLException("No record was deleted from table " + _entity.getTableName());
		}
	}

	/**
	 * Update single entity (fails if no row was updated, logs if more than one was)
	 * 
	 * @param _entity
	 * @param <T>
	 */
	public <T extends BaseEntity> void update(T _entity) {
		String primaryKeyColumn = _entity.getPrimaryKeyColumn();
		if (primaryKeyColumn == null) {
			throw new IllegalArgumentException("Entity without primary key column cannot be updated: " + _entity);
		}
		// Every encoded column, including the primary key itself, is written back, so the row ends
		// up mirroring the whole entity.
		ContentValues values = new ContentValues();
		_entity.encode(values);
		Object keyObject = values.get(primaryKeyColumn);
		int rows = 0;
		if (keyObject instanceof String) {
			// The same key handling as in delete applies: only a String key is bound, and other
			// key types are pasted into the where clause.
			rows = connection.update(_entity.getTableName(), values, primaryKeyColumn + " = ?", new String[] { (String) keyObject });
		} else {
			rows = connection.update(_entity.getTableName(), values, primaryKeyColumn + " = " + keyObject, null);
		}

		// A non-unique key is only logged; all matching rows have already been overwritten with
		// the same values.
		if (rows > 1) {
			Log.debug(TAG, "Multiple row was updated: {}", rows);
		}

		if (rows < 1) {
			throw new SQLException("No record was updated in table " + _entity.getTableName());
		}
	}

	/**
	 * Null or empty input returns before a transaction is opened.
	 */
	public <T extends BaseEntity> void updateList(List<T> entities) {
		if (entities == null || entities.isEmpty()) {
			return;
		}
		beginTransaction();
		try {
			for (T entity : entities) {
				// update throws when a row is missing, which skips setTransactionSuccessful, so
				// endTransaction rolls back every update already made in the batch.
				update(entity);
			}
			setTransactionSuccessful();
		} finally {
			endTransaction();
		}
	}

	public List<Modules> getModules(ModuleTypesToQuery _type) {
		Cursor cursor = null;
		try {
			String where = null;
			// ACTIVE keeps active modules; AUTOMATIC further keeps only automatic or forced update
			// types; any other value leaves `where` null and returns every module.
			switch (_type) {
			case ACTIVE:
				where = "ACTIVE = 1";
				break;
			case AUTOMATIC:
				where = "ACTIVE = 1 AND (UPDATE_TYPE = " +ModuleUpdateType.AUTOMATIC.getCode()+ " OR UPDATE_TYPE = " + ModuleUpdateType.FORCED.getCode() + ")";
				break;
			default:
				break;
			}
			// UPDATE_TYPE DESC sorts rows by the numeric update-type code, highest first.
			cursor = connection.query(Modules.TABLE, null, where, null, null, null, "UPDATE_TYPE DESC");
			// An empty cursor returns a fresh empty list and never reaches entityFromCursor.
			if (cursor.getCount() > 0) {
				return new Modules().entityFromCursor(cursor);
			} else {
				return new ArrayList<Modules>();
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	public Modules getModule(String _id) {
		Cursor cursor = null;
		try {

			// The id is bound as a parameter, and only the first matching row is returned.
			cursor = connection.query(Modules.TABLE, null, "ID = ?", new String[] { _id }, null, null, null);
			if (cursor.getCount() > 0) {
				return new Modules().entityFromCursor(cursor).get(0);
			} else {
				// A missing module is an exception, never a null, so callers such as
				// updateModuleVersion stop before changing anything.
				throw new SQLException("Module not found: " + _id);
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	public void deleteAllAndReplaceSettings(List<Setting> _settings) {
		connection.beginTransaction();
		try {
			// The table is cleared first; a null list therefore leaves it empty once the
			// transaction commits.
			connection.delete(Setting.TABLE, null, null);
			if (_settings != null) {
				for (Setting setting : _settings) {
					// If any insert throws, the transaction ends unsuccessfully and the earlier
					// delete is rolled back with it, so the old settings remain.
					insert(setting);
				}
			}
			connection.setTransactionSuccessful();
		} finally {
			connection.endTransaction();
		}
	}

	public void replaceAppInfo(AppInfo _newAppInfo) {
		connection.beginTransaction();
		try {
			// Clearing then inserting inside one transaction leaves exactly the one new row when
			// it commits.
			connection.delete(_newAppInfo.getTableName(), null, null);
			insert(_newAppInfo);
			connection.setTransactionSuccessful();
		} finally {
			connection.endTransaction();
		}
	}

	public void deleteModuleDetailedLog(String _moduleId) {
		connection.delete(ModuleDetailedLog.TABLE, "MODULE_ID = ?", new String[] { _moduleId });
	}

	public void deleteFromModuleDetailedLogBySystemMainLogId(int _systemMainLogId) {
		// The int id is concatenated directly, since a number needs no quoting.
		connection.delete(ModuleDetailedLog.TABLE, ModuleDetailedLog.COLUMN_SYSTEM_MAIN_LOG_ID + " = " + _systemMainLogId, null);
	}

	public void deleteDownloadLogByDate(String _oldestCreatedOn) {
		// Dates are bound as strings and compared as text, so the argument must use the stored
		// format for "<=" to follow time order; the boundary row itself is deleted.
		connection.delete(DownloadLog.TABLE, "DOWNLOAD_DATE <= ?", new String[] { _oldestCreatedOn });
	}

	public void deleteUpdateLogByDate(String _oldestCreatedOn) {
		connection.delete(UpdateLog.TABLE, "UPDATE_DATE <= ?", new String[] { _oldestCreatedOn });
	}

	public void deleteIncrementalUpdateStatisticsByDate(String _oldestCreatedOn) {
		// Same cutoff rule as the other date-based deletes: text comparison, and the boundary is
		// inclusive.
		connection.delete(IncrementalUpdateStatistics.TABLE, "UPDATE_DATE <= ?", new String[] { _oldestCreatedOn });
	}

	public void deleteAllDownloadLog() {
		connection.delete(DownloadLog.TABLE, null, null);
	}

	public List<ModuleDetailedLog> getModuleDetailedLogBySystemMainLogIdTableName(String _moduleId, int _systemMainLogId, String _tableName) {
		Cursor cursor = null;
		try {

			// The numeric log id is inlined, while the module id and table name are bound in the
			// order of the two placeholders.
			String where = ModuleDetailedLog.COLUMN_SYSTEM_MAIN_LOG_ID + " = " + _systemMainLogId + " AND MODULE_ID = ? AND TABLE_NAME = ?";
			String[] whereArgs = new String[] { _moduleId, _tableName };
			cursor = connection.query(ModuleDetailedLog.TABLE, null, where, whereArgs, null, null, null);
			if (cursor.getCount() > 0) {
				return new ModuleDetailedLog().entityFromCursor(cursor);
			} else {
				return new ArrayList<ModuleDetailedLog>();
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	public int getModuleDetailedLogSize(String _moduleId, int _systemMainLogId, String _tableName) {
		Cursor cursor = null;
		try {
			String where = ModuleDetailedLog.COLUMN_SYSTEM_MAIN_LOG_ID + " = " + _systemMainLogId + " AND MODULE_ID = ? AND TABLE_NAME = ?";
			String[] whereArgs = new String[] { _moduleId, _tableName };
			// The column is aliased so the count can be read back by the name "SIZE".
			String[] columns = new String[] { "COUNT(ID) as SIZE" };
			cursor = connection.query(ModuleDetailedLog.TABLE, columns, where, whereArgs, null, null, null);
			if (cursor.getCount() > 0) {
				int colIndex;
				// A COUNT query yields one row, so the loop returns on its first pass; the zero
				// returns only cover a cursor with no rows.
				while (cursor.moveToNext()) {
					colIndex = cursor.getColumnIndexOrThrow("SIZE");
					return cursor.getInt(colIndex);
				}
				return 0;
			} else {
				return 0;
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	public List<ModuleDetailedLog> getModuleDetailedLogWithPaging(String _moduleId, int _systemMainLogId, String _tableName, int _start, int _limit) {
		Cursor cursor = null;
		try {

			String[] whereArgs = new String[] { _moduleId, _tableName };
			// `_start` is 1-based: start 1 with limit 20 gives OFFSET 0 and rows 1 to 20, while
			// start 21 gives OFFSET 20. Rows are ordered by ID so the pages stay stable.
			String query = "SELECT * FROM DETAILED_LOG WHERE " + ModuleDetailedLog.COLUMN_SYSTEM_MAIN_LOG_ID + " = " + _systemMainLogId
					+ " AND MODULE_ID = ? AND TABLE_NAME = ? ORDER BY ID LIMIT " + _limit + " OFFSET " + (_start - 1);
			cursor = connection.rawQuery(query, whereArgs);
			if (cursor.getCount() > 0) {
				return new ModuleDetailedLog().entityFromCursor(cursor);
			} else {
				return new ArrayList<ModuleDetailedLog>();
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	public int getDownloadLogSize() {
		Cursor cursor = null;
		try {
			String[] columns = new String[] { "COUNT(ID) as SIZE" };
			cursor = connection.query(DownloadLog.TABLE, columns, null, null, null, null, null);
			if (cursor.getCount() > 0) {
				int colIndex;
				while (cursor.moveToNext()) {
					colIndex = cursor.getColumnIndexOrThrow("SIZE");
					return cursor.getInt(colIndex);
				}
				return 0;
			} else {
				return 0;
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	public List<DownloadLog> getAllDownloadLog() {
		Cursor cursor = null;
		try {
			String query = "SELECT * FROM DOWNLOAD_LOG ORDER BY ID DESC";
			cursor = connection.rawQuery(query, null);
			if (cursor.getCount() > 0) {
				return new DownloadLog().entityFromCursor(cursor);
			} else {
				return new ArrayList<DownloadLog>();
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	public List<DownloadLog> getAllNotSentDownloadLog() {
		Cursor cursor = null;
		try {
			// Unsent logs come oldest first, at most 100 per call, so a caller sends them in
			// batches until none remain.
			String query = "SELECT * FROM DOWNLOAD_LOG WHERE SENT_TO_SERVER = 0 ORDER BY ID LIMIT 100";
			cursor = connection.rawQuery(query, null);
			if (cursor.getCount() > 0) {
				return new DownloadLog().entityFromCursor(cursor);
			} else {
				return new ArrayList<DownloadLog>();
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	public List<DownloadLog> getDownloadLogWithPaging(int _start, int _limit) {
		Cursor cursor = null;
		try {
			// Paging uses the same 1-based start as the detailed log, but runs newest first to
			// match getAllDownloadLog.
			String query = "SELECT * FROM DOWNLOAD_LOG ORDER BY ID DESC LIMIT " + _limit + " OFFSET " + (_start - 1);
			cursor = connection.rawQuery(query, null);
			if (cursor.getCount() > 0) {
				return new DownloadLog().entityFromCursor(cursor);
			} else {
				return new ArrayList<DownloadLog>();
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	public List<UserDrug> getUserDrugsByVarenummer(String _varenummer) {
		Cursor cursor = null;
		try {
			cursor = connection.query(UserDrug.TABLE, null, "VARENUMMER = ?", new String[] { _varenummer }, null, null, null);
			if (cursor.getCount() > 0) {
				return new UserDrug().entityFromCursor(cursor);
			} else {
				return new ArrayList<UserDrug>();
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	public boolean isVarenummerExistInUserDrugs(String _varenummer) {
		// Existence is decided by loading every matching row and checking whether the list is
		// empty.
		List<UserDrug> drugs = getUserDrugsByVarenummer(_varenummer);
		return ((drugs.isEmpty()) ? false : true);
	}

	public List<AlertedDrug> getAlertedDrugsByVarenummerAndVarselFkId(String _varenummer, String _varselFkId) {
		Cursor cursor = null;
		try {
			// A null product number switches to "IS NULL", because "= ?" with a null never
			// matches.
			String where = "VARSEL_FKID = ? AND VARENUMMER" + ((_varenummer == null) ? " IS NULL" : " = ?");
			// The argument array is built to match the placeholder count: one value when the
			// product number is null, two otherwise.
			String[] whereArgs = (_varenummer == null) ? new String[] { _varselFkId } : new String[] { _varselFkId, _varenummer };
			cursor = connection.query(AlertedDrug.TABLE, null, where, whereArgs, null, null, null);
			if (cursor.getCount() > 0) {
				return new AlertedDrug().entityFromCursor(cursor);
			} else {
				return new ArrayList<AlertedDrug>();
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	public boolean isVarenummerVarselFkIdExistInAlertedDrugs(String _varenummer, String _varselFkId) {
		List<AlertedDrug> drugs = getAlertedDrugsByVarenummerAndVarselFkId(_varenummer, _varselFkId);
		// True when at least one alerted-drug row matches both values, with a null product number
		// matching only null stored values.
		return ((drugs.isEmpty()) ? false : true);
	}

	public List<UpdateLog> getLastXLogs(int count) {
		Cursor cursor = null;
		try {
			UpdateLog entity = new UpdateLog();
			// The count goes into LIMIT as a string, and the newest logs come first: count 5
			// returns at most the five latest by UPDATE_DATE.
			cursor = connection.query(entity.getTableName(), null, null, null, null, null, "UPDATE_DATE DESC", Integer.toString(count));
			if (cursor.getCount() > 0) {
				return entity.entityFromCursor(cursor);
			} else {
				return new ArrayList<>();
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	/**
	 * Select update logs with ERROR_CODE = 1 in the given period.
	 * @param intervalFrom
	 * @param intervalTo
	 * @return list of update logs
	 */
	public List<UpdateLog> getUpdateLogsInTimeInterval(String intervalFrom,String intervalTo) {
		Cursor cursor = null;
		try {
			UpdateLog entity = new UpdateLog();
			cursor = connection.query(entity.getTableName(), null,
					"ERROR_CODE = 1 AND UPDATE_DATE BETWEEN ? AND ?", new String[]{intervalFrom,intervalTo}, null,null,null,null);
			if (cursor.getCount() > 0) {
				return entity.entityFromCursor(cursor);
			} else {
				return new ArrayList<>();
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	public List<SystemMainLog> getSystemMainLogs() {
		Cursor cursor = null;
		try {
			SystemMainLog entity = new SystemMainLog();
			// Every main log is returned, newest first by CREATED_ON.
			cursor = connection.query(entity.getTableName(), null, null, null, null, null, "CREATED_ON DESC", null);
			if (cursor.getCount() > 0) {
				return entity.entityFromCursor(cursor);
			} else {
				return new ArrayList<SystemMainLog>();
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	public SystemMainLog getSystemMainLogForResume(String _moduleId, String _fileName) {
		Cursor cursor = null;
		try {
			SystemMainLog entity = new SystemMainLog();
			String[] whereArgs = new String[] { _moduleId, _fileName };
			// Only rows with a download status qualify, and ID DESC puts the most recent one
			// first. A null result means nothing can be resumed, and no exception is raised.
			cursor = connection.query(entity.getTableName(), null, "MODULE_ID = ? AND FILE_NAME = ? AND DOWNLOAD_STATUS NOT NULL ", whereArgs, null, null, "ID DESC", null);
			if (cursor.getCount() > 0) {
				return entity.entityFromCursor(cursor).get(0);
			}
			return null;
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	public Integer getSystemMainLogIdByUnique(SystemMainLog _systemMainLog) {
		Cursor cursor = null;
		try {
			String[] whereArgs = new String[] { _systemMainLog.fileName, _systemMainLog.updateSessionId };
			// File name plus update session identifies one log. The passed entity also serves as
			// the mapper for the cursor, and only the id of the first row is returned.
			cursor = connection.query(_systemMainLog.getTableName(), null, "FILE_NAME = ? AND UPDATE_SESSION_ID = ?",
					whereArgs, null, null, null);
			if (cursor.getCount() > 0) {
				return _systemMainLog.entityFromCursor(cursor).get(0).id;
			} else {
				// A missing row throws rather than returning null, unlike
				// getSystemMainLogIdByNameVersion below.
				throw new SQLException(String.format("SystemMainLog not found: fileName=%s, downloadId=%s",
						_systemMainLog.fileName, _systemMainLog.updateSessionId));
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	public Integer getSystemMainLogIdByNameVersion(String _moduleId, String _dbVersion) {
		Cursor cursor = null;
		try {
			SystemMainLog entity = new SystemMainLog();
			String[] whereArgs = new String[] { _moduleId, _dbVersion };
			cursor = connection.query(SystemMainLog.TABLE, null,
					"MODULE_ID = ? AND DATABASE_VERSION = ? AND RESPONSE_STATUS = 'OK' AND INCREMENTAL = 1", whereArgs, null, null, null);
			if (cursor.getCount() > 0) {
				return entity.entityFromCursor(cursor).get(0).id;
			} else {
				return null;
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	public List<IncrementalUpdateStatistics> getIncrementalStatisticsByModule(String _moduleId, String _moduleVersion) {
		Cursor cursor = null;
		try {
			String where = "MODULE_ID = ? AND MODULE_VERSION = ?";
			cursor = connection.query(IncrementalUpdateStatistics.TABLE, null, where, new String[]{_moduleId,_moduleVersion}, null, null, null);
			// Unlike the other readers, this one passes even an empty cursor straight to
			// entityFromCursor, so the empty case is whatever that method returns.
			return new IncrementalUpdateStatistics().entityFromCursor(cursor);
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	public void updateSystemDbVersion(int _systemDbVersion) {
		// There is no WHERE clause, so every APP_INFO row gets the version; replaceAppInfo keeps
		// that table at one row.
		connection.execSQL("UPDATE APP_INFO SET SYSTEM_DB_VERSION = ?", new Object[]{_systemDbVersion});
	}

	public void updateModuleVersion (String moduleId, IncrementalUpdateFile incrementalUpdateFile, String updatedOn) {
		// Runs a read, then an update, without a transaction of its own. A missing module throws
		// from getModule, and a row that disappears in between throws from update.
		Modules module = getModule(moduleId);
		// Six fields are copied from the incremental update file, and the whole module row is then
		// rewritten by primary key.
		module.dbVersion = incrementalUpdateFile.version;
		module.updatedOn = updatedOn;
		module.contentRevision = incrementalUpdateFile.contentRevision;
		module.dbDate = incrementalUpdateFile.dbDate;
		module.revisionDate = incrementalUpdateFile.revisionDate;
		module.displayDate = incrementalUpdateFile.displayDate;
		update(module);
	}

	public void executeQuery(String _query) {
		executeQuery(_query,null);
	}

	public void executeQuery(String _query, Object[] bindArgs) {
		// A null argument array takes the plain execSQL path, which is what the one-argument
		// overload relies on.
		if (bindArgs == null) {
			connection.execSQL(_query);
		} else {
			connection.execSQL(_query,bindArgs);
		}
	}

	public Cursor executeSelect(String _query) {
		// The caller receives an open cursor and must close it, because nothing here does.
		return connection.rawQuery(_query, null);
	}

}
