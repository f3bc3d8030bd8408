/*
 * Runs the plugin's lifecycle as a single process-wide instance. open() loads the native SQLite
 * library and opens or creates the system database. It then reconciles the stored app, device and
 * module records with the bundled config file, and builds the servers and services that the
 * getters expose. Every open() needs a matching close(), because resources are released only when
 * the open count falls to zero. initialize() requires a completed open(); it prunes logs older
 * than fourteen days and starts a background sync with the report server. A lock file on disk
 * blocks updates until unlockUpdate() deletes it, and it survives process restarts.
 */
package no.dordano.fkmobile.plugin.android;

import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import no.dordano.fkmobile.plugin.android.db.DatabaseMalformedException;
import no.dordano.fkmobile.plugin.android.db.ModuleDatabase;
import no.dordano.fkmobile.plugin.android.db.ModuleDatabaseRegistry;
import no.dordano.fkmobile.plugin.android.db.ModuleQueryExecutor;
import no.dordano.fkmobile.plugin.android.db.ModuleTypesToQuery;
import no.dordano.fkmobile.plugin.android.db.SystemDatabase;
import no.dordano.fkmobile.plugin.android.entity.module.Metadata;
import no.dordano.fkmobile.plugin.android.entity.system.AppInfo;
import no.dordano.fkmobile.plugin.android.entity.system.DeviceInfo;
import no.dordano.fkmobile.plugin.android.entity.system.Modules;
import no.dordano.fkmobile.plugin.android.entity.system.ResponseStatus;
import no.dordano.fkmobile.plugin.android.entity.system.SystemMainLog;
import no.dordano.fkmobile.plugin.android.entity.system.UpdateType;
import no.dordano.fkmobile.plugin.android.server.ReportServer;
import no.dordano.fkmobile.plugin.android.server.UpdateServer;
import no.dordano.fkmobile.plugin.android.settings.ConfigFile;
import no.dordano.fkmobile.plugin.android.settings.ConfigFileHandler;
import no.dordano.fkmobile.plugin.android.settings.ConfigurationUpdater;
import no.dordano.fkmobile.plugin.android.settings.ModuleInfo;
import no.dordano.fkmobile.plugin.android.settings.SettingsManager;
import no.dordano.fkmobile.plugin.android.util.Log;
import no.dordano.fkmobile.plugin.android.util.Utils;

import org.json.JSONException;

public final class FKPluginHandler
{
    private static final String TAG = FKPluginHandler.class.getSimpleName();

    /**
     * Only the existence of this file, resolved through Utils.getFile, holds the lock state; its
     * contents are never read or written.
     */
    private static final String UPDATE_LOCK_FILE = "update.lock";

    /**
     * Created eagerly by the static initializer. Every field below is set by open(), so the plain
     * getters return null until the first open() has run.
     */
    private static FKPluginHandler fkPluginHandler;

    private SystemDatabase systemDb;
    private SettingsManager settingsManager;
    private UpdateServer updateServer;
    private ModuleDatabaseRegistry moduleDatabaseRegistry;
    private ModuleQueryExecutor moduleQueryExecutor;
    private ReportServer reportServer;
    private DownloadLogService downloadLogService;
    private AppInfo appInfo;
    /**
     * Set by updateConfigurationIfRequired during open(); the end of open() reads it to write a
     * version-updated entry to the download log.
     */
    private boolean appVersionUpdated;
    private DeviceInfo deviceInfo;
    /**
     * Captured before SystemDatabase is constructed, so it records whether the file existed when
     * open() started. It selects the load path or the create path in open(), and again in
     * initialize().
     */
    private boolean systemDbExists;
    private UpdateEngine updateEngine;
    /**
     * opened means setup finished successfully; openCount counts every open() call, including
     * repeated ones, so close() can tell when the last user has left.
     */
    private boolean opened;
    private int openCount;

    static
    {
        fkPluginHandler = new FKPluginHandler();
    }

    private FKPluginHandler()
    {
    }

    public static FKPluginHandler getInstance()
    {
        return fkPluginHandler;
    }

    public SystemDatabase getSystemDb()
    {
        return systemDb;
    }

    public SettingsManager getSettingsManager()
    {
        return settingsManager;
    }

    public DownloadLogService getDownloadLogService()
    {
        return downloadLogService;
    }

    public UpdateServer getUpdateServer()
    {
        return updateServer;
    }

