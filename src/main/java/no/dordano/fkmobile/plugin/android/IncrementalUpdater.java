/*
 * Applies incremental update files to module databases, one module and one file at a time. For
 * each file it parses the JSON, checks the file's base version against the system database, runs
 * every table operation as queries, and logs each changed row in the module's log table. It then
 * checks the logged rows against their checksums, all inside one module-database transaction.
 * After the commit it records the new module version, statistics and detailed logs in the system
 * database. doUpdate must run first, since it sets the shared state that the private methods read.
 * On a failure it records errors for the failing module and the modules not yet processed;
 * checksum failures, base-version mismatches and malformed databases also flag the module for a
 * full update.
 */
package no.dordano.fkmobile.plugin.android;

import android.database.Cursor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.NoSuchElementException;

import no.dordano.fkmobile.plugin.android.db.DatabaseMalformedException;
import no.dordano.fkmobile.plugin.android.db.ModuleDatabase;
import no.dordano.fkmobile.plugin.android.db.ModuleDatabaseRegistry;
import no.dordano.fkmobile.plugin.android.db.SystemDatabase;
import no.dordano.fkmobile.plugin.android.entity.module.FKMainLog;
import no.dordano.fkmobile.plugin.android.entity.module.Metadata;
import no.dordano.fkmobile.plugin.android.entity.system.IncrementalUpdateStatistics;
import no.dordano.fkmobile.plugin.android.entity.system.ModuleDetailedLog;
import no.dordano.fkmobile.plugin.android.entity.system.Modules;
import no.dordano.fkmobile.plugin.android.entity.system.ResponseStatus;
import no.dordano.fkmobile.plugin.android.entity.system.SystemMainLog;
import no.dordano.fkmobile.plugin.android.entity.system.UpdateStatus;
import no.dordano.fkmobile.plugin.android.entity.system.UpdateType;
import no.dordano.fkmobile.plugin.android.incremental.IncrementalFileParser;
import no.dordano.fkmobile.plugin.android.incremental.IncrementalUpdateFile;
import no.dordano.fkmobile.plugin.android.incremental.ModuleProcessingResult;
import no.dordano.fkmobile.plugin.android.incremental.OperationType;
import no.dordano.fkmobile.plugin.android.incremental.QueryCreator;
import no.dordano.fkmobile.plugin.android.incremental.QueryInfos;
import no.dordano.fkmobile.plugin.android.incremental.SqlOperation;
import no.dordano.fkmobile.plugin.android.incremental.TableUpdate;
import no.dordano.fkmobile.plugin.android.server.Module;
import no.dordano.fkmobile.plugin.android.server.UpdateFile;
import no.dordano.fkmobile.plugin.android.util.Log;
import no.dordano.fkmobile.plugin.android.util.MsgPair;
import no.dordano.fkmobile.plugin.android.util.Utils;

public class IncrementalUpdater {
	
	/**
	 * Per-file buffer of statistics and detailed log rows. They are gathered while the module
	 * transaction is open and written to the system database only after that transaction ends; a
	 * new one is made for each update file.
	 */
	private static class Context {
		private List<IncrementalUpdateStatistics> statisticsList = new ArrayList<>();
		private List<ModuleDetailedLog> detailedLogList = new ArrayList<>();

		public List<IncrementalUpdateStatistics> getStatisticsList() {
			return statisticsList;
		}

		public List<ModuleDetailedLog> getDetailedLogList() {
			return detailedLogList;
		}		
		
	}
	
	private static final String TAG = IncrementalUpdater.class.getSimpleName();
	
	private SystemDatabase systemDb;
	private ModuleDatabaseRegistry moduleDatabases;
	private DownloadLogService downloadLogService;
	private boolean isDetailedLogAllowed;
	private ProfileHelper profiler;
	/**
	 * One entry per module, in processing order; isProcessed tells updateErrModule which of the
	 * other modules still need a "failed because of another failure" entry.
	 */
	private List<ModuleProcessingResult> results;
	private UpdateEngine.UpdateContext updateContext;
	private ProgressListener listener;
	private String currentModule;
	/**
	 * Main log entry of the file being applied; doUpdate copies an exception message onto it only
	 * when it has none yet.
	 */
	private SystemMainLog currentLog;
	/**
	 * Reset to -1 for each module, passed to getAllFKMainLogTransaction and raised by
	 * checkChecksum to the highest log id it has seen in the current module.
	 */
	private int lastId;
	private UpdateType updateType;
	private List<SystemMainLog> logs;
	
