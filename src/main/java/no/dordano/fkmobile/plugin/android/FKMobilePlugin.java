/*
 * Connects the Cordova web layer to the native update machinery. pluginInitialize starts logging,
 * sets the JavaScript bridge and context, opens the shared FKPluginHandler and picks a background
 * scheduler by API level. The lifecycle callbacks record foreground and background log entries,
 * start the scheduler on pause, stop it on resume and release everything on destroy. execute maps
 * each action name from JavaScript to an ActionHandler, initializes it with the call's arguments
 * and callback, and runs it on Cordova's thread pool. onApplicationStartup is expected first: it
 * stores the callback that automatic updates report to.
 */
package no.dordano.fkmobile.plugin.android;

import android.os.Build;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import no.dordano.fkmobile.plugin.android.action.ActionHandler;
import no.dordano.fkmobile.plugin.android.action.ActivateModule;
import no.dordano.fkmobile.plugin.android.action.AddUserDrug;
import no.dordano.fkmobile.plugin.android.action.AutomaticUpdate;
import no.dordano.fkmobile.plugin.android.action.CancelUpdate;
import no.dordano.fkmobile.plugin.android.action.CheckInternetConnection;
import no.dordano.fkmobile.plugin.android.action.DeactivateModule;
import no.dordano.fkmobile.plugin.android.action.ExecuteDatabaseQuery;
import no.dordano.fkmobile.plugin.android.action.ForceUpdate;
import no.dordano.fkmobile.plugin.android.action.GetAppInfo;
import no.dordano.fkmobile.plugin.android.action.GetApplicationId;
import no.dordano.fkmobile.plugin.android.action.GetDetailedLogs;
import no.dordano.fkmobile.plugin.android.action.GetDownloadLogs;
import no.dordano.fkmobile.plugin.android.action.GetIncrementalUpdateStatistics;
import no.dordano.fkmobile.plugin.android.action.GetSettings;
import no.dordano.fkmobile.plugin.android.action.GetSystemMainLogs;
import no.dordano.fkmobile.plugin.android.action.GetUpdateLogs;
import no.dordano.fkmobile.plugin.android.action.GetUpdateStates;
import no.dordano.fkmobile.plugin.android.action.GetUpdateStatesOffline;
import no.dordano.fkmobile.plugin.android.action.GetUpdatesInTimeInterval;
import no.dordano.fkmobile.plugin.android.action.IsNotificationsEnabled;
import no.dordano.fkmobile.plugin.android.action.IsUpdateInProgress;
import no.dordano.fkmobile.plugin.android.action.ListAllModules;
import no.dordano.fkmobile.plugin.android.action.ListAllModulesOffline;
import no.dordano.fkmobile.plugin.android.action.LoadData;
import no.dordano.fkmobile.plugin.android.action.LogAction;
import no.dordano.fkmobile.plugin.android.action.ManualUpdate;
import no.dordano.fkmobile.plugin.android.action.MarkAlerted;
import no.dordano.fkmobile.plugin.android.action.OnApplicationStartup;
import no.dordano.fkmobile.plugin.android.action.RemoveUserDrug;
import no.dordano.fkmobile.plugin.android.action.ResetSettings;
import no.dordano.fkmobile.plugin.android.action.SaveData;
import no.dordano.fkmobile.plugin.android.action.SaveSettings;
import no.dordano.fkmobile.plugin.android.action.SetModuleUpdateType;
import no.dordano.fkmobile.plugin.android.action.SetNotificationsEnabled;
import no.dordano.fkmobile.plugin.android.action.UploadDiagnostic;
import no.dordano.fkmobile.plugin.android.entity.system.AppInfo;
import no.dordano.fkmobile.plugin.android.entity.system.ResponseStatus;
import no.dordano.fkmobile.plugin.android.entity.system.UpdateType;
import no.dordano.fkmobile.plugin.android.settings.SettingsManager;
import no.dordano.fkmobile.plugin.android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;

/**
 * One instance serves every action. Its fields are shared between the lifecycle callbacks and the
 * handlers on the thread pool, which receive this instance through init.
 */