    public ModuleDatabaseRegistry getModuleDatabaseRegistry()
    {
        return moduleDatabaseRegistry;
    }

    public ModuleQueryExecutor getModuleQueryExecutor()
    {
        return moduleQueryExecutor;
    }

    public ReportServer getReportServer()
    {
        return reportServer;
    }

    public UpdateEngine getUpdateEngine()
    {
        return updateEngine;
    }

    public boolean isOpened()
    {
        return opened;
    }

    /**
     * The lock methods synchronize on this instance, so checking, creating and deleting the file
     * never interleave with each other or with open(), close() and initialize().
     */
    public synchronized boolean isUpdateLocked()
    {
        return Utils.getFile(UPDATE_LOCK_FILE).exists();
    }

    public synchronized void lockUpdate()
    {
        try
        {
            Log.debug(TAG, "Locking update");
            // The boolean result of createNewFile is ignored, so locking an already locked update
            // is harmless.
            Utils.getFile(UPDATE_LOCK_FILE).createNewFile();
        }
        catch (IOException e)
        {
            throw new UpdatePluginException("Failed to lock update", e);
        }
    }

    public synchronized void unlockUpdate()
    {
        Log.debug(TAG, "Unlocking update");

        File file = Utils.getFile(UPDATE_LOCK_FILE);

        // Unlocking when no lock file exists does nothing; only a failed delete of an existing
        // file throws.
        if (file.exists() && !file.delete())
        {
            throw new UpdatePluginException("Failed to delete update lock file: " + file);
        }
    }

    /**
     * Opens and configure FKPluginHandler.
     */
    public synchronized void open()
    {
        // The count rises before setup runs. If setup throws, opened stays false and the next
        // open() repeats the full setup.
        openCount++;

        if (opened)
        {
            return;
        }

        // The native library is loaded before any database object is created.
        System.loadLibrary("sqliteX");

        File file = Utils.getFile(SystemDatabase.FILE_NAME);
        File parentFile = file.getParentFile();

        if (!parentFile.exists())
        {
            parentFile.mkdirs();
        }
        // Checked before the database object is built, so the result reflects the state of the
        // disk as it was on entry.
        systemDbExists = file.exists();

        systemDb = new SystemDatabase(ContextProvider.getContext(), Utils.getModuleDBFilePath(SystemDatabase.FILE_NAME));
        moduleDatabaseRegistry = new ModuleDatabaseRegistry();
        settingsManager = new SettingsManager(systemDb);

        ConfigFileHandler configFileHandler = ConfigFileHandler.getInstance();
        configFileHandler.loadConfiguration();

        // Existing database: patch first, then load the app and device rows, inserting a new row
        // from current data whenever one is missing.
        if (systemDbExists)
        {
            PatchHandler patchHandler = new PatchHandler(systemDb);
            // Patching runs before any row is read, so the later reads and updates see the patched
            // schema.
            patchHandler.patchSystemDatabaseIfRequired();

            appInfo = loadApplicationInfo();
            if (appInfo == null)
            {
                appInfo = insertAppInfo(configFileHandler.getConfigFile());
            }

            deviceInfo = loadDeviceInfo();
            if (deviceInfo == null)
            {
                deviceInfo = insertDeviceInfo();
            }

            settingsManager.loadSettings();

            // Forced when the patch handler reports that the config file must be reapplied. A true
            // result means a relevant module database is below its minimum mapping version, and
            // the update is locked.
            boolean manualDbUpdateRequired = updateConfigurationIfRequired(patchHandler.isConfigFileUpdateRequired());
            if (manualDbUpdateRequired)
            {
                lockUpdate();
            }

            // May also lock the update, through fullUpdateRequired, for modules whose database is
            // missing, empty, malformed or too old.
            refreshModuleVersions();
        }
        else
        {
            Log.info(TAG, "System database not exists so create it");

            // A fresh install always starts locked, so initialize() reports that a manual update
            // is required.
            lockUpdate();

            try
            {
                // Device info, app info, settings and modules are inserted in that order, all from
                // the config file or the device.
                deviceInfo = insertDeviceInfo();
                appInfo = insertAppInfo(configFileHandler.getConfigFile());
                insertConfiguration(configFileHandler.getConfigFile());
            }
            catch (RuntimeException re)
            {
                Log.error(TAG, "Error while inserting default settings", re);
                // Removing the half-filled database makes the next open() take this create path
                // again instead of loading partial rows.
                if (!systemDb.removeDBFile())
                {
                    Log.error(TAG, "Error while deleting settings database");
                }
                throw re;
            }

            // Settings are loaded only after the config-file values have been inserted.
            settingsManager.loadSettings();
        }

        // These objects receive appInfo and deviceInfo at construction, so they are built only
        // after both have reached their final value for this open().
        downloadLogService = new DownloadLogService(appInfo, systemDb, settingsManager);
        updateServer = new UpdateServer(settingsManager, deviceInfo, appInfo);
        moduleQueryExecutor = new ModuleQueryExecutor(moduleDatabaseRegistry);
        // Started here and stopped in close().
        moduleQueryExecutor.start();
        reportServer = new ReportServer(settingsManager, deviceInfo, systemDb);
        updateEngine = new UpdateEngine();

        if (!systemDbExists)
        {
            downloadLogService.insertLog(UpdateType.AUTOMATIC, ResponseStatus.OK,
                    Utils.format(Messages.APPLICATION_INSTALLED, appInfo.appId, appInfo.appVersion));
        }

        if (appVersionUpdated)
        {
            downloadLogService.insertLog(UpdateType.AUTOMATIC, ResponseStatus.OK,
                    Utils.format(Messages.APPLICATION_VERSION_UPDATED, appInfo.appId, appInfo.appVersion));
        }

        // Set last, so a failed open() leaves checkOpened() throwing for initialize() and the
        // checked getters.
        opened = true;

        Log.debug(TAG, "FKPluginHandler opened");
    }