	public IncrementalUpdater(SystemDatabase systemDb, ModuleDatabaseRegistry moduleDatabases, DownloadLogService downloadLogService, boolean isDetailedLogAllowed) {
		this.systemDb = systemDb;
		this.moduleDatabases = moduleDatabases;
		this.downloadLogService = downloadLogService;
		this.isDetailedLogAllowed = isDetailedLogAllowed;
	}
	
	/**
	 * Modules run strictly in order, and the first failure ends the whole run after
	 * updateErrModule has recorded it. A background timeout does not copy its message onto the
	 * current log, because setUpdateStatus has already recorded a timed-out status.
	 */
	public void doUpdate(UpdateEngine.UpdateContext updateContext, ProgressListener listener, List<SystemMainLog> logs) throws IOException {
		
		this.updateContext = updateContext;
		this.listener = listener;
		this.logs = logs;
		this.updateType = updateContext.updateType;
		profiler = new ProfileHelper(false);
		profiler.startMeasurement();
		results = new ArrayList<>();
		for (Module module : updateContext.modulesToUpdateIncrementally) {
			results.add(new ModuleProcessingResult(module, false));
		}
		
		// Background updates skip the progress total, which would mean parsing every file up
		// front.
		if (updateType != UpdateType.BACKGROUND) calculateTotalNumberOfQueries();
		
		for (ModuleProcessingResult r : results) {
			
			if (updateContext.isCancelled()) throw new UpdateCancelledException();
			profiler.checkpoint("start module: " + r.module.id, true);
			currentModule = r.module.id;
			
			try {
				updateModule(r.module, moduleDatabases.getDatabase(r.module.id));
			} catch (BackgroundTimeExpiredException ex) {
				updateErrModule(r.module, ex);
				throw ex;
			} catch (Exception ex) {
				if (currentLog != null && currentLog.message == null) currentLog.message = ex.getMessage();
				updateErrModule(r.module, ex);
				throw ex;
			}
			
			r.isProcessed = true;
		}
		
		profiler.endMeasurement(true);
		
	}
	