public class FKMobilePlugin extends CordovaPlugin {

    private static final String TAG = "FKMobilePlugin";

    /**
     * True if plugin initialized successfully.
     */
    private boolean initialized;

    /**
     * FKPluginHandler instance.
     */
    private FKPluginHandler fkPluginHandler;

    /**
     * SettingsManager instance.
     */
    private SettingsManager settingsManager;

    /**
     * DownloadLogService instance.
     */
    private DownloadLogService downloadLogService;

    /**
     * Background task scheduler instance.
     */
    private BackgroundTaskScheduler backgroundTaskScheduler;

    /**
     * The CallbackContext used to call JavaScript defined native entry functions after the regular method call return.
     */
    private CallbackContext startupCallbackContext;

    /**
     * Time of the last automatic update.
     */
    private long lastAutomaticUpdateTime;

    @Override
    public void pluginInitialize() {
        // Logging is started before any other step, so failures later in initialization can be
        // recorded.
        LoggerConfigurator.start(cordova.getActivity());
        Log.debug(TAG, "pluginInitialize called");
        // The bridge and the context are set before the handler is opened. Both are static holders
        // that other code reads.
        JavaScriptBridge.setWebView(webView);
        ContextProvider.setContext(cordova.getActivity());

        fkPluginHandler = FKPluginHandler.getInstance();
        // initialized becomes true only if open() returns without throwing. A failure is logged
        // and swallowed, so the plugin still loads, and onApplicationStartup later reports the
        // failure to JavaScript.
        try {
            fkPluginHandler.open();
            initialized = true;
        } catch (Exception e) {
            Log.error(TAG, "Open plugin handler failed", e);
        }

        // These getters are called even when open() failed. What they return in that case is up to
        // FKPluginHandler.
        settingsManager = fkPluginHandler.getSettingsManager();
        downloadLogService = fkPluginHandler.getDownloadLogService();

        // API level 21 is where Android's JobScheduler became available, and older devices use the
        // alarm-based scheduler instead. Both schedulers receive the same SettingsManager.
        if (Build.VERSION.SDK_INT >= 21) {
            backgroundTaskScheduler = new JobBackgroundTaskScheduler(settingsManager);
        } else {
            backgroundTaskScheduler = new AlarmBackgroundTaskScheduler(settingsManager);
        }

        // onStart is called directly so that the first initialization also stamps last usage and
        // writes the foreground log entry, through the same code as later starts.
        onStart();
    }

    @Override
    public void onStart() {
        Log.debug(TAG, "onStart called");

        AppInfo appInfo = fkPluginHandler.getApplicationInfo();

        // The last-usage time is stored only when both the app info and the system database exist.
        // Otherwise this step is skipped without any error.
        if (appInfo != null && fkPluginHandler.getSystemDb() != null) {
            appInfo.lastUsage = new Date();
            fkPluginHandler.getSystemDb().update(appInfo);
        }
        
        // The service is null once onDestroy has cleared it, or when the handler supplied none. In
        // either case no foreground entry is written.
        if (downloadLogService != null) {
            downloadLogService.insertLog(UpdateType.AUTOMATIC, ResponseStatus.OK, Messages.APPLICATION_IN_FOREGROUND);
        }
    }

    @Override
    public void onResume(boolean multitasking) {
        Log.debug(TAG, "onResume called");
        // Stopping here pairs with start() in onPause. Background tasks are therefore scheduled
        // only between a pause and the next resume.
        backgroundTaskScheduler.stop();

        // Throttles automatic updates to one per 30 minutes, counted from the start of the last
        // one. With the last start at minute 0, a resume at minute 20 does nothing and a resume at
        // minute 30 starts an update. The stored time begins at 0, so the first resume always
        // qualifies.
        if (System.currentTimeMillis() >= lastAutomaticUpdateTime + TimeUnit.MINUTES.toMillis(30)) {
            automaticUpdate();
        }
    }

    @Override
    public void onPause(boolean multitasking) {
        Log.debug(TAG, "onPause called");
        // Hands background work to the scheduler chosen in pluginInitialize while the app is
        // paused.
        backgroundTaskScheduler.start();
    }

