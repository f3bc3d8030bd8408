/*
 * Runs one module update session at a time: a caller picks a type (manual, automatic, background
 * or forced), doUpdate claims the session under the engine's lock and picks modules from the
 * system database, and updateModules asks the update server which of them need a new version. For
 * each module it chooses a full database download or incremental files and checks size, network
 * and free space; then downloadModules fetches the files, processDownloadedFiles verifies
 * checksums and replaces or patches the databases, and sendAcknowledgements reports each file back
 * to the servers. All per-session state lives in one UpdateContext held in ctx, which exists only
 * while isDownloadInProgress is true. JavaScript callbacks that must run after the session closes
 * are queued as deferred actions and executed once ctx has been cleared.
 */
package no.dordano.fkmobile.plugin.android;

import android.database.Cursor;
import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;

import no.dordano.fkmobile.plugin.android.action.model.NotificationModuleResponse;
import no.dordano.fkmobile.plugin.android.action.model.ProgressModuleResponse;
import no.dordano.fkmobile.plugin.android.db.DatabaseMalformedException;
import no.dordano.fkmobile.plugin.android.db.ModuleDatabase;
import no.dordano.fkmobile.plugin.android.db.ModuleDatabaseRegistry;
import no.dordano.fkmobile.plugin.android.db.ModuleQueryExecutor;
import no.dordano.fkmobile.plugin.android.db.ModuleTypesToQuery;
import no.dordano.fkmobile.plugin.android.db.SystemDatabase;
import no.dordano.fkmobile.plugin.android.entity.module.Metadata;
import no.dordano.fkmobile.plugin.android.entity.system.AppInfo;
import no.dordano.fkmobile.plugin.android.entity.system.DeviceInfo;
import no.dordano.fkmobile.plugin.android.entity.system.DownloadStatus;
import no.dordano.fkmobile.plugin.android.entity.system.ModuleUpdateType;
import no.dordano.fkmobile.plugin.android.entity.system.Modules;
import no.dordano.fkmobile.plugin.android.entity.system.ResponseStatus;
import no.dordano.fkmobile.plugin.android.entity.system.SystemMainLog;
import no.dordano.fkmobile.plugin.android.entity.system.UpdateStatus;
import no.dordano.fkmobile.plugin.android.entity.system.UpdateType;
import no.dordano.fkmobile.plugin.android.incremental.OperationType;
import no.dordano.fkmobile.plugin.android.incremental.TableUpdate;
import no.dordano.fkmobile.plugin.android.server.ApplicationUpdateResponse;
import no.dordano.fkmobile.plugin.android.server.PlainServerResponse;
import no.dordano.fkmobile.plugin.android.server.ReportServer;
import no.dordano.fkmobile.plugin.android.server.ServerResponseParser;
import no.dordano.fkmobile.plugin.android.server.UpdateFile;
import no.dordano.fkmobile.plugin.android.server.UpdateServer;
import no.dordano.fkmobile.plugin.android.settings.SettingsManager;
import no.dordano.fkmobile.plugin.android.util.Log;
import no.dordano.fkmobile.plugin.android.util.MsgPair;
import no.dordano.fkmobile.plugin.android.util.Utils;

import org.apache.cordova.CallbackContext;

/**
 * Implementation of the update of the modules
 */
public class UpdateEngine {

    /**
     * Work queued during a session and run by doUpdate after ctx has been cleared and
     * isDownloadInProgress reset; each action receives the finished context as its argument, since
     * the ctx field is null by then.
     */
    private interface DeferredAction {
        void execute(UpdateContext ctx);
    }

    /**
     * Holds everything that belongs to one update session. doUpdate creates it under the engine
     * lock, the private methods read and fill it through the ctx field, and the finally block in
     * doUpdate detaches it; only its deferredActions are used afterwards.
     */
    public static class UpdateContext {
        /**
         * Copied into the server module and the installed module row in updateModules when a full
         * download is prepared for a FORCED session.
         */
        private String forceVersion; // For forceUpdate
        /**
         * Modules chosen in doUpdate; sent to the update server by getServerResponse and used to
         * match server modules and to write session-wide error statistics.
         */
        private List<Modules> modulesToUpdate = new ArrayList<Modules>();
        /**
         * One entry per file to fetch, filled by updateModules; its order is the download order
         * and also the order of checksum checks and full updates.
         */
        private List<FileDownload> filesToDownload = new ArrayList<FileDownload>();
        public UpdateCallback callback;
        /**
         * Task for the file currently being fetched; replaced for each file, and cancelUpdate
         * cancels whichever task is stored here.
         */
        private DownloadTask downloadTask;
        /**
         * Set by cancelUpdate and polled between downloads and between full database replacements.
         */
        private boolean isCancelled;
        /**
         * Copied from each finished DownloadTask, so after the loop in downloadModules it holds
         * the state of the last file fetched.
         */
        private boolean isPaused;
        /**
         * Random per session; written to every new SystemMainLog and to the update statistics so
         * entries can be grouped by session.
         */
        public String updateSessionId = UUID.randomUUID().toString();
        /**
         * Null except for BACKGROUND sessions, where doUpdate sets it 26 seconds ahead; isTimeout
         * compares the current time against it.
         */
        public Date totalFinalDate; // Total mobile time for the background process
        /**
         * Server module descriptions whose update files are applied by IncrementalUpdater;
         * writeErrorUpdateLog also logs each of them as failed when another file fails.
         */
        public List<no.dordano.fkmobile.plugin.android.server.Module> modulesToUpdateIncrementally =
                new ArrayList<no.dordano.fkmobile.plugin.android.server.Module>();
        /**
         * Once true, writeSystemErrorUpdateLog writes nothing, so a session that already has
         * per-file error entries is not counted again.
         */
        private boolean updateLogSaved; // True if writeErrorUpdateLog is called
        public UpdateType updateType;
        /**
         * File being verified or replaced in processDownloadedFiles or fullUpdate; when an
         * exception escapes, downloadModules uses it to blame the right module, and null means no
         * single file is at fault.
         */
        private FileDownload currentDownload;
        /**
         * Modules an AUTOMATIC session did not download, with their age, size and dates; delivered
         * to the startup callback after the session closes.
         */
        private List<NotificationModuleResponse> notificationList = new ArrayList<NotificationModuleResponse>();
        /** Application state reported to the startup callback */
        private int appState = FKMobileConstants.NO_NEW_APPLICATION_AVAILABLE;

        /**
         * Listeners informed of each module's update through the fire methods; filled at the start
         * of doUpdate, before any module is processed.
         */
        private List<UpdateProcessor> updateProcessors = new ArrayList<UpdateProcessor>();
        /**
         * Filled by updateModules, downloadModules and updateCancelled; read by doUpdate only
         * after the session has been released.
         */
        private List<DeferredAction> deferredActions = new ArrayList<DeferredAction>();

        /**
         * Checks whether the total mobile time is up for the background process.
         * 
         * @return True if the background update time is up
         */
        public boolean isTimeout() {
            // Example: a background session started at time T has a deadline of T plus 26 seconds;
            // from that instant on, before() is false and this returns true. Without a deadline,
            // as in the other session types, the result is always false.
            return totalFinalDate != null && !Calendar.getInstance().getTime().before(totalFinalDate);
        }

        /**
         * @return True if the download is cancelled by the user
         */
        public boolean isCancelled() {
            return isCancelled;
        }