	/**
	 * The log table is created if missing and emptied first, so the checksum pass sees only rows
	 * written in this run. Each file gets its own transaction, and the version is stored after
	 * each commit. A failure in a later file therefore leaves the earlier files applied and their
	 * versions recorded.
	 */
	private void updateModule(Module module, final ModuleDatabase moduleDb) throws IOException {
		
		boolean hasLogTable = moduleDb.tableExists(FKMainLog.TABLE);
		if (!hasLogTable) moduleDb.createLogTable();				
		moduleDb.clearLogTable();
						
		lastId = -1;
			
		for (UpdateFile update : module.updateFiles) {
						
			currentLog = lookupMainLog(update);
			
			// 1. Check if timeout occurred
			if (updateType == UpdateType.BACKGROUND && updateContext.isTimeout()) {
				setUpdateStatus(currentLog);
				throw new BackgroundTimeExpiredException();
			}
			
			if (updateContext.isCancelled()) throw new UpdateCancelledException();
			
			// 2. Update log
			insertDownloadLog(ResponseStatus.OK, Messages.START_UPDATE_PROCESS, update.name);
						
			// 3. Update database
			final Context context = new Context();
			updateContext.fireUpdateStarted(module.id);
			// setTransactionSuccessful is reached only when parsing, every operation and the
			// checksum check have succeeded; any exception goes straight to endTransaction.
			moduleDb.beginTransaction();
			IncrementalUpdateFile iuf;
			
			try {
				iuf = updateModuleDatabase(context, moduleDb, module, update);							
				
				// 4. Delete json file.
				Utils.getFile(update.name).delete();								
				moduleDb.setTransactionSuccessful();
			} finally {
				moduleDb.endTransaction();
			}
								
			Date verDate = new Date();
			systemDb.updateModuleVersion(module.id, iuf, Utils.getDateString(verDate));
			UpdateLogHandler.getInstance().logUpdate(module, iuf, verDate, 1, true, updateContext.updateSessionId, updateType);
			
			// Statistics are inserted one by one without a transaction. Detailed logs get their
			// own transaction, and a failure there is only logged, so it never fails the update.
			for (IncrementalUpdateStatistics stat : context.getStatisticsList()) {
				systemDb.insert(stat);
			}
			
			if (isDetailedLogAllowed && !context.getDetailedLogList().isEmpty()) {
				try {
					systemDb.beginTransaction();
					for (ModuleDetailedLog detLog : context.getDetailedLogList()) {
						systemDb.insert(detLog);
					}
					systemDb.setTransactionSuccessful();
				} catch (Exception ex) {
					Log.error(TAG, "Failed to save detailed update log", ex);
				} finally {
					// The inTransaction check covers a beginTransaction that threw before a
					// transaction was opened.
					if (systemDb.inTransaction()) systemDb.endTransaction();
				}
			}						
			
			updateContext.fireOnIncrementalUpdateFinished(moduleDb);
			
			Log.info(TAG, "Module updated incrementally: {}/{}", module.id, update.version);
			insertDownloadLog(ResponseStatus.OK, Messages.FINISHED_UPDATE_PROCESS, update.name);
			insertDownloadLog(ResponseStatus.OK, Messages.getModuleUpdatedMessage(module.id, update.version, iuf.baseVersion, module.stage));

		}
						
		// 5. Clear log data from module db.			
		try {
			// A malformed database is rethrown so that doUpdate flags the module for a full
			// update; other failures are only written to the download log.
			moduleDb.clearLogTable();
		} catch (DatabaseMalformedException ex) {
			// A corrupted database is passed on to the caller
			throw ex;
		} catch (Exception ex) {
			insertDownloadLog(ResponseStatus.FAILED, Messages.CANT_DELETE_ALL_FROM_FK_MAIN_LOG, module.id, ex);
		}
		
		
	}
	
	private void insertDownloadLog(ResponseStatus status, MsgPair msg, Object...args) {
		downloadLogService.insertLog(updateType, status, Utils.format(msg, args));
	}
	