    @Override
    public void onStop() {
        Log.debug(TAG, "onStop called");
        
        if (downloadLogService != null) {
            // This is the same entry shape as in onStart, but for the background, with an extra
            // true argument. Its effect is decided by DownloadLogService.
            downloadLogService.insertLog(UpdateType.AUTOMATIC, ResponseStatus.OK, Messages.APPLICATION_IN_BACKGROUND, true);
        }
    }

    @Override
    public void onDestroy() {
        Log.debug(TAG, "onDestroy called");
        // The bridge is told first, then the handler is closed. References are dropped only after
        // close() has run.
        JavaScriptBridge.appDestroyed();
        fkPluginHandler.close();
        backgroundTaskScheduler = null;
        settingsManager = null;
        downloadLogService = null;
        fkPluginHandler = null;
    }

    /**
     * Executes the currently called action. Returns true if action found and executed,
     * returns false if action not found (Cordova method is not implemented on the current platform).
     *
     * @param action              of the currently called function from JavaScript
     * @param arguments           from the JavaScript function
     * @param callbackContext     the CallbackContext of this call
     * @return true if the action is executed, false otherwise
     */
    @Override
    public boolean execute(String action, JSONArray arguments, CallbackContext callbackContext) {
        // Stays null for unknown action names. execute then returns false, which lets Cordova
        // report the action as not implemented.
        ActionHandler actionHandler = null;

        if (action.equals("onApplicationStartup")) {
            // Without a successful open, startup is answered at once with an init error and code
            // -1, and no handler runs. Returning true marks the action as handled even though it
            // failed.
            if (!initialized) {
                StartupCallback startupCallback = new StartupCallback(callbackContext);
                startupCallback.initError("Plugin initialization failed", -1);
                return true;
            }

            // Kept for automaticUpdate, which reports to this startup callback instead of a
            // per-call one. The update engine and the query executor each get the same callback
            // when they exist.
            this.startupCallbackContext = callbackContext;

            if (fkPluginHandler.getUpdateEngine() != null) {
                fkPluginHandler.getUpdateEngine().setStartupCallback(callbackContext);
            }

            if (fkPluginHandler.getModuleQueryExecutor() != null) {
                fkPluginHandler.getModuleQueryExecutor().setStartupCallback(callbackContext);
            }

            actionHandler = new OnApplicationStartup(fkPluginHandler, backgroundTaskScheduler);
        } else if (action.equals("onAppReady")) {
            // Handled synchronously on the calling thread, and no result is sent back for this
            // action.
            JavaScriptBridge.appReady();
            return true;
        } else if (action.equals("isUpdateInProgress")) {
            actionHandler = new IsUpdateInProgress(fkPluginHandler.getUpdateEngine());
        } else if (action.equals("isNotificationsEnabled")) {
            actionHandler = new IsNotificationsEnabled();
        } else if (action.equals("setNotificationsEnabled")) {
            actionHandler = new SetNotificationsEnabled(fkPluginHandler);
        } else if (action.equals("getSettings")) {
            actionHandler = new GetSettings(settingsManager);
        } else if (action.equals("saveSettings")) {
            actionHandler = new SaveSettings(settingsManager);
        } else if (action.equals("automaticUpdate")) {
            // Works like the update triggered on resume: it resets the 30-minute throttle and
            // reports through the stored startup callback. This call's own callbackContext
            // receives nothing.
            automaticUpdate();
            return true;
        } else if (action.equals("manualUpdate")) {
            actionHandler = new ManualUpdate(fkPluginHandler);
        } else if (action.equals("cancelUpdate")) {
            actionHandler = new CancelUpdate(fkPluginHandler.getUpdateEngine());
        } else if (action.equals("getUpdateLogs")) {
            actionHandler = new GetUpdateLogs(fkPluginHandler.getSystemDb());
        } else if (action.equals("listAllModules")) {
            actionHandler = new ListAllModules(fkPluginHandler);
        } else if (action.equals("listAllModulesOffline")) {
            actionHandler = new ListAllModulesOffline(fkPluginHandler.getSystemDb());
        } else if (action.equals("getUpdateStates")) {
            actionHandler = new GetUpdateStates(fkPluginHandler);
        } else if (action.equals("getUpdateStatesOffline")) {
            actionHandler = new GetUpdateStatesOffline(fkPluginHandler.getSystemDb());
        } else if (action.equals("setModuleUpdateType")) {
            actionHandler = new SetModuleUpdateType(fkPluginHandler.getSystemDb());
        } else if (action.equals("activateModule")) {
            actionHandler = new ActivateModule(fkPluginHandler);
        } else if (action.equals("deactivateModule")) {
            actionHandler = new DeactivateModule(fkPluginHandler.getSystemDb());
        } else if (action.equals("getSystemMainLogs")) {
            actionHandler = new GetSystemMainLogs(fkPluginHandler.getSystemDb());
        } else if (action.equals("forceUpdate")) {
            actionHandler = new ForceUpdate(fkPluginHandler);
        } else if (action.equals("getIncrementalUpdateStatistics")) {
            actionHandler = new GetIncrementalUpdateStatistics(fkPluginHandler.getSystemDb());
        } else if (action.equals("checkInternetConnection")) {
            actionHandler = new CheckInternetConnection();
        } else if (action.equals("getDetailedLogs")) {
            actionHandler = new GetDetailedLogs(fkPluginHandler.getSystemDb());
        } else if (action.equals("getAppInfo")) {
            actionHandler = new GetAppInfo(fkPluginHandler);
        } else if (action.equals("getDownloadLogs")) {
            actionHandler = new GetDownloadLogs(fkPluginHandler.getSystemDb());
        } else if (action.equals("markAlerted")) {
            actionHandler = new MarkAlerted(fkPluginHandler.getSystemDb());
        } else if (action.equals("addUserDrug")) {
            actionHandler = new AddUserDrug(fkPluginHandler.getSystemDb());
        } else if (action.equals("removeUserDrug")) {
            actionHandler = new RemoveUserDrug(fkPluginHandler.getSystemDb());
        } else if (action.equals("getApplicationId")) {
            actionHandler = new GetApplicationId(fkPluginHandler);
        } else if (action.equals("getUpdatesInTimeInterval")) {
            actionHandler = new GetUpdatesInTimeInterval(fkPluginHandler.getSystemDb());
        } else if (action.equals("resetSettings")) {
            actionHandler = new ResetSettings(settingsManager);
        } else if (action.equals("executeDatabaseQuery")) {
            actionHandler = new ExecuteDatabaseQuery(fkPluginHandler.getModuleQueryExecutor());
        } else if (action.equals("log")) {
            actionHandler = new LogAction();
        } else if (action.equals("uploadDiagnostic")) {
            actionHandler = new UploadDiagnostic();
        } else if (action.equals("saveData")) {
            actionHandler = new SaveData();
        } else if (action.equals("loadData")) {
            actionHandler = new LoadData();
        }

        if (actionHandler != null) {
            // init runs before the handler is queued, so the handler holds the plugin, arguments
            // and callback before it runs. The pool executes it off the calling thread. Returning
            // true therefore only means the action was accepted, and results arrive later through
            // the callback.
            actionHandler.init(this, arguments, callbackContext);
            cordova.getThreadPool().execute(actionHandler);

            return true;
        } else {
            return false;
        }
    }

    /**
     * Starts automatic update and saves update start time.
     */
    public void automaticUpdate() {
        // The time is stamped before the task is queued. The 30-minute window in onResume thus
        // runs from when an update started, not from when it finished.
        lastAutomaticUpdateTime = System.currentTimeMillis();
        AutomaticUpdate automaticUpdate = new AutomaticUpdate(fkPluginHandler);
        // Passes null arguments together with the stored startup callback. That callback is still
        // null if onApplicationStartup has not run yet.
        automaticUpdate.init(this, null, startupCallbackContext);
        cordova.getThreadPool().execute(automaticUpdate);
    }

}