    /**
     * Close the plugin. Should be called when resources are not needed any more.
     */
    public synchronized void close()
    {
        // Example: open() twice, then close() once, gives a count of 1 and returns. The second
        // close() brings it to 0 and releases everything.
        openCount--;

        if (openCount > 0)
        {
            return;
        }

        // The fields keep their references after closing; the next full open() replaces them.
        opened = false;

        if (moduleQueryExecutor != null)
        {
            moduleQueryExecutor.stop();
        }

        if (systemDb != null)
        {
            // Each resource is closed in its own try block, so a failure closing the system
            // database still lets the module databases close.
            try
            {
                systemDb.close();
            }
            catch (Exception e)
            {
                Log.error(TAG, "Failed to close system database", e);
            }
        }

        if (moduleDatabaseRegistry != null)
        {
            try
            {
                moduleDatabaseRegistry.close();
            }
            catch (Exception e)
            {
                Log.error(TAG, "Failed to close module databases", e);
            }
        }

        Log.debug(TAG, "FKPluginHandler closed");
    }

    /**
     * Removes old log records and syncs information; returns 4 if the update is locked, 1 otherwise.
     */
    public synchronized int initialize()
    {
        checkOpened();

        // Pruning runs only when the database existed at open(). A fresh install syncs and always
        // reports a required manual update.
        if (systemDbExists)
        {
            deleteOldSystemMainLogRecords();
            deleteOldUpdateLogRecords();
            deleteOldDownloadLogRecords();

            // While locked, syncInformation is skipped entirely, so no device or report server
            // sync happens.
            if (isUpdateLocked())
            {
                return FKMobileConstants.RESPONSE_MANUAL_UPDATE_REQUIRED;
            }
            else
            {
                syncInformation();
                return FKMobileConstants.RESPONSE_OK;
            }
        }
        else
        {
            syncInformation();
            return FKMobileConstants.RESPONSE_MANUAL_UPDATE_REQUIRED;
        }
    }