	/**
	 * For each operation it checks for timeout and cancellation, counts it, builds the queries,
	 * and reads the object type before a delete. It fixes numeric parameters, runs the work query,
	 * reads back inserted or updated rows, and writes a log row. It finishes with the checksum
	 * pass and the timing fields on currentLog.
	 */
	private IncrementalUpdateFile updateModuleDatabase(Context context, final ModuleDatabase moduleDb, Module module, UpdateFile update) throws IOException {
		
		profiler.checkpoint("start file: " + update.name, true);
		
		// 1. Parse JSON file
		final IncrementalUpdateFile iuf = IncrementalFileParser.parse(update.name);
		
		Date start = new Date();
		currentLog.updateStartDate = Utils.getDateString(start);
		currentLog.databaseVersion = iuf.version;
		currentLog.contentRevision = iuf.contentRevision;
		currentLog.revisionDate = iuf.revisionDate;
		currentLog.dbDate = iuf.dbDate;
		
		Modules systemModule = systemDb.getModule(module.id);
		
		// 2. Check if base version matches version in system db
		if (!systemModule.dbVersion.equals(iuf.baseVersion)) {
			MsgPair msg = Utils.format(Messages.ERROR_BASEVERSION_MISSMATCH_IN_INCREMENTAL_UPDATE, module.id, systemModule.dbVersion, iuf.baseVersion);
			throw new UpdatePluginException(FKMobileConstants.ERROR_BASEVERSION_MISSMATCH_IN_INCREMENTAL_UPDATE, msg);
		}
				
		// 3. Execute sql and save into module log db.
		for (TableUpdate tbl : iuf.tables) {
			
			profiler.checkpoint("Start table: " + tbl.name, true);
			profiler.startTable(tbl.name);
			
			IncrementalUpdateStatistics stats = new IncrementalUpdateStatistics(module.id, iuf.version, tbl.name);
			
			for (SqlOperation op : tbl.operations) {
				
				if (updateType == UpdateType.BACKGROUND && updateContext.isTimeout()) {
					setUpdateStatus(currentLog);
					throw new BackgroundTimeExpiredException();
				}
				
				if (updateContext.isCancelled()) throw new UpdateCancelledException();
				OperationType opType = OperationType.valueOf(op.type);
				
				stats.incCount(opType);
				
				profiler.startTemp();
				QueryInfos query = QueryCreator.createQueries(module.id, tbl, op, currentLog.id);
				profiler.addToQueryCreation();
												
				// Once a row is deleted its object type can no longer be read, so for deletes it
				// comes from the select query run before the work query.
				if (opType == OperationType.DELETE && Utils.isNullOrEmpty(query.log.objectType) && !Utils.isNullOrEmpty(tbl.objectTypeColumn)) {
					// Object type is missing for the delete, so read it from the row before it is deleted
					Cursor cursor = null;
					try{
						cursor = moduleDb.executeSelect(query.selectQuery, query.selectParams);
						cursor.moveToNext();
						query.log.objectType = cursor.getString(cursor.getColumnIndexOrThrow(tbl.objectTypeColumn));
					}finally{
						if (cursor != null) cursor.close();
					}
					
				}
																	
				profiler.startTemp();								
				fixQueryParameters(tbl, op, opType, moduleDb, query);				
				// execute insert, update or delete								
				moduleDb.executeQuery(query.workQuery, query.workParams);				
												
				if (opType == OperationType.INSERT || opType == OperationType.UPDATE) {					
					Cursor cursor = null;
					try{
						cursor = moduleDb.executeSelect(query.selectQuery, query.selectParams);
						query.log.rowContent = "";
	
						// Exactly one row must match the select. Zero or several rows throw, which
						// leaves the file's transaction unsuccessful.
						if (!cursor.moveToNext() || cursor.getCount() > 1) {
							throw new UpdatePluginException(String.format("A select result size is %d!!! query: %s, params: %s",
									cursor.getCount(), query.selectQuery ,Arrays.toString(query.selectParams)));
						}
	
						updateContext.fireOnIncrementalOperation(module.id, tbl, opType, cursor);
						collectRowContent(tbl, cursor, query);
						
					}finally{
						if (cursor != null) cursor.close();	
					}

				}								
				
				// The object type is taken from the pre-delete select or from collectRowContent,
				// whichever filled it.
				query.detailedLog.objectType = query.log.objectType;
				moduleDb.insert(query.log);
				profiler.addToQueryInjection();
				
				// System tables and the Metadata table are kept out of both the detailed logs and
				// the statistics.
				if (isDetailedLogAllowed && !tbl.systemTable && !tbl.name.equals(Metadata.TABLE))
					context.getDetailedLogList().add(query.detailedLog);

				// One progress unit per operation; checkChecksum adds one per log row, which gives
				// the total * 2 that calculateTotalNumberOfQueries announces when each operation
				// writes one log row.
				listener.workDone(currentModule, 1);
				
			}
			
			if (!tbl.systemTable && !tbl.name.equals(Metadata.TABLE))
				context.getStatisticsList().add(stats);
			
			profiler.endTable();
			
		}
				
		// 4. Check logs checksum
		checkChecksum(moduleDb, currentLog, lastId);
		
		Date end = new Date();
		currentLog.updateEndDate = Utils.getDateString(end);
		currentLog.updateTime = (int) (end.getTime() - start.getTime());
		currentLog.updateStatus = UpdateStatus.FINISHED;
		// Start and end in the same millisecond give 0, which is stored as 1.
		if (currentLog.updateTime <= 0) currentLog.updateTime = 1;
		
		return iuf;
		
	}
	