        /**
         * Checks whether any of the module requires full update.
         * 
         * @return True if there is a module which requires full update
         */
        public boolean isFullUpdateRequired() {
            // A single full download is enough, so processDownloadedFiles stops the query executor
            // and runs fullUpdate; fullUpdate itself skips the incremental entries.
            for (FileDownload file : filesToDownload) {
                if (!file.isIncrementalUpdate) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Broadcasts to every registered processor in registration order with the session's update
         * type; fullUpdate calls it before replacing a module's database file.
         */
        public void fireUpdateStarted(String moduleId) {
            for (UpdateProcessor updateProcessor : updateProcessors) {
                updateProcessor.onUpdateStarted(updateType, moduleId);
            }
        }

        /**
         * Forwards one incremental table operation and its cursor to every processor in
         * registration order.
         */
        public void fireOnIncrementalOperation(String moduleId, TableUpdate tableUpdate, OperationType opType,
                Cursor cursor) {
            for (UpdateProcessor updateProcessor : updateProcessors) {
                updateProcessor.onIncrementalOperation(updateType, moduleId, tableUpdate, opType, cursor);
            }
        }

        /**
         * Tells every processor that the incremental changes to the given module database are
         * complete.
         */
        public void fireOnIncrementalUpdateFinished(ModuleDatabase moduleDatabase) {
            for (UpdateProcessor updateProcessor : updateProcessors) {
                updateProcessor.onIncrementalUpdateFinished(updateType, moduleDatabase);
            }
        }

        /**
         * Called by fullUpdate after the module's row in the system database has been updated and
         * the statistics entry written.
         */
        public void fireOnFullUpdateFinished(String moduleId) {
            for (UpdateProcessor updateProcessor : updateProcessors) {
                updateProcessor.onFullUpdateFinished(updateType, moduleId);
            }
        }

    }

    /**
     * One file to fetch and apply. A full update yields one entry per module; an incremental
     * update yields one entry per update file, each carrying a copy of the server module
     * restricted to that file. The log row tracks download and update state across sessions and is
     * written back by downloadModules and sendAcknowledgements.
     */
    public static class FileDownload {
        public no.dordano.fkmobile.plugin.android.server.Module module;
        public no.dordano.fkmobile.plugin.android.entity.system.Modules moduleInDB;
        /**
         * Built in updateModules from the server URL, application id, module id, stage and
         * version, with /incremental appended for incremental files.
         */
        public String downloadUrl;
        /**
         * For incremental files the server's update file name; for full updates a temporary
         * database name from Utils.getTempDBFileNameForModule, which fullUpdate later swaps into
         * place.
         */
        public String fileName;
        /**
         * In bytes; the server's size of the single update file or of the full database.
         */
        public Long fileSize;
        public boolean isIncrementalUpdate;
        /** Id of the module. */
        public String moduleId;
        /**
         * Either resumed from an earlier session or newly inserted by checkPausedDownloads; set
         * for every entry updateModules queues.
         */
        public SystemMainLog log;
        /**
         * Set only by fullUpdate; writeErrorUpdateLog does not report an already applied full
         * update as failed because of another module.
         */
        public boolean isProcessed; // True if the file is processed (incremental or full)
        /**
         * Resume state copied from the log of a paused download, so DownloadTask can continue the
         * transfer.
         */
        public String resumeData;
    }

    private static final String TAG = "UpdateEngine";
    private static final int ONE_KB = 1024; // 1 kbyte
    private static final int ONE_MB = 1024 * 1024; // 1 mbyte

    private AppInfo appInfo;
    private DeviceInfo deviceInfo;
    private FKPluginHandler fkPluginHandler;
    private SettingsManager settingsManager;
    private SystemDatabase systemDb;
    private DownloadLogService downloadLogService;
    private ModuleDatabaseRegistry moduleDatabaseRegistry;
    private ModuleQueryExecutor moduleQueryExecutor;
    private UpdateServer updateServer;
    private ReportServer reportServer;
    /**
     * Read at the start of each session and used as the prefix of every download URL.
     */
    private String serverUrl;
    /**
     * Bytes; incremental files whose combined size reaches this are replaced by a full download.
     */
    private int incrementalFileSizeLimit;

    /** The limit of file size which can be updated in background. (In bytes) */
    private int backgroundFileSizeLimit;
    private String userAgent;
    /**
     * Replaced by setStartupCallback; the initial instance holds no callback context, so the field
     * is never null.
     */
    private StartupCallback startupCallback = new StartupCallback(null);

    /** Whether there an update is in progress or not */
    private boolean isDownloadInProgress;
    /**
     * Current session, or null when none runs; assigned and cleared only while holding this
     * object's lock, but read without it by cancelUpdate.
     */
    private UpdateContext ctx;
    /**
     * Read from settings at the start of each AUTOMATIC session; false sends every module that
     * needs an update to the notification list instead of downloading it.
     */
    private boolean isAutomaticAllowed;

    /**
     * Takes its collaborators from the FKPluginHandler singleton once. The user agent is built
     * from the Android Build fields; if that throws, the error is only logged and userAgent stays
     * null.
     */
    public UpdateEngine() {
        fkPluginHandler = FKPluginHandler.getInstance();
        settingsManager = fkPluginHandler.getSettingsManager();
        systemDb = fkPluginHandler.getSystemDb();
        downloadLogService = fkPluginHandler.getDownloadLogService();
        moduleDatabaseRegistry = fkPluginHandler.getModuleDatabaseRegistry();
        moduleQueryExecutor = fkPluginHandler.getModuleQueryExecutor();
        updateServer = fkPluginHandler.getUpdateServer();
        reportServer = fkPluginHandler.getReportServer();

        try {
            // A manufacturer of "unknown" yields the word Simulator instead of brand, manufacturer
            // and model.
            userAgent =
                    "Pharmaguide Android " + " " + Build.VERSION.RELEASE + " ; "
                            + ("unknown".equals(Build.MANUFACTURER) ? "Simulator" : Build.BRAND + "; "
                                    + Build.MANUFACTURER + "; " + Build.MODEL);
        } catch (Exception e) {
            Log.error(TAG, "Can't get device information", e);
        }
    }

    /**
     * Each call replaces the previous callback; notifications queued by AUTOMATIC sessions and the
     * manualUpdateRequired signal go to whichever callback is set when they run.
     */
    public void setStartupCallback(CallbackContext callbackContext) {
        this.startupCallback = new StartupCallback(callbackContext);
    }

    /**
     * Synchronized so callers see the flag as last written by doUpdate under the same lock.
     */
    public synchronized boolean isUpdateInProgress() {
        return isDownloadInProgress;
    }

    /**
     * Return the UpdateType of the update session or NULL if no update session is in progress
     * 
     * @return The UpdateType
     */
    public synchronized UpdateType getUpdateType() {
        return ctx != null ? ctx.updateType : null;
    }

    /**
     * Start manual update of the module with module id. If the update is already in progress, cancel
     * it, wait for its end and start the manual update.
     */
    public void manualUpdate(CallbackContext callbackContext, String moduleId) {
        // Runs on the calling thread until the session ends; MANUAL is the only type that cancels
        // a running session and the only one allowed while updates are locked.
        doUpdate(UpdateType.MANUAL, new UpdateCallback(callbackContext, false), moduleId, null);
    }

    /**
     * Start automatic update of the active modules. If the update is already in progress, skip.
     */
    public void automaticUpdate(CallbackContext callbackContext) {
        // The true flag of the UpdateCallback is passed only for automatic updates.
        doUpdate(UpdateType.AUTOMATIC, new UpdateCallback(callbackContext, true), null, null);
    }

    /**
     * Start background update of the modules with automatic update type. If the update is already in
     * progress, report failure.
     */
    public void backgroundUpdate() {
        // Background sessions have no callback context, and updateModules sends them neither the
        // success callback nor the notification.
        doUpdate(UpdateType.BACKGROUND, new UpdateCallback(null, false), null, null);
    }

    /**
     * Start immediate forceUpdate of the module with module id. If the update is already in progress,
     * report failure.
     */
    public void forcedUpdate(CallbackContext callbackContext, String moduleId, String version) {
        // The version travels in the context and is used only when a full download is prepared.
        doUpdate(UpdateType.FORCED, new UpdateCallback(callbackContext, false), moduleId, version);
    }

    /**
     * Starts an update.
     * 
     * @param moduleId When the type of the update is MANUAL or FORCED the value of the moduleId
     *        could restrict the update to one module. If the other value the parameter is ignored
     * @param forceVersion For forceUpdate, specifies the version of the module
     */
    private void doUpdate(final UpdateType updateType, UpdateCallback callback, String moduleId, String forceVersion) {
        // Logged before any check, so locked or rejected calls also leave a trace in the download
        // log.
        downloadLogService.insertLog(updateType, ResponseStatus.OK, Messages.DOWNLOADHELPER_CALLED, true);
        synchronized (this) {
            // The lock is set by downloadModules when a module database is malformed; only a
            // successful MANUAL session lifts it again.
            if (updateType != UpdateType.MANUAL && fkPluginHandler.isUpdateLocked()) {
                Log.debug(TAG, "Non-manual updates are locked");
                return;
            }
            if (isDownloadInProgress) {
                // ctx is non-null here because it is set together with isDownloadInProgress under
                // this lock.
                MsgPair msg = Utils.format(Messages.DOWNLOAD_IN_PROGRESS, updateType, ctx.updateType);
                if (updateType != UpdateType.MANUAL) {
                    // AUTOMATIC requests are dropped quietly with an OK log entry; BACKGROUND and
                    // FORCED ones log a failure and get an error callback.
                    if (updateType == UpdateType.AUTOMATIC) {
                        // Do not callback
                        Log.debug(TAG, msg);
                        downloadLogService.insertLog(updateType, ResponseStatus.OK, msg);
                    } else { // BACKGROUND or FORCED
                        Log.error(TAG, msg);
                        downloadLogService.insertLog(updateType, ResponseStatus.FAILED, msg);
                        callback.error(msg, FKMobileConstants.ERROR_DOWNLOAD_ALREADY_IN_PROGRESS);
                    }
                    return; // There is already and update in progress
                }
                // A MANUAL request cancels the running session and waits for it. wait() releases
                // this object's monitor, which lets the running session enter its finally block,
                // clear the flag and call notifyAll; the 5 second timeout makes the loop re-check
                // the flag even without a notification.
                cancelUpdate();
                // Wait for end of cancel
                while (isDownloadInProgress) {
                    try {
                        wait(5000); // Check every 5 seconds
                    } catch (InterruptedException e) {
                        // The interrupt flag is restored before throwing so code further up the
                        // stack can still see it.
                        Thread.currentThread().interrupt();
                        throw new UpdatePluginException("Waiting for cancel finish interrupted", e);
                    }
                }
            }
            // Set with the context before the lock is released, so a second caller sees the
            // session as running and cannot start one in parallel.
            isDownloadInProgress = true; // Start the update

            // A fresh context per session, so nothing carries over from a cancelled or failed one.
            ctx = new UpdateContext();
            ctx.callback = callback;
            ctx.updateType = updateType;
            ctx.forceVersion = forceVersion;
        }

        // Receives the context from the finally block, because ctx is already null when the
        // deferred actions run.
        UpdateContext finishedCtx = null;
        try {
            // Paired with close() in the finally block, which runs on every exit from the try,
            // including the early returns.
            fkPluginHandler.open();
            Log.debug(TAG, "Update session started: Id={}, Type={}", ctx.updateSessionId, updateType);

            // Processors are registered before any module is processed, so they see every fire
            // event of the session.
            if (settingsManager.getBooleanSetting(FKMobileConstants.SETTINGS_IS_VARSEL_NOTIFICATION_ENABLED)) {
                ctx.updateProcessors.add(new VarselUpdateProcessor());
            }

            appInfo = fkPluginHandler.getApplicationInfo();
            serverUrl = settingsManager.getMandatorySetting(FKMobileConstants.SETTINGS_SERVER_URL);
            // Example: a setting of 5 gives 5 × 1048576 = 5242880 bytes.
            incrementalFileSizeLimit = settingsManager.getIntSetting(FKMobileConstants.SETTINGS_UPDATE_FILESIZE_LIMIT) * ONE_MB;
            if (updateType == UpdateType.AUTOMATIC) {
                // The AUTOMATIC limit is read in megabytes; a setting of 20 gives 20971520 bytes.
                backgroundFileSizeLimit = settingsManager.getIntSetting(FKMobileConstants.SETTINGS_FG_BG_FILESIZE_LIMIT) * ONE_MB;
                isAutomaticAllowed = settingsManager.getBooleanSetting(FKMobileConstants.SETTINGS_IS_AUTOMATICDOWNLOAD_ALLOWED);
            } else if (updateType == UpdateType.BACKGROUND) {
                // Recalculate the total final date for the background process
                backgroundFileSizeLimit = settingsManager.getIntSetting(FKMobileConstants.SETTINGS_BACKGROUND_FILESIZE_LIMIT) * ONE_KB;
                Calendar now = Calendar.getInstance(Locale.getDefault());
                now.add(Calendar.SECOND, 26);
                ctx.totalFinalDate = now.getTime();
            }

            deviceInfo = fkPluginHandler.getDeviceInfo();

            List<Modules> modulesInDB = null;
            if (updateType == UpdateType.BACKGROUND || updateType == UpdateType.AUTOMATIC) {
                // BACKGROUND sessions query the modules of AUTOMATIC type, AUTOMATIC sessions all
                // active modules.
                modulesInDB =
                        systemDb.getModules(updateType == UpdateType.BACKGROUND ? ModuleTypesToQuery.AUTOMATIC
                                : ModuleTypesToQuery.ACTIVE);
                // Nothing to do: the return still runs the finally block but skips the deferred
                // actions, none of which exist yet.
                if (modulesInDB.isEmpty()) {
                    downloadLog(ResponseStatus.OK, Messages.NO_AUTOMATIC_TYPE_MODULES_FOUND);
                    return;
                }
                for (Modules module : modulesInDB) {
                    // A single module without a database file stops the whole session, not just
                    // that module, and without any callback.
                    if (!Utils.isModuleDatabaseExists(module.moduleId)) {
                        MsgPair msg = Utils.format(Messages.MODULE_FOUND_WITH_NO_DATABASE_ABORT_AUTOMATIC,
                                module.moduleId);
                        Log.debug(TAG, msg);
                        downloadLog(ResponseStatus.OK, msg);
                        return;
                    }
                }
                ctx.modulesToUpdate = modulesInDB;
            } else if (updateType == UpdateType.MANUAL) {
                // Without a module id a MANUAL session updates all active modules and reports an
                // error if there are none; with an id it updates only that one module.
                if (moduleId == null) {
                    ctx.modulesToUpdate = systemDb.getModules(ModuleTypesToQuery.ACTIVE);
                    if (ctx.modulesToUpdate.isEmpty()) {
                        writeSystemErrorUpdateLog(FKMobileConstants.ERROR_NO_MODULE_IN_THE_DATABASE);
                        downloadLog(ResponseStatus.FAILED, Messages.NO_MODULE_IN_THE_DATABASE);
                        callback.error(Messages.NO_MODULE_IN_THE_DATABASE, FKMobileConstants.ERROR_NO_MODULE_IN_THE_DATABASE);
                        return;
                    }
                } else {
                    ctx.modulesToUpdate.add(systemDb.getModule(moduleId));
                }
            } else if (updateType == UpdateType.FORCED) {
                // FORCED always targets the one module whose id was given.
                ctx.modulesToUpdate.add(systemDb.getModule(moduleId));
            } else {
                throw new IllegalArgumentException("Unknown update type: " + updateType);
            }

            // updateModules returns true only when downloads and processing succeeded; a
            // successful MANUAL session is what lifts the update lock.
            if (updateModules() && updateType == UpdateType.MANUAL) {
                fkPluginHandler.unlockUpdate();
            }

        } catch (Exception e) {
            // Any exception ends the session: a session error goes to the statistics unless
            // writeErrorUpdateLog already wrote per-file entries, a failure is logged, and the
            // error callback is invoked directly, before the session is released.
            Log.error(TAG, "Update module failed", e);
            writeSystemErrorUpdateLog(Utils.errorCode(e));
            MsgPair msg = Utils.format(Messages.UPDATE_FAILED, e.getMessage(), e);
            downloadLog(ResponseStatus.FAILED, Utils.serverMessage(e, msg));
            callback.error(msg, Utils.errorCode(e));
        } finally {
            Log.debug(TAG, "Update session finished: {}", ctx.updateSessionId);
            // Clearing ctx and the flag together under the lock and then notifying wakes a MANUAL
            // caller waiting in the loop above.
            synchronized (this) {
                finishedCtx = ctx;
                ctx = null;
                isDownloadInProgress = false;
                notifyAll();
            }
            fkPluginHandler.close();
        }

        // JS callbacks are invoked after the update context is closed.
        for (DeferredAction deferredAction : finishedCtx.deferredActions) {
            try {
                deferredAction.execute(finishedCtx);
            } catch (Exception e) {
                Log.error(TAG, "Deferred action failed", e);
            }
        }
    }

    /**
     * Linear search by module id; returns null for a module the server lists but this session did
     * not request.
     */
    private Modules getModuleToUpdate(String id) {
        for (Modules module : ctx.modulesToUpdate) {
            if (module.moduleId.equals(id)) {
                return module;
            }
        }
        return null;
    }

    /**
     * Performs the server communication and prepare the downloads. Updates the application state in
     * memory storage.
     */
    private boolean updateModules() throws IOException {
        // A server failure throws UpdatePluginException, which reaches the catch in doUpdate
        // before anything has been queued.
        ApplicationUpdateResponse serverResponse = getServerResponse();
        // Remembered for the startup notification sent at the end of an AUTOMATIC session.
        ctx.appState = serverResponse.updateAvaiable ? FKMobileConstants.NEW_APPLICATION_AVAILABLE : FKMobileConstants.NO_NEW_APPLICATION_AVAILABLE;
        // Running total of the files queued so far; BACKGROUND and AUTOMATIC sessions compare it,
        // plus the current module, with backgroundFileSizeLimit.
        long totalFileSize = 0; // The memory needed for the update. (In byte)
        for (no.dordano.fkmobile.plugin.android.server.Module module : serverResponse.modules) {
            String moduleId = module.id;
            Modules moduleInDB = getModuleToUpdate(moduleId);
            // A module the server reports as not OK is skipped with a warning, unless this session
            // requested it and it is mandatory, in which case the whole session fails.
            if (!"OK".equals(module.status)) {
                if (moduleInDB != null && moduleInDB.isMandatory) {
                    throw new UpdatePluginException(String.format("The status of module %s is not OK: %s", module.id,
                            module.status));
                }
                Log.warn(TAG, "The status of module {} is not OK: {}", module.id, module.status);
                continue;
            }
            // Modules the session did not ask for are ignored.
            if (moduleInDB == null) {
                continue;
            }
            // Incremental updates need an existing module database containing a METADATA table. A
            // corrupted database only marks the module for a full update instead of failing the
            // session.
            boolean isMetaDataExists = false;
            if (Utils.isModuleDatabaseExists(module.id)) {
                try {
                    ModuleDatabase moduleDatabase = moduleDatabaseRegistry.getDatabase(module.id);
                    isMetaDataExists = moduleDatabase.tableExists("METADATA");
                } catch (DatabaseMalformedException e) {
                    // If the database is corrupted, a full update is scheduled
                    Log.error(TAG, "Database of module {} is corrupted. Scheduled for full update.", moduleId, e);
                    moduleInDB.isFullUpdateNeeded = true;
                }
            }

            // Computed once and used both to decide whether an update is needed at all and to rule
            // out incremental files.
            boolean isFullUpdateNeedForRevocation =
                    checkIfFullUpdateNeedForRevocation(module.revokedIncrementalFileVersion, moduleInDB.dbVersion,
                            moduleInDB.lastFullUpdateVersion);
            // Nothing is downloaded only when version and stage match the server, no revocation or
            // earlier corruption demands a full update, and the session is not FORCED; a FORCED
            // session always downloads.
            if (moduleInDB.dbVersion.equals(module.version)
                    && moduleInDB.stage.equals(module.stage)
                    && !isFullUpdateNeedForRevocation
                    && !moduleInDB.isFullUpdateNeeded
                    && ctx.updateType != UpdateType.FORCED) {
                // No update needed. The latest version is installed
                downloadLog(ResponseStatus.OK, Messages.MODULE_IS_THE_LATEST_ONE, moduleId, module.version);
            } else {
                long currentFileSize;

                boolean isIncrementalUpdate = false;
                // Check if incremental update is applicable to update the module
                if (!moduleInDB.isIncrementalAllowed || moduleInDB.isFullUpdateNeeded || !isMetaDataExists
                        || module.updateFiles == null || module.updateFiles.isEmpty() || isFullUpdateNeedForRevocation
                        || ctx.updateType == UpdateType.FORCED) {
                    Log.debug(TAG, "No incremental files found or incremental update not applicable for module {}",
                            module.id);
                    currentFileSize = module.fileSize; // Size of the full update file.
                } else {
                    // Check if download size of incremental update is not too big
                    long currentSize = 0L;
                    // Example: update files of 2 MB and 1 MB add up to 3145728 bytes, which is
                    // below a 5 MB limit of 5242880, so the incremental path is used; at or above
                    // the limit the full file is used instead.
                    for (UpdateFile updateFile : module.updateFiles) {
                        currentSize += updateFile.fileSize;
                    }
                    if (currentSize < incrementalFileSizeLimit) {
                        isIncrementalUpdate = true;
                        // A BACKGROUND session fetches only the first update file, so only its
                        // size counts.
                        if (ctx.updateType == UpdateType.BACKGROUND) {
                            // Only one file of the incremental updated is needed.
                            currentFileSize = module.updateFiles.get(0).fileSize;
                        } else {
                            currentFileSize = currentSize;
                        }
                    } else {
                        // Use full update as the incremental files are too big
                        currentFileSize = module.fileSize;
                        Log.debug(TAG, "Incremental files are too big for module {}", module.id);
                    }
                }

                if (ctx.updateType == UpdateType.BACKGROUND) {
                    // Because a BACKGROUND session stops after its first queued module,
                    // totalFileSize is still 0 here, so each module's own size is compared: a
                    // 600000-byte module against a 512000-byte limit is skipped and the next
                    // module is tried. Sizes are logged in kilobytes.
                    if (totalFileSize + currentFileSize > backgroundFileSizeLimit) {
                        downloadLog(ResponseStatus.OK, Messages.UPDATE_FILE_BIG_FOR_BACKGROUND, moduleId,
                                (totalFileSize + currentFileSize) / ONE_KB, backgroundFileSizeLimit / ONE_KB);
                        continue;
                    }
                }
                // User wants to update only with WiFi?
                int connectionType = InternetService.getInstance().getInternetConnectionType();
                // The module's configured update type, which shadows the session type inside this
                // block; ctx.updateType is the session's.
                ModuleUpdateType updateType = moduleInDB.updateType;
                boolean skipUpdate =
                        connectionType <= 0
                                || (connectionType == 1 && !moduleInDB.isBackgroundUpdateAllowedOnCellular);

                if (ctx.updateType == UpdateType.AUTOMATIC) {
                    // An AUTOMATIC session downloads a module only if it fits the size limit, is
                    // configured AUTOMATIC or FORCED, automatic download is allowed and the
                    // network check passes; otherwise the module becomes a notification for the
                    // user.
                    if (totalFileSize + currentFileSize > backgroundFileSizeLimit
                            || updateType != ModuleUpdateType.AUTOMATIC && updateType != ModuleUpdateType.FORCED
                            || !isAutomaticAllowed
                            || skipUpdate) {

                        // Generate the notification data
                        NotificationModuleResponse responseNotification = new NotificationModuleResponse();
                        responseNotification.name = moduleId;
                        // Days between the server's new database date and the installed one; dates
                        // ten days apart give 10, and TimeUnit.convert drops any partial day.
                        responseNotification.age =
                                (int) TimeUnit.DAYS.convert(
                                        Utils.getDateFromString(module.dbDate).getTime()
                                                - Utils.getDateFromString(moduleInDB.dbDate).getTime(),
                                        TimeUnit.MILLISECONDS);
                        responseNotification.size = currentFileSize;
                        responseNotification.newDbDate = module.dbDate;
                        responseNotification.newDisplayDate = module.displayDate;
                        responseNotification.newRevisionDate = module.revisionDate;
                        ctx.notificationList.add(responseNotification);

                        MsgPair msg = null;
                        // The logged reason follows a fixed priority: wrong update type, then
                        // automatic download disabled, then size (in megabytes), then the network;
                        // only the first matching reason is logged.
                        if (updateType != ModuleUpdateType.AUTOMATIC && updateType != ModuleUpdateType.FORCED) {
                            msg = Utils.format(Messages.MODULE_IS_NOT_AUTOMATIC_TYPE, moduleId);
                        } else if (!isAutomaticAllowed) {
                            msg = Utils.format(Messages.AUTO_UPDATE_NOT_ALLOWED_TO_DL_MODULE, moduleId);
                        } else if (totalFileSize + currentFileSize > backgroundFileSizeLimit) {
                            msg = Utils.format(Messages.UPDATE_FILE_BIG_FOR_AUTO, moduleId,
                                    (totalFileSize + currentFileSize) / ONE_MB, backgroundFileSizeLimit / ONE_MB);
                        } else {
                            msg = Utils.format(Messages.NO_WIFI_TO_UPDATE_MODULE_AUTO, moduleId);
                        }
                        downloadLog(ResponseStatus.OK, msg);
                        continue;
                    }
                }

                // A BACKGROUND session skips the module on an unsuitable network but goes on to
                // the next module.
                if (ctx.updateType == UpdateType.BACKGROUND && skipUpdate) {
                    downloadLog(ResponseStatus.OK, Messages.NO_WIFI_TO_UPDATE_MODULE_BACKGROUND, moduleId);
                } else {
                    if (isIncrementalUpdate) {
                        // Ends up holding the version of the last file queued, which is reported
                        // in the log message.
                        String fileVersion = "";

                        boolean isModuleSkipped = false; // True if the module is skipped by checkPausedDownloads.
                        // Go through all the update files (For background, only the first is needed).
                        for (UpdateFile updateFile : module.updateFiles) {
                            fileVersion = updateFile.version;
                            FileDownload fileDownload = new FileDownload();
                            fileDownload.module = module.copy(updateFile); // Copy the module, but only with the current update file
                            fileDownload.moduleInDB = moduleInDB;
                            fileDownload.fileSize = updateFile.fileSize;
                            fileDownload.moduleId = module.id;
                            fileDownload.isIncrementalUpdate = true;
                            fileDownload.downloadUrl =
                                    serverUrl + "/download/" + appInfo.appId + "/" + module.id
                                            + "/" + module.stage + "/" + updateFile.version
                                            + "/incremental";
                            fileDownload.fileName = updateFile.name;
                            if (!checkPausedDownloads(module, fileDownload, updateFile.version, updateFile.name, true)) {
                                isModuleSkipped = true;
                                break;
                            }
                            ctx.filesToDownload.add(fileDownload);

                            if (ctx.updateType == UpdateType.BACKGROUND) {
                                break;
                            }
                        }
                        if (isModuleSkipped) {
                            continue;
                        }
                        // Registered for IncrementalUpdater, while the files themselves sit in
                        // filesToDownload.
                        ctx.modulesToUpdateIncrementally.add(module);
                        if (ctx.updateType == UpdateType.BACKGROUND) {
                            // Trimming the module to its first file keeps its file list in step
                            // with the single file queued, so the log message below reports one
                            // file.
                            module.updateFiles = Collections.singletonList(module.updateFiles.get(0));
                        }
                        downloadLog(ResponseStatus.OK, Messages.MODULE_NEW_VERSION_WILL_BE_DOWNLOADED_INCREMENTALLY,
                                module.id, module.updateFiles.size(), fileVersion);
                    } else {
                        // Full database update
                        FileDownload fileDownload = new FileDownload();

                        // For forced updates the requested version is downloaded.
                        if (ctx.updateType == UpdateType.FORCED) {
                            // The forced version replaces the server's version in the module and
                            // in the installed row, so the URL, the temporary file name and the
                            // stored version all use it.
                            module.version = ctx.forceVersion;
                            moduleInDB.dbVersion = ctx.forceVersion;
                        }

                        fileDownload.module = module;
                        fileDownload.moduleInDB = moduleInDB;
                        fileDownload.fileSize = module.fileSize;
                        fileDownload.moduleId = module.id;
                        fileDownload.isIncrementalUpdate = false;
                        fileDownload.downloadUrl =
                                serverUrl + "/download/" + appInfo.appId + "/" + module.id
                                        + "/" + module.stage + "/" + module.version;
                        fileDownload.fileName = Utils.getTempDBFileNameForModule(module.id, module.version);
                        // The result is ignored here because checkPausedDownloads can refuse only
                        // incremental files.
                        checkPausedDownloads(module, fileDownload, module.version, fileDownload.fileName, false);
                        ctx.filesToDownload.add(fileDownload);
                    }
                    // Only queued modules count towards the limits checked for later modules.
                    totalFileSize = totalFileSize + currentFileSize;

                    // A BACKGROUND session queues at most one module.
                    if (ctx.updateType == UpdateType.BACKGROUND) {
                        break;
                    }
                }
            }
        }

        // Check the available space and start the downloading
        Log.debug(TAG, "Total space need: {}", totalFileSize);
        long availableSpace = Utils.getAvailableSpace();
        Log.debug(TAG, "Total space available: {}", availableSpace);

        // Twice the size of the downloads is required
        long totalFileSizeMul2 = 2 * totalFileSize;
        if (availableSpace < totalFileSizeMul2) {
            sendAcknowledgements(Messages.NOT_ENOUGH_SPACE.message);
            throw new UpdatePluginException(FKMobileConstants.ERROR_NOT_ENOUGH_SPACE_FOR_THE_DOWNLOAD,
                    Utils.format(Messages.NOT_ENOUGH_SPACE_FOR_DOWNLOAD, availableSpace, totalFileSizeMul2));
        }

        sendStartResponse(); // Send start response (inform the user about the surely updating module)

        boolean updateSuccess = false;
        try {
            // The report server is synchronized whether downloadModules returns or throws.
            updateSuccess = downloadModules();
        } finally {
            syncWithReportServer();
        }

        // Non-background sessions get the success callback with a flag telling whether any file
        // was queued.
        if (updateSuccess && ctx.updateType != UpdateType.BACKGROUND) {
            ctx.callback.success(FKMobileConstants.RESPONSE_OK, !ctx.filesToDownload.isEmpty());
            if (ctx.updateType == UpdateType.AUTOMATIC) {
                // JS callback must be invoked after the update context is closed.
                ctx.deferredActions.add(new DeferredAction() {
                    @Override
                    public void execute(UpdateContext ctx) {
                        // Delivers the application state and the modules left for the user, taken
                        // from the finished context.
                        startupCallback.notification(ctx.appState, ctx.notificationList);
                    }
                });
            }
        }
        return updateSuccess;
    }

    /**
     * Looks for paused downloads, and fills the {@link FileDownload#log},
     * {@link FileDownload#resumeData} if it has done. If not able to resume the download the method
     * creates a new {@link SystemMainLog}, and assigns to the {@link FileDownload#log}.
     * 
     * @return False if the module must be skipped in this update
     */
    private boolean checkPausedDownloads(no.dordano.fkmobile.plugin.android.server.Module module,
            FileDownload fileDownload, String dbVersion, String fileName, boolean isIncremental) {
        boolean isLogCreationNeeded = false;
        boolean isResumed = false;
        try {
            // Looks for a log row left by an earlier session for the same module and file name;
            // none means a fresh start.
            SystemMainLog log = systemDb.getSystemMainLogForResume(module.id, fileName);
            if (log == null) {
                isLogCreationNeeded = true;
            } else {
                // For incremental files the file must exist with the module's expected size. For
                // full files it must either be FINISHED with the expected size or PAUSED with some
                // content to resume from.
                boolean isFileOk =
                        isIncremental ? Utils.isFileExistsAndSameSize(fileName, fileDownload.module.fileSize)
                                : DownloadStatus.FINISHED.equals(log.downloadStatus)
                                        && Utils.isFileExistsAndSameSize(fileDownload.fileName,
                                                fileDownload.module.fileSize)
                                        || DownloadStatus.PAUSED.equals(log.downloadStatus)
                                        && Utils.isFileExistsAndNotEmpty(fileDownload.fileName);

                // A log that already has a response status, has no download id, or whose file is
                // unusable is not resumed; a new log is written instead.
                if (log.responseStatus != null
                        || Utils.isNullOrEmpty(log.downloadId)
                        || !isFileOk) {
                    isLogCreationNeeded = true;
                } else {
                    // A file marked FOREGROUND_UPDATE_NEEDED is left for a foreground session, and
                    // returning false makes updateModules skip the whole module.
                    if (isIncremental && ctx.updateType == UpdateType.BACKGROUND
                            && UpdateStatus.FOREGROUND_UPDATE_NEEDED.equals(log.updateStatus)) {
                        // Do not update this module in the background update
                        MsgPair msg = Utils.format(Messages.SKIP_UPDATE_TOO_BIG_FOR_BACKGROUND, module.id, dbVersion);
                        Log.debug(TAG, msg);
                        downloadLog(ResponseStatus.OK, msg);
                        return false;
                    }
                    if (!Utils.isNullOrEmpty(log.resumeData)) {
                        fileDownload.resumeData = log.resumeData;
                    }
                    // A paused download whose file already has the full size counts as finished,
                    // so downloadModules does not fetch it again.
                    if (log.downloadStatus == DownloadStatus.PAUSED
                            && Utils.isFileExistsAndSameSize(fileDownload.fileName, fileDownload.module.fileSize)) {
                        log.downloadStatus = DownloadStatus.FINISHED;
                    }
                    fileDownload.log = log;
                    isResumed = true;
                    Log.debug(TAG, "Download resumed: {}", fileName);
                }
            }
        } catch (Exception e) {
            // Failures are logged and do not stop the update; if the log had not been attached
            // yet, a new one is created below.
            MsgPair msg = Utils.format(Messages.RESUME_DOWNLOAD_FAILED, module.id, e.getMessage());
            Log.error(TAG, msg, e);
            downloadLog(ResponseStatus.FAILED, msg);
            // A new log is needed unless the download was already resumed
            isLogCreationNeeded = !isResumed;
        }

        if (isLogCreationNeeded) {
            if (isIncremental) {
                // A leftover incremental file with no usable log is deleted so the download starts
                // from nothing.
                Utils.deleteInDBIfExists(fileName);
            }

            // Add a record to the SystemMainLog, to have reference for this update file.
            SystemMainLog log = new SystemMainLog();
            // Default dates and the -1 times mark a file that has been neither downloaded nor
            // applied; the cancel handling in downloadModules and updateCancelled looks for
            // downloadTime -1.
            log.updateStartDate = FKMobileConstants.DEFAULT_VALUE_DATE;
            log.updateEndDate = FKMobileConstants.DEFAULT_VALUE_DATE;
            log.databaseVersion = dbVersion;
            log.contentRevision = module.contentRevision;
            log.fileName = fileName;
            log.moduleId = module.id;
            log.createdOn = Utils.getDateString(Calendar.getInstance(Locale.getDefault()).getTime());
            log.revisionDate = module.revisionDate;
            log.dbDate = module.dbDate;
            log.updateSessionId = ctx.updateSessionId;
            log.downloadTime = -1;
            log.updateTime = -1;
            log.isIncremental = isIncremental;

            systemDb.insert(log);
            // The id is read back through the row's unique fields after the insert, so later
            // updates of this log can target it.
            log.id = systemDb.getSystemMainLogIdByUnique(log);
            fileDownload.log = log;
        }
        // True for every path except the background skip above.
        return true;
    }

    /**
     * Downloads the data files.
     * 
     * @return True if the update is successful
     */
    private boolean downloadModules() throws IOException {
        // A copy of the list is consumed as a queue, so filesToDownload stays intact for checksum
        // checks, acknowledgements and cleanup. The loop stops early when the session is
        // cancelled.
        Queue<FileDownload> downloads = new LinkedList<FileDownload>(ctx.filesToDownload);
        while (!downloads.isEmpty() && !ctx.isCancelled) {
            FileDownload fileDownload = downloads.remove();
            // A file finished in an earlier session is not fetched again but is still processed
            // later.
            if (fileDownload.log.downloadStatus == DownloadStatus.FINISHED) {
                // Already downloaded in a previous session
                MsgPair msg = Utils.format(Messages.FILE_ALREADY_DOWNLOADED, fileDownload.downloadUrl);
                Log.debug(TAG, msg);
                downloadLog(ResponseStatus.OK, msg);
                continue;
            }

            downloadLog(ResponseStatus.OK, Messages.START_DOWNLOAD_FILE, fileDownload.downloadUrl);
            // A new task for each file; its result is read right after execute returns.
            ctx.downloadTask = new DownloadTask(deviceInfo.id, userAgent, ctx);
            ctx.downloadTask.execute(fileDownload);
            ctx.isPaused = ctx.downloadTask.isPaused();
            // A resumed log keeps its existing download id; only a new log takes the task's id.
            if (fileDownload.log.downloadId == null) {
                fileDownload.log.downloadId = ctx.downloadTask.getDownloadId();
            }
            // An unsuccessful, unpaused download ends the session only when the task reports
            // failure or cancellation; in any other state the loop moves on to the next file and
            // this file's log is left unchanged.
            if (!ctx.downloadTask.isSuccessfull() && !ctx.isPaused) {
                if (ctx.downloadTask.isFailed() || ctx.downloadTask.isCancelled()) {
                    final MsgPair msg =
                            Utils.format(Messages.ERROR_WHILE_DOWNLOADING_A_FILE, fileDownload.fileName,
                                    ctx.downloadTask.getDownloadId(), ctx.downloadTask.getErrorMessage());
                    Log.error(TAG, msg);
                    // On cancel, every file not yet downloaded and without a message is marked
                    // CANCELLED; on failure only this file is marked FAILED with the error text.
                    if (ctx.downloadTask.isCancelled()) {
                        for (FileDownload download : ctx.filesToDownload) {
                            if (-1 == download.log.downloadTime && Utils.isNullOrEmpty(download.log.message)) {
                                download.log.message = Messages.DOWNLOAD_CANCELLED.message;
                                download.log.downloadStatus = DownloadStatus.CANCELLED;
                            }
                        }
                        writeSystemErrorUpdateLog(FKMobileConstants.ERROR_DOWNLOAD_CANCELLED);
                        downloadLog(ResponseStatus.OK, Messages.DOWNLOAD_CANCELLED);
                    } else {
                        fileDownload.log.downloadStatus = DownloadStatus.FAILED;
                        fileDownload.log.message = msg.message;
                        writeSystemErrorUpdateLog(FKMobileConstants.ERROR_WHILE_DOWNLOADING_FILE);
                        downloadLog(ResponseStatus.FAILED, msg);
                    }
                    // Cleanup and acknowledgements happen now; the error callback waits until the
                    // session is released.
                    removeDownloadedFiles();
                    sendAcknowledgements(msg.message);
                    // JS callback must be invoked after the update context is closed.
                    ctx.deferredActions.add(new DeferredAction() {
                        @Override
                        public void execute(UpdateContext ctx) {
                            // The task stored in the context is the one that just ended, so it
                            // decides between the cancel error and the download error.
                            if (ctx.downloadTask.isCancelled()) {
                                ctx.callback.error(Messages.DOWNLOAD_CANCELLED, FKMobileConstants.ERROR_DOWNLOAD_CANCELLED);
                            } else {
                                ctx.callback.error(msg, FKMobileConstants.ERROR_WHILE_DOWNLOADING_FILE);
                            }
                        }
                    });
                    return false;
                }
                continue;
            }

            // Adds the task's elapsed time; the task's error message, which may be empty, becomes
            // the log message and so decides later whether the acknowledgement reports success.
            fileDownload.log.downloadTime += (int) ctx.downloadTask.getElapsedTime();
            fileDownload.log.message = ctx.downloadTask.getErrorMessage();
            MsgPair confirmationMsg;
            // A paused file keeps its resume data in the log for a later session; the log row is
            // written in either case.
            if (ctx.isPaused) {
                fileDownload.log.downloadStatus = DownloadStatus.PAUSED;
                fileDownload.log.resumeData = ctx.downloadTask.getResumeData();
                confirmationMsg = Messages.PAUSE_DOWNLOAD_FILE;
            } else {
                fileDownload.log.downloadStatus = DownloadStatus.FINISHED;
                confirmationMsg = Messages.FINISH_DOWNLOAD_FILE;
            }
            systemDb.update(fileDownload.log); // Log the download end
            downloadLog(ResponseStatus.OK, confirmationMsg, fileDownload.downloadUrl);
        }

        // Example: if a pause ends the session after two of three files finished, those two get
        // the cancellation message, so their acknowledgements report failure, and nothing is
        // applied; with no finished file no acknowledgement is sent.
        if (ctx.isPaused) {
            boolean isNeedSendAck = false;
            String message = Messages.DOWNLOAD_CANCELLED.message;
            for (FileDownload download : ctx.filesToDownload) {
                if (DownloadStatus.FINISHED == download.log.downloadStatus) {
                    download.log.message = message;
                    isNeedSendAck = true;
                }
            }
            // Send acknowledgement message only if needed (at least one of the moduleFiles succeeded).
            if (isNeedSendAck) {
                sendAcknowledgements(message);
            }
            return false;
        }

        // A cancel noticed between downloads ends the session before any database is touched.
        if (ctx.isCancelled) {
            updateCancelled();
            return false;
        }

        // Checksums, database replacement and incremental changes run only after every file has
        // been downloaded.
        try {
            processDownloadedFiles();
            sendAcknowledgements(null);
        } catch (UpdateCancelledException e) {
            updateCancelled();
            return false;
        } catch (Exception e) {
            // A malformed module database locks non-manual updates; a foreground session
            // additionally asks the user, through the startup callback, for a manual update.
            if (e instanceof DatabaseMalformedException) {
                fkPluginHandler.lockUpdate();
                if (ctx.updateType != UpdateType.BACKGROUND) {
                    startupCallback.manualUpdateRequired();
                }
            }
            // When the failure belongs to one file, that module gets the error code and the other
            // modules are logged as failed because of it.
            if (ctx.currentDownload != null) {
                ctx.currentDownload.log.message = e.getMessage();
                writeErrorUpdateLog(Utils.errorCode(e), ctx.currentDownload.module.id);
            }
            sendAcknowledgements(e.getMessage());
            // Rethrown so doUpdate reports the error; the finally clause still cleans up the
            // downloaded files first.
            throw e;
        } finally {
            // Finally, in, all cases, check if the downloaded files should be deleted
            removeDownloadedFiles();
        }
        return true;
    }

    /**
     * Marks files that were never downloaded as cancelled, closes all logs through
     * sendAcknowledgements and defers the cancel error callback until the session is released.
     */
    private void updateCancelled() {
        for (FileDownload download : ctx.filesToDownload) {
            if (-1 == download.log.downloadTime && Utils.isNullOrEmpty(download.log.message)) {
                download.log.message = Messages.DOWNLOAD_CANCELLED.message;
            }
        }
        sendAcknowledgements(Messages.DOWNLOAD_CANCELLED.message);
        downloadLog(ResponseStatus.OK, Messages.DOWNLOAD_CANCELLED);
        // JS callback must be invoked after the update context is closed.
        ctx.deferredActions.add(new DeferredAction() {
            @Override
            public void execute(UpdateContext ctx) {
                ctx.callback.error(Messages.DOWNLOAD_CANCELLED, FKMobileConstants.ERROR_DOWNLOAD_CANCELLED);
            }
        });
    }

    /**
     * Every checksum is checked before any database changes, so one bad file stops the session
     * with no module modified. FORCED sessions skip the checksum check.
     */
    private void processDownloadedFiles() throws IOException {
        if (!ctx.filesToDownload.isEmpty()) {
            // Validate checksum
            for (FileDownload download : ctx.filesToDownload) {
                ctx.currentDownload = download;
                if (ctx.updateType != UpdateType.FORCED
                        && !Utils.validateChecksum(download.fileName, download.module.checksum)) {
                    MsgPair msg = Utils.format(Messages.FILE_CHECKSUM_ERROR, download.log.fileName);
                    try {
                        // The size or absence of the file is added to the message; failure to
                        // inspect it is only logged.
                        File f = Utils.getFile(download.fileName);
                        if (f.exists()) {
                            msg = new MsgPair(msg.message + ", size: " + f.length(), msg.code);
                        } else {
                            msg = new MsgPair(msg.message + ", file is not exists!", msg.code);
                        }
                    } catch (Exception e) {
                        Log.error(TAG, "Locate file failed: " + download.fileName, e);
                    }
                    throw new UpdatePluginException(FKMobileConstants.ERROR_CHECKSUM_FAILED, msg);
                }
            }

            // Full update of the downloaded databases
            ctx.currentDownload = null;
            if (ctx.isFullUpdateRequired()) {
                // The query executor is stopped while database files are replaced and restarted
                // even when fullUpdate throws.
                moduleQueryExecutor.stop();
                try {
                    fullUpdate();
                } finally {
                    moduleQueryExecutor.start();
                }
            }
        }
        // Reset so an exception from the incremental step is not attributed to the last checked
        // file.
        ctx.currentDownload = null;
        // All file logs are passed, full ones included; the incremental updater reports progress
        // to the JS client through IncrementalUpdateProgressListener.
        if (!ctx.modulesToUpdateIncrementally.isEmpty()) {
            List<SystemMainLog> logs = new ArrayList<SystemMainLog>();
            for (FileDownload file : ctx.filesToDownload) {
                logs.add(file.log);
            }
            IncrementalUpdater incrementalUpdater =
                    new IncrementalUpdater(systemDb, moduleDatabaseRegistry, downloadLogService,
                            settingsManager.getBooleanSetting(FKMobileConstants.SETTINGS_DETAILED_LOG_ALLOWED));
            incrementalUpdater.doUpdate(ctx, new IncrementalUpdateProgressListener(), logs);
        }
    }

    /**
     * Replaces the database files of the modules with full update.
     */
    private void fullUpdate() throws IOException {
        // Files are processed in queue order; a cancellation between two modules stops the run
        // with UpdateCancelledException, leaving modules already replaced in place.
        for (FileDownload fileDownload : ctx.filesToDownload) {
            ctx.currentDownload = fileDownload;
            if (ctx.isCancelled) {
                ctx.currentDownload = null;
                throw new UpdateCancelledException();
            }
            if (fileDownload.isIncrementalUpdate) {
                continue;
            }
            long start = System.nanoTime();
            Date date = Calendar.getInstance(Locale.getDefault()).getTime();
            String moduleId = fileDownload.moduleInDB.moduleId;
            String fileName = Utils.getDBFileNameForModule(moduleId);

            fileDownload.log.updateStartDate = Utils.getDateString(date);
            downloadLog(ResponseStatus.OK, Messages.START_PROCESS_FILE, fileDownload.log.fileName);
            ctx.fireUpdateStarted(moduleId);

            // The open database is closed before its files are replaced on disk.
            moduleDatabaseRegistry.closeDatabase(moduleId);
            Utils.replaceDatabaseFiles(fileDownload.fileName, fileName);
            // Marked processed right after the swap, so a later failure does not report this
            // module as failed because of another one.
            fileDownload.isProcessed = true;
            Log.debug(TAG, "Database file replaced: {} --> {}", fileDownload.fileName, fileName);

            // For forced updates get the contentRevision, revisionDate, displayDate and dbDate from the
            // metadata of the module database.
            if (ctx.updateType == UpdateType.FORCED) {
                ModuleDatabase moduleDatabase = moduleDatabaseRegistry.getDatabase(moduleId);
                Metadata metadata = moduleDatabase.getMetadata();
                fileDownload.module.contentRevision = metadata.contentRevision;
                fileDownload.module.dbDate = metadata.dbDate;
                fileDownload.module.revisionDate = metadata.revisionDate;
                fileDownload.module.displayDate = metadata.displayDate;
                fileDownload.log.contentRevision = fileDownload.module.contentRevision;
                fileDownload.log.dbDate = fileDownload.module.dbDate;
                fileDownload.log.revisionDate = fileDownload.module.revisionDate;
            }

            // Previous version for the update message
            String oldVersion = FKMobileConstants.DEFAULT_VERSION;
            // The installed version is reported as the old one only for a version change within
            // the same stage outside FORCED sessions; otherwise the default version is shown. This
            // must run before the assignments below overwrite dbVersion.
            if (!fileDownload.module.version.equals(fileDownload.moduleInDB.dbVersion)
                    && fileDownload.module.stage.equals(fileDownload.moduleInDB.stage)
                    && ctx.updateType != UpdateType.FORCED) {
                oldVersion = fileDownload.moduleInDB.dbVersion;
            }

            // The system database row now describes the new file; lastFullUpdateVersion feeds the
            // revocation check of later sessions.
            fileDownload.moduleInDB.dbVersion = fileDownload.module.version;
            fileDownload.moduleInDB.updatedOn = Utils.getDateString(date);
            fileDownload.moduleInDB.contentRevision = fileDownload.module.contentRevision;
            fileDownload.moduleInDB.dbDate = fileDownload.module.dbDate;
            fileDownload.moduleInDB.revisionDate = fileDownload.module.revisionDate;
            fileDownload.moduleInDB.displayDate = fileDownload.module.displayDate;
            fileDownload.moduleInDB.stage = fileDownload.module.stage;
            fileDownload.moduleInDB.isFullUpdateNeeded = false;
            fileDownload.moduleInDB.lastFullUpdateVersion = fileDownload.moduleInDB.dbVersion;
            systemDb.update(fileDownload.moduleInDB);

            Date finishedDate = Calendar.getInstance(Locale.getDefault()).getTime();
            // Nanoseconds to milliseconds: 2500000000 ns give 2500 ms.
            long msec = (System.nanoTime() - start) / (1000 * 1000);

            fileDownload.log.updateEndDate = Utils.getDateString(finishedDate);
            fileDownload.log.updateTime = (int) msec;
            fileDownload.log.updateStatus = UpdateStatus.FINISHED;

            UpdateLogHandler.getInstance().logUpdate(fileDownload.module, date,
                    fileDownload.isIncrementalUpdate,
                    1, true, ctx.updateSessionId, ctx.updateType);
            ctx.fireOnFullUpdateFinished(moduleId);
            downloadLog(ResponseStatus.OK, Messages.FINISH_PROCESS_FILE, fileDownload.log.fileName);
            downloadLog(ResponseStatus.OK,
                    Messages.getModuleUpdatedMessage(moduleId, fileDownload.module.version, oldVersion,
                            fileDownload.module.stage));
        }
    }

    /**
     * Writes Info log
     */
    private void downloadLog(ResponseStatus responseStatus, MsgPair message, Object... arguments) {
        // Formats the message with the arguments and stores it under the session's update type, so
        // it needs an active ctx.
        downloadLogService.insertLog(ctx.updateType, responseStatus, Utils.format(message, arguments));
    }

    /**
     * Removes the downloaded files unless they are kept for a later update.
     */
    private void removeDownloadedFiles() {
        // Same three conditions as in sendAcknowledgements: files whose log says
        // FIRST_UPDATE_TIMED_OUT, FOREGROUND_UPDATE_NEEDED or PAUSED are kept for a later session,
        // and every other queued file is passed to Utils.deleteInDBIfExists.
        for (FileDownload fileDownload : ctx.filesToDownload) {
            if (!UpdateStatus.FIRST_UPDATE_TIMED_OUT.equals(fileDownload.log.updateStatus)
                    && !UpdateStatus.FOREGROUND_UPDATE_NEEDED.equals(fileDownload.log.updateStatus)
                    && !DownloadStatus.PAUSED.equals(fileDownload.log.downloadStatus)) {
                Utils.deleteInDBIfExists(fileDownload.fileName);
            }
        }
    }

    /**
     * Sends the latest version information to the server and parses the response.
     * 
     * @return The parsed response of the server
     */
    private ApplicationUpdateResponse getServerResponse() {
        PlainServerResponse serverResponse;

        downloadLogService.insertLog(ctx.updateType, ResponseStatus.OK, Messages.SENDING_LATESTVERSION_TO_SERVER, true);

        try {
            // Sends the session's modules; every failure becomes UpdatePluginException with the
            // server-not-accessible code, and a CancellationException is reported as a timeout.
            serverResponse = updateServer.getResponseFromServer(ctx.modulesToUpdate);
        } catch (Exception e) {
            MsgPair msg;
            if (e instanceof CancellationException) {
                msg = Utils.format(Messages.ERROR_WHEN_POST_LATESTVERSION, "The request timed out!");
            } else {
                msg =
                        Utils.format(Messages.ERROR_WHEN_POST_LATESTVERSION, e.getClass().getCanonicalName() + ": "
                                + e.getMessage());
            }
            throw new UpdatePluginException(FKMobileConstants.ERROR_SERVER_CAN_NOT_BE_ACCESSED, msg);
        }
        // Status codes from 400 up count as failures and the body goes into the message; lower
        // codes go on to parsing.
        if (serverResponse.statusCode >= 400) {
            throw new UpdatePluginException(FKMobileConstants.ERROR_SERVER_CAN_NOT_BE_ACCESSED, Utils.format(
                    Messages.ERROR_WHEN_POST_LATESTVERSION, String.format(
                            "The status code is not acceptable. Status code: %s, body: %s", serverResponse.statusCode,
                            serverResponse.message)));
        }
        try {
            // A body that cannot be parsed also fails, with the status code and the raw body in
            // the message.
            return ServerResponseParser.parse(serverResponse.message);
        } catch (Exception e) {
            throw new UpdatePluginException(FKMobileConstants.ERROR_SERVER_CAN_NOT_BE_ACCESSED, Utils.format(
                    Messages.ERROR_WHEN_POST_LATESTVERSION, Utils.format(Messages.CANT_PARSE_RESPONSE_BODY,
                            serverResponse.statusCode, serverResponse.message)), e);
        }
    }

    /**
     * Writes the complete session failure to statistic file with a given error code.
     */
    private void writeSystemErrorUpdateLog(int errorCode) {
        // Skipped once writeErrorUpdateLog has logged the session per file. With no modules
        // chosen, a single entry under the id ALL stands for the whole session.
        if (ctx.updateLogSaved) {
            return;
        }
        Date date = Calendar.getInstance(Locale.getDefault()).getTime();
        if (!ctx.modulesToUpdate.isEmpty()) {
            for (Modules module : ctx.modulesToUpdate) {
                UpdateLogHandler.getInstance().logUpdateError(module.moduleId, date, false, errorCode,
                        ctx.updateSessionId, ctx.updateType);
            }
        } else {
            UpdateLogHandler.getInstance().logUpdateError("ALL", date, false, errorCode, ctx.updateSessionId,
                    ctx.updateType);
        }
    }

    /**
     * Writes the complete update sessionError to statistic file with a given error code.
     */
    private void writeErrorUpdateLog(int errorCode, String problemModuleId) {
        // The failing module gets the given code, full downloads not yet applied get the
        // other-failure code, and every incrementally updated module is also logged with the
        // other-failure code; applied full downloads get no entry here.
        ctx.updateLogSaved = true;
        Date date = Calendar.getInstance(Locale.getDefault()).getTime();
        for (FileDownload fileDownload : ctx.filesToDownload) {
            if (problemModuleId.equals(fileDownload.module.id)) {
                UpdateLogHandler.getInstance().logUpdate(fileDownload.module, date, fileDownload.isIncrementalUpdate,
                        errorCode, false, ctx.updateSessionId, ctx.updateType);
            } else if (!fileDownload.isProcessed && !fileDownload.isIncrementalUpdate) {
                UpdateLogHandler.getInstance().logUpdate(fileDownload.module, date, fileDownload.isIncrementalUpdate,
                        FKMobileConstants.ERROR_MODULE_UPDATE_FAILED_BECAUSE_OTHER_FAILURE, false, ctx.updateSessionId, ctx.updateType);
            }
        }
        for (no.dordano.fkmobile.plugin.android.server.Module module : ctx.modulesToUpdateIncrementally) {
            UpdateLogHandler.getInstance().logUpdate(module, date, true,
                    FKMobileConstants.ERROR_MODULE_UPDATE_FAILED_BECAUSE_OTHER_FAILURE, false, ctx.updateSessionId, ctx.updateType);
        }
    }

    /**
     * Sends start info to the JS client.
     */
    private void sendStartResponse() {
        // Sizes go to the client in kilobytes: a 2048000-byte file is reported as 2000.
        List<ProgressModuleResponse> startModules = new ArrayList<ProgressModuleResponse>();
        int fullCount = 0;
        int incrementalCount = 0;
        for (FileDownload downloadFile : ctx.filesToDownload) {
            ProgressModuleResponse moduleStartResponse = new ProgressModuleResponse();
            moduleStartResponse.name = downloadFile.fileName;
            moduleStartResponse.size = downloadFile.module.fileSize / ONE_KB;

            if (downloadFile.isIncrementalUpdate) {
                moduleStartResponse.type = FKMobileConstants.UPDATE_TYPE_INCREMENTAL; // Incremental
                incrementalCount++;
            } else {
                moduleStartResponse.type = FKMobileConstants.UPDATE_TYPE_DOWNLOAD; // Full
                fullCount++;
            }
            startModules.add(moduleStartResponse);
        }

        // 0: none, 1: full, 2: incremental, 3: mixed
        int updateType = 0;
        // Both kinds queued gives the mixed kind; an empty queue leaves 0.
        if (incrementalCount > 0 && fullCount > 0) {
            updateType = FKMobileConstants.UPDATE_KIND_MIXED_DOWNLOAD;
        } else if (incrementalCount > 0) {
            updateType = FKMobileConstants.UPDATE_KIND_INCREMENTAL_DOWNLOAD;
        } else if (fullCount > 0) {
            updateType = FKMobileConstants.UPDATE_KIND_FULL_DOWNLOAD;
        }
        ctx.callback.start(updateType, startModules);
    }

    public void cancelUpdate() {
        // Reads ctx once into a local, since doUpdate may clear the field concurrently; without a
        // session the call does nothing.
        UpdateContext context = ctx;
        if (context == null) {
            return;
        }
        // The flag stops the download loop and fullUpdate at their next check; the running task is
        // cancelled directly.
        context.isCancelled = true;
        if (context.downloadTask != null) {
            context.downloadTask.cancel();
        }
        Log.info(TAG, "Download cancelled");
    }

    /**
     * Sends failure acknowledgement message for the files which are not processed and updates the
     * SystemMainLog in case of update failure.
     * 
     * @param errorMessage The error Message which is failed for the processing the file
     */
    private void sendAcknowledgements(String errorMessage) {
        // Logs kept for a later session are only saved. Any other file not FINISHED and without a
        // message gets a skip message; an empty message then means success. Both servers are
        // acknowledged only when the file has a download id, and the log is saved with its
        // response status either way.
        for (FileDownload fileDownload : ctx.filesToDownload) {
            SystemMainLog currentLog = fileDownload.log;
            // These logs are kept for the next update
            if (UpdateStatus.FIRST_UPDATE_TIMED_OUT.equals(currentLog.updateStatus)
                    || UpdateStatus.FOREGROUND_UPDATE_NEEDED.equals(currentLog.updateStatus)
                    || DownloadStatus.PAUSED.equals(currentLog.downloadStatus)) {
                systemDb.update(currentLog);
                continue;
            }

            // Example: with errorMessage "disk full", an unfinished file's message becomes the
            // skip text followed by ": disk full".
            if (currentLog.updateStatus != UpdateStatus.FINISHED && Utils.isNullOrEmpty(currentLog.message)) {
                currentLog.message = "Skipped because an error occurred while processing a previous file";
                if (!Utils.isNullOrEmpty(errorMessage)) {
                    currentLog.message += ": " + errorMessage;
                }
            }

            if (Utils.isNullOrEmpty(currentLog.message)) {
                // Setting responseStatus closes the log: checkPausedDownloads does not resume a
                // log that has a response status.
                currentLog.responseStatus = ResponseStatus.OK;
                if (currentLog.downloadId != null) {
                    updateServer.sendAcknowledgement(currentLog.downloadId,
                            Utils.createSuccessPostResponse(currentLog.downloadTime, currentLog.updateTime,
                                    ctx.updateType));
                    reportServer
                            .sendAcknowledgement(currentLog.responseStatus, currentLog.downloadTime,
                                    currentLog.updateTime, null, ctx.updateType, currentLog.downloadId);
                }
            } else {
                currentLog.responseStatus = ResponseStatus.FAILED;
                if (currentLog.downloadId != null) {
                    updateServer.sendAcknowledgement(currentLog.downloadId,
                            Utils.createFailPostResponse(currentLog.message, currentLog.downloadTime, ctx.updateType));
                    // A failed file is reported to the report server with update time -1 and its
                    // message.
                    reportServer.sendAcknowledgement(currentLog.responseStatus, currentLog.downloadTime, -1,
                            currentLog.message, ctx.updateType, currentLog.downloadId);
                }
            }
            systemDb.update(currentLog);
        }
    }

    /**
     * Checks if a revoked incremental file version requires the full update of the module.
     * 
     * @return True if the module requires full update
     */
    private static boolean checkIfFullUpdateNeedForRevocation(String revokedIncrementalFileVersion, String version,
            String lastFullUpdateVersion) {
        boolean needFullUpdate = false;

        // Without a revoked version nothing is required. Otherwise a full update is needed when
        // the revoked version does not convert to exactly three numbers, or when
        // Utils.isEarlierVersion holds for either the installed version or the version of the last
        // full update against the revoked one.
        if (!Utils.isNullOrEmpty(revokedIncrementalFileVersion)) {
            int[] currentVersion = Utils.convertVersion(version);
            int[] revokedVersion = Utils.convertVersion(revokedIncrementalFileVersion);
            if (revokedVersion.length != 3 // Something invalid (fail safety)
                    || Utils.isEarlierVersion(currentVersion, revokedVersion) // DB version became invalid
                    || Utils.isEarlierVersion(Utils.convertVersion(lastFullUpdateVersion), revokedVersion)) { // DB version became invalid
                needFullUpdate = true;
            }
        }

        return needFullUpdate;
    }

    /**
     * Sync the database with the report server.
     */
    private void syncWithReportServer() {
        // Skipped once a background session's deadline has passed, and below when there is no
        // internet connection.
        if (ctx.isTimeout()) {
            return;
        }
        // Device info, application info with the active modules, and download logs are sent in
        // that order; every exception is caught and logged, so an exception from downloadModules
        // still propagates from the finally in updateModules.
        try {
            if (!InternetService.getInstance().hasInternetConnection()) {
                return;
            }
            reportServer.syncDeviceInfo(deviceInfo);

            List<Modules> modules = systemDb.getModules(ModuleTypesToQuery.ACTIVE);
            // With no active modules the app info sync is skipped and a failure logged, but the
            // download logs are still sent.
            if (modules.isEmpty()) {
                downloadLog(ResponseStatus.FAILED, Messages.NO_ACTIVE_MODULES);
            } else {
                reportServer.syncAppInfo(deviceInfo, appInfo, modules);
            }
            reportServer.sendDownloadLogs(deviceInfo, appInfo);
        } catch (Exception e) {
            Log.error(TAG, "Failed to synchronize log with report server", e);
            downloadLog(ResponseStatus.FAILED, Messages.CANT_SYNC_WITH_THE_REPORT_SERVER, Utils.errorCode(e),
                    e.getMessage());
        }
    }

    /**
     * Turns incremental query counts into percentage progress for the JS client; it reads the ctx
     * field, so it works only while the session is open.
     */
    private class IncrementalUpdateProgressListener implements ProgressListener {

        /**
         * Query count at the last reported progress, used to measure the 5 percent step.
         */
        private int lastUpdatedOfQuery;
        private int currentNumberOfQuery;
        private int totalNumberOfQuery;

        @Override
        public void started(int numberOfQuery) {
            totalNumberOfQuery = numberOfQuery;
        }

        @Override
        public void workDone(String operation, int numberOfOperation) {
            // Counted in background sessions too, but only foreground sessions report progress.
            currentNumberOfQuery += numberOfOperation;
            if (ctx.updateType == UpdateType.BACKGROUND) {
                return;
            }
            // Example: 200 queries in total, last report at 20, now at 30: progress is 15 and the
            // delta is 10/200 = 0.05, so 15 is reported and 30 becomes the new reference. Reaching
            // the total always reports 100.
            double updateProgress =
                    currentNumberOfQuery == totalNumberOfQuery ? 100 : ((double) currentNumberOfQuery)
                            / totalNumberOfQuery * 100;
            double deltaInNumberOfQuery = (currentNumberOfQuery - lastUpdatedOfQuery) / (double) totalNumberOfQuery;
            // Report progress at completion or after every 5 percent
            if (updateProgress >= 100 || deltaInNumberOfQuery >= 0.05) {
                lastUpdatedOfQuery = currentNumberOfQuery;
                ctx.callback.progress(operation, (long) updateProgress, FKMobileConstants.UPDATE_TYPE_INCREMENTAL);
            }
        }
    }

}