    /**
     * Reapplies the bundled config file when the caller forces it or when the config checksum
     * stored in appInfo differs. The stored app row is then replaced by one built from the config
     * file. Otherwise only the stored app version is refreshed. Returns whether a module database
     * must be updated manually.
     */
    private boolean updateConfigurationIfRequired(boolean force)
    {
        ConfigFile configFile = ConfigFileHandler.getInstance().getConfigFile();
        AppInfo configFileAppInfo = configFile.toAppInfo();

        if (force || !this.appInfo.configFileChecksum.equals(configFileAppInfo.configFileChecksum))
        {
            // Evaluated before ConfigurationUpdater runs, so it sees the module rows as they were
            // before that update.
            boolean manualDbUpdateRequired = checkManualDbUpdateRequired(configFile);

            new ConfigurationUpdater(this.appInfo, configFile).updateConfiguration();

            // Compares the config file's version with the previously stored version, before
            // this.appInfo is replaced.
            appVersionUpdated = !configFileAppInfo.appVersion.equals(this.appInfo.appVersion);

            if (appVersionUpdated)
            {
                Log.info(TAG, "Application version is updated from {} to {}", this.appInfo.appVersion, configFileAppInfo.appVersion);
            }

            // These values are absent from the config-derived record; copying them keeps them when
            // the row is replaced.
            configFileAppInfo.pushNotificationId = this.appInfo.pushNotificationId;
            configFileAppInfo.lastUsage = this.appInfo.lastUsage;
            configFileAppInfo.notificationAnswerVersion = this.appInfo.notificationAnswerVersion;

            systemDb.replaceAppInfo(configFileAppInfo);
            this.appInfo = configFileAppInfo;

            return manualDbUpdateRequired;
        }
        else
        {
            // Stored app version differs from the current one: store the current version.
            if (!this.appInfo.appVersion.equals(this.appInfo.getCurrentVersion()))
            {
                // Marking the change makes open() write the version-updated log entry on this path
                // too.
                appVersionUpdated = true;
                this.appInfo.appVersion = this.appInfo.getCurrentVersion();
                systemDb.update(appInfo);
            }

            return false;
        }
    }

    /**
     * Indexes the stored modules by id, then returns true at the first relevant config module that
     * has no stored row or whose stored version is below minMappingVersion. A module is relevant
     * if the config marks it mandatory, if it is new and active in the config, or if its stored
     * row is active. Example: a stored inactive, non-mandatory module is skipped even if the
     * config activates it.
     */
    private boolean checkManualDbUpdateRequired(ConfigFile configFile)
    {
        List<Modules> modules = systemDb.getModules(ModuleTypesToQuery.ALL);
        Map<String, Modules> currentModulesByIds = new HashMap<>();
        for (Modules module : modules)
        {
            currentModulesByIds.put(module.moduleId, module);
        }

        for (ModuleInfo moduleInfo : configFile.modules)
        {
            Modules currentModule = currentModulesByIds.get(moduleInfo.id);
            Modules newModule = moduleInfo.toModule();

            // check only mandatory and active modules
            if (newModule.isMandatory || (currentModule == null && newModule.isActive) || (currentModule != null && currentModule.isActive))
            {
                if (dbVersionOlderThanRequired(moduleInfo.minMappingVersion, currentModule))
                {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * A module with no stored row always counts as too old; otherwise the versions are compared
     * with Utils.versionBefore.
     */
    private boolean dbVersionOlderThanRequired(String neededVersion, Modules module)
    {
        if (module == null)
        {
            return true;
        }
        else
        {
            return Utils.versionBefore(module.dbVersion, neededVersion);
        }
    }

    /**
     * A changed OS version is written back with a fresh timestamp; a failed write is only logged.
     * The report server sync runs on a new thread, so initialize() returns without waiting for the
     * network, and any exception there is logged.
     */
    private void syncInformation()
    {
        if (!deviceInfo.osVersion.equals(Build.VERSION.RELEASE))
        {
            deviceInfo.osVersion = Build.VERSION.RELEASE;
            deviceInfo.updated = Utils.getCurrentDateString();
            try
            {
                systemDb.update(deviceInfo);
            }
            catch (Exception e)
            {
                Log.error(TAG, "Failed to update DeviceInfo", e);
            }
        }

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    syncWithReportServer();
                }
                catch (Exception e)
                {
                    Log.error(TAG, "Couldn't sync with the report server", e);
                }
            }
        }).start();
    }

    /**
     * Syncs data with the report server:
     * <ul>
     * <li>Device info</li>
     * <li>App info</li>
     * <li>Download logs</li>
     * </ul>
     */
    private void syncWithReportServer() throws IOException, JSONException
    {
        // Without a connection, nothing is sent and nothing is retried here.
        if (!InternetService.getInstance().hasInternetConnection())
        {
            Log.debug(TAG, "Can't synchronize with the server, because no internet connection available!");
            return;
        }

        reportServer.syncDeviceInfo(deviceInfo);

        List<Modules> modules = systemDb.getModules(ModuleTypesToQuery.ACTIVE);
        // App info is sent only when at least one module is active; download logs are always sent.
        if (!modules.isEmpty())
        {
            reportServer.syncAppInfo(deviceInfo, appInfo, modules);
        }

        reportServer.sendDownloadLogs(deviceInfo, appInfo);
    }