	/**
	 * Whole-valued Double parameters bound for INTEGER columns are replaced by int, so 3.0 is
	 * stored as 3. 3.5 stays a Double, and so does 3.0 bound for a REAL column. For UPDATE the
	 * parameters are the op.columns values followed by the primary-key values. With two
	 * op.columns, index 3 maps to primaryKeyColumns[1]; for INSERT the parameters line up with
	 * tbl.columns.
	 */
	private void fixQueryParameters(TableUpdate tbl, SqlOperation op, OperationType opType, ModuleDatabase moduleDb, QueryInfos query) {
		
		if (opType != OperationType.INSERT && opType != OperationType.UPDATE)
			return;
		
		for (int idx = 0; idx < query.workParams.length; idx++) {
			
			Object param = query.workParams[idx];
			if (!(param instanceof Double)) continue;
			
			Double dpar = (Double) param;
			// intValue saturates, so values outside int range such as 3e10 become 2147483647 and
			// fail this test, keeping their Double.
			if (dpar.intValue() != dpar) continue;
			
			String columnName;
			if (opType == OperationType.UPDATE) {
				columnName = idx < op.columns.size() ? op.columns.get(idx) : tbl.primaryKeyColumns.get(idx - op.columns.size());
			} else {
				columnName = tbl.columns.get(idx);
			}
			
			int type = moduleDb.getColumnType(tbl.name, columnName);
			if (type != Cursor.FIELD_TYPE_INTEGER) continue;
			
			query.workParams[idx] = dpar.intValue();
			
		}
		
	}	
	
	/**
	 * Builds the text that the checksum pass hashes by joining column values in tbl.columns order
	 * with no separator. NULL becomes "null", and floats become their raw IEEE bits as a long, so
	 * 1.0 turns into 4607182418800017408. Blobs are decoded with the platform default charset. It
	 * also fills a still-empty object type from the object type column.
	 */
	private void collectRowContent(TableUpdate tbl, Cursor cursor, QueryInfos query) {
		
		StringBuilder builder = new StringBuilder();
		for (String columnName : tbl.columns) {
			
			int idx = cursor.getColumnIndexOrThrow(columnName);
			
			if (!Utils.isNullOrEmpty(tbl.objectTypeColumn) && columnName.equals(tbl.objectTypeColumn) && Utils.isNullOrEmpty(query.log.objectType)) {
				query.log.objectType = cursor.getString(idx);
			}
			
			switch (cursor.getType(idx)) {
			case Cursor.FIELD_TYPE_NULL:
				builder.append("null");
				break;
			case Cursor.FIELD_TYPE_INTEGER:
				builder.append(cursor.getLong(idx));
				break;
			case Cursor.FIELD_TYPE_FLOAT:
				builder.append(Double.doubleToLongBits(cursor.getDouble(idx)));
				break;
			case Cursor.FIELD_TYPE_STRING:
				builder.append(cursor.getString(idx));
				break;
			case Cursor.FIELD_TYPE_BLOB:
				builder.append(new String(cursor.getBlob(idx)));
				break;
			default:
				builder.append(cursor.getString(idx));
			}
			
		}
		
		query.log.rowContent = builder.toString();
		
	}
	
	/**
	 * The first background timeout on a file sets FIRST_UPDATE_TIMED_OUT and the second sets
	 * FOREGROUND_UPDATE_NEEDED. Any other status is left as it is.
	 */
	private void setUpdateStatus(SystemMainLog log) {
		if (log.updateStatus == null) {
			log.updateStatus = UpdateStatus.FIRST_UPDATE_TIMED_OUT;
		} else if (log.updateStatus.equals(UpdateStatus.FIRST_UPDATE_TIMED_OUT)) {
			log.updateStatus = UpdateStatus.FOREGROUND_UPDATE_NEEDED;
		}		
	}
	
	/**
	 * Rows with an empty checksum are skipped, and the others are compared case-insensitively with
	 * a SHA-1 of rowContent. Every mismatch is logged, but the exception carries only the first.
	 * It runs inside the open file transaction, so a failure keeps the file from being committed.
	 */
	private void checkChecksum(ModuleDatabase db, SystemMainLog mainLog, int lastCheckedId) {
		profiler.checkpoint("Checksum start.", true);
		List<FKMainLog> aiLogs = db.getAllFKMainLogTransaction(lastCheckedId);
		List<MsgPair> checksumErrors = new ArrayList<>();
		for (FKMainLog mLog : aiLogs) {
			
			if (updateType == UpdateType.BACKGROUND && updateContext.isTimeout()) {
				setUpdateStatus(mainLog);
				throw new BackgroundTimeExpiredException();
			}
						
			// Updates the field rather than the lastCheckedId parameter, so the next file in the
			// module starts after the highest id seen.
			if (mLog.id > lastId) {
				lastId = mLog.id;
			}

			// We only check rows where checksum is present
			if (!Utils.isNullOrEmpty(mLog.rowChecksum)) {
				String calculated = AiChecksum.generateSha1FromString(mLog.rowContent).toLowerCase();
				// Make case insensitive comparison
				if (!mLog.rowChecksum.equalsIgnoreCase(calculated)) {
					MsgPair msg = Utils.format(Messages.ROW_CHECKSUM_ERROR, mLog.rowChecksum.toLowerCase(), calculated, mLog.rowContent);
					Log.error(TAG, msg);
					checksumErrors.add(msg);
				}
			}

			listener.workDone(currentModule, 1);
			
		}

		profiler.checkpoint("Checksum end.", true);
		
		if (!checksumErrors.isEmpty()) {
			throw new UpdatePluginException(FKMobileConstants.ERROR_INCREMENTAL_CHECKSUM_FAILED, checksumErrors.get(0));
		}		
	}
	
	/**
	 * Catches its own errors so that recording a failure never replaces the exception doUpdate
	 * rethrows.
	 */
	private void updateErrModule(Module module, Exception ex) {
		
		try{
			int errorCode = Utils.errorCode(ex);
			boolean isDbDamaged = ex instanceof DatabaseMalformedException;
			updateErrModule(module, errorCode, isDbDamaged);
		}catch(Exception e){
			Log.error(TAG, "Error occurred while updating error module!", e);
		}
	}
	
	/**
	 * The failing module gets its own error code. Modules not yet processed are logged with the
	 * "other failure" code, and modules already processed get no entry.
	 */
	private void updateErrModule(Module module, int errorCode, boolean isDbDamaged) {
		
		Date logDate = new Date();
		
		if (errorCode == FKMobileConstants.ERROR_INCREMENTAL_CHECKSUM_FAILED || 
				errorCode == FKMobileConstants.ERROR_BASEVERSION_MISSMATCH_IN_INCREMENTAL_UPDATE ||
				isDbDamaged) {
			
			Modules dbModule = systemDb.getModule(module.id);
			dbModule.isFullUpdateNeeded = true;
			systemDb.update(dbModule);

		}

		if (results != null && !results.isEmpty()) {
			for (ModuleProcessingResult r : results) {
				if (module.id.equals(r.module.id)) {
					UpdateLogHandler.getInstance().logUpdate(r.module,
							logDate, true, errorCode, false, updateContext.updateSessionId, updateType);
				} else if (!r.isProcessed) {
					UpdateLogHandler.getInstance().logUpdate(r.module,
							logDate, true, FKMobileConstants.ERROR_MODULE_UPDATE_FAILED_BECAUSE_OTHER_FAILURE, false, updateContext.updateSessionId, updateType);
				}
			}
		}
		
	}
		
	/**
	 * Parses every file once only to count operations. A parse error sets the message on that
	 * file's main log and aborts before any module is touched.
	 */
	private void calculateTotalNumberOfQueries() {
		
		int total = 0;
		
		for (ModuleProcessingResult r : results) {
						
			for (UpdateFile update : r.module.updateFiles) {
				
				try {
					
					IncrementalUpdateFile iuf = IncrementalFileParser.parse(update.name);
					
					for (TableUpdate tbl : iuf.tables) {
						total += tbl.operations.size();
					}
					
				} catch (Exception ex) {
					MsgPair msg = Utils.format(Messages.ERROR_WHEN_PARSING_JSON, update.name, ex.getMessage());
					SystemMainLog log = lookupMainLog(update);
					log.message = msg.message;
					throw new UpdatePluginException(msg.message, ex);
				}
				
			}
			
		}
		
		listener.started(total * 2); // calculate checksums as well
		
	}
	
	/**
	 * Linear search by file name that returns the first match; a file without a main log throws
	 * NoSuchElementException.
	 */
	private SystemMainLog lookupMainLog(UpdateFile update) {
		for (SystemMainLog log : this.logs) {
			if (log.fileName.equals(update.name)) return log;
		}
		throw new NoSuchElementException("SystemMainLog not found for incremental file: " + update.name);
	}
	
}