    /**
     * Inserts new device info record into system database.
     *
     * @return inserted DeviceInfo.
     */
    private DeviceInfo insertDeviceInfo()
    {
        String now = Utils.getCurrentDateString();

        DeviceInfo deviceInfo = new DeviceInfo();

        String androidId = Settings.Secure.getString(ContextProvider.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        // The Android ID's ASCII bytes are Base64-encoded with NO_WRAP, so the id has no line
        // breaks.
        deviceInfo.id = Base64.encodeToString(androidId.getBytes(StandardCharsets.US_ASCII), Base64.NO_WRAP);
        deviceInfo.created = now;
        deviceInfo.osType = FKMobileConstants.OS_TYPE;
        deviceInfo.osVersion = Build.VERSION.RELEASE;
        deviceInfo.manufacturer = Build.MANUFACTURER;
        deviceInfo.model = Build.MODEL;
        deviceInfo.brand = Build.BRAND;
        // Created and updated share one timestamp on insert.
        deviceInfo.updated = now;

        systemDb.insert(deviceInfo);

        return deviceInfo;
    }

    /**
     * Inserts all settings from config file.
     */
    private void insertConfiguration(ConfigFile configFile)
    {
        systemDb.insertList(configFile.toSettings().toList());

        // A config file without modules still inserts its settings.
        if (configFile.modules != null)
        {
            for (ModuleInfo moduleInfo : configFile.modules)
            {
                insertModuleInfo(moduleInfo);
            }
        }
    }

    /**
     * Inserts AppInfo based on config file.
     */
    private AppInfo insertAppInfo(ConfigFile configFile)
    {
        AppInfo appInfo = configFile.toAppInfo();
        // Last usage starts at the insertion time.
        appInfo.lastUsage = new Date();
        systemDb.insert(appInfo);
        return appInfo;
    }

    /**
     * Inserts single Modules into system database.
     */
    public void insertModuleInfo(ModuleInfo moduleInfo)
    {
        systemDb.insert(moduleInfo.toModule());
    }

    /**
     * Returns the application info.
     */
    public AppInfo getApplicationInfo()
    {
        checkOpened();
        return this.appInfo;
    }

    /**
     * Loads the application info from the system database.
     */
    private AppInfo loadApplicationInfo()
    {
        List<AppInfo> appData = systemDb.list(new AppInfo());
        // Only the first row is used; an empty table gives null, which open() treats as a missing
        // row to insert.
        return appData.isEmpty() ? null : appData.get(0);
    }

    /**
     * Returns the device info.
     */
    public DeviceInfo getDeviceInfo()
    {
        checkOpened();
        return this.deviceInfo;
    }

    /**
     * Loads the device info from the system database.
     */
    private DeviceInfo loadDeviceInfo()
    {
        List<DeviceInfo> deviceData = systemDb.list(new DeviceInfo());
        return deviceData.isEmpty() ? null : deviceData.get(0);
    }

    private void checkOpened()
    {
        if (!opened)
        {
            throw new IllegalStateException("bootstrap method hasn't been called yet");
        }
    }

    /**
     * Loads every main log row and filters in memory. The cutoff is fourteen days before now at
     * the same time of day, so a row created fifteen days earlier is deleted and one from thirteen
     * days earlier is kept. Detailed module logs tied to a deleted row's id are removed with it. A
     * createdOn value that does not parse throws and stops the pruning.
     */
    private void deleteOldSystemMainLogRecords()
    {
        List<SystemMainLog> systemMainLogs = systemDb.list(new SystemMainLog());
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        SimpleDateFormat sdf = new SimpleDateFormat(FKMobileConstants.DATE_TIME_FORMAT);
        calendar.add(Calendar.DAY_OF_YEAR, -14);
        Date deleteBefore = calendar.getTime();
        for(SystemMainLog systemMainLog : systemMainLogs)
        {
            Date date = parseDate(sdf, systemMainLog.createdOn);
            if(date.before(deleteBefore))
            {
                systemDb.delete(systemMainLog);
                systemDb.deleteFromModuleDetailedLogBySystemMainLogId(systemMainLog.id);
            }
        }
    }

    private void deleteOldDownloadLogRecords()
    {
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        calendar.add(Calendar.DAY_OF_YEAR, -14);
        // The cutoff string is built by Utils.getDateString with its flag set and passed to the
        // database for deletion.
        systemDb.deleteDownloadLogByDate(Utils.getDateString(calendar.getTime(), true));
    }

    private void deleteOldUpdateLogRecords()
    {
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        calendar.add(Calendar.DAY_OF_YEAR, -14);
        String cutoff = Utils.getDateString(calendar.getTime());
        systemDb.deleteUpdateLogByDate(cutoff);
        // The same cutoff removes both update logs and incremental update statistics.
        systemDb.deleteIncrementalUpdateStatisticsByDate(cutoff);
    }

    private Date parseDate(SimpleDateFormat sdf, String dateString)
    {
        try
        {
            return sdf.parse(dateString);
        }
        catch (Exception ex)
        {
            throw new UpdatePluginException(
                    "Can't parse date: " + dateString + " with pattern: " + sdf.toPattern(), ex);
        }
    }

    /**
     * For each stored module: a missing database file schedules a full update only for active
     * modules. A database with at most one table counts as empty and is scheduled too. A database
     * without a metadata table is skipped. When the metadata differs, the module row is updated
     * from it and checked against the config's minimum mapping version. A malformed database
     * always schedules a full update.
     */
    private void refreshModuleVersions()
    {
        for (Modules module : systemDb.getModules(ModuleTypesToQuery.ALL))
        {
            String databasePath = Utils.getModuleDBFilePathWithCheck(module.moduleId);

            if (databasePath == null)
            {
                Log.debug(TAG, "Module database not exists: {}", module.moduleId);

                if (module.isActive)
                {
                    Log.info(TAG, "Schedule missing active module database for download: {}", module.moduleId);
                    fullUpdateRequired(module);
                }
            }
            else
            {
                try
                {
                    ModuleDatabase moduleDatabase = moduleDatabaseRegistry.getDatabase(module.moduleId);
                    if (moduleDatabase.tableCount() <= 1)
                    {
                        Log.info(TAG, "Module database is empty, schedule for download: {}", module.moduleId);
                        fullUpdateRequired(module);
                        continue;
                    }

                    if (!moduleDatabase.tableExists(Metadata.TABLE))
                    {
                        Log.debug(TAG, "Table {} not exists in {}", Metadata.TABLE, databasePath);
                        continue;
                    }

                    Metadata metadata = moduleDatabase.getMetadata();
                    // A null metadata stage counts as a match, so only a version difference
                    // triggers the refresh in that case.
                    boolean stageEqual = metadata.dbStage == null || metadata.dbStage.equals(module.stage);

                    if (!metadata.dbVersion.equals(module.dbVersion) || !stageEqual)
                    {
                        module.stage = metadata.dbStage;
                        module.dbVersion = metadata.dbVersion;
                        module.contentRevision = metadata.contentRevision;
                        module.revisionDate = metadata.revisionDate;
                        module.dbDate = metadata.dbDate;
                        module.displayDate = metadata.displayDate;
                        module.updatedOn = Utils.getCurrentDateString();

                        // Persisted before the version check, so the row matches the module
                        // database even when a full update is scheduled.
                        systemDb.update(module);

                        if (dbVersionOlderThanRequired(ConfigFileHandler.getInstance().getConfigFile()
                                .getModule(module.moduleId).minMappingVersion, module))
                        {
                            Log.error(TAG, "Database version of module {} is older than required: {}", module.moduleId, module.dbVersion);
                            fullUpdateRequired(module);
                        }
                    }
                }
                catch (DatabaseMalformedException e)
                {
                    Log.error(TAG, "Error while refreshing database version of module {}. Schedule full update.", module.moduleId, e);
                    fullUpdateRequired(module);
                }
            }
        }
    }

    /**
     * Public entry point by id; it loads the module row and marks it like the private overload.
     */
    public void fullUpdateRequired(String moduleId)
    {
        fullUpdateRequired(systemDb.getModule(moduleId));
    }

    /**
     * The flag is stored on the module row, and the global lock is taken as well, so initialize()
     * reports a required manual update until unlockUpdate() runs.
     */
    private void fullUpdateRequired(Modules module)
    {
        module.isFullUpdateNeeded = true;
        systemDb.update(module);
        lockUpdate();
    }
}
