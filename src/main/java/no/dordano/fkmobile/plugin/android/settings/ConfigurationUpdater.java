/*
 * Merges the bundled configuration file into stored state. The file's settings are saved through
 * the SettingsManager, and its module list is reconciled with the system database's modules by id.
 * Modules found only in the file are inserted. Modules found only in the database are removed
 * together with their module database and detailed log. Modules in both keep their stored data but
 * take update type, state and flags from the file under the rules in correctUpdateTypeAndState.
 */
package no.dordano.fkmobile.plugin.android.settings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import no.dordano.fkmobile.plugin.android.FKMobileConstants;
import no.dordano.fkmobile.plugin.android.FKPluginHandler;
import no.dordano.fkmobile.plugin.android.UpdatePluginException;
import no.dordano.fkmobile.plugin.android.db.ModuleTypesToQuery;
import no.dordano.fkmobile.plugin.android.entity.system.AppInfo;
import no.dordano.fkmobile.plugin.android.entity.system.ModuleState;
import no.dordano.fkmobile.plugin.android.entity.system.ModuleUpdateType;
import no.dordano.fkmobile.plugin.android.entity.system.Modules;
import no.dordano.fkmobile.plugin.android.util.Utils;

/**
 * Applies the settings and modules described in the configuration file
 * to the settings and the system database.
 */
public class ConfigurationUpdater {

    private FKPluginHandler fkPluginHandler = FKPluginHandler.getInstance();
    private AppInfo appInfo;
    private ConfigFile configFile;

    public ConfigurationUpdater(AppInfo appInfo, ConfigFile configFile) {
        this.appInfo = appInfo;
        this.configFile = configFile;
    }

    /**
     * Save configuration from a config file.
     */
    public void updateConfiguration() {
        // settings
        Settings settings = configFile.toSettings();
        if (!settings.isEmpty()) {
            SettingsManager settingsManager = fkPluginHandler.getSettingsManager();
            // When no dialog is due, the stored push-enabled value overwrites the file's, so the
            // user's choice survives a config update; setSetting changes nothing if the file lacks
            // that key.
            if (!pushNotificationPermissionDialogRequired(settings)) {
                settings.setSetting(FKMobileConstants.SETTINGS_IS_PUSH_NOTIFICATION_ENABLED, settingsManager.getSetting(FKMobileConstants.SETTINGS_IS_PUSH_NOTIFICATION_ENABLED));
            }

            settingsManager.saveSettingsToDB(settings);
        }

        // modules
        Map<String, ModuleInfo> configFileModulesMap = new HashMap<>();
        // Keyed by id, so a duplicate id in the file keeps only its last entry; configFile.modules
        // must be non-null.
        for (ModuleInfo module : configFile.modules) {
            configFileModulesMap.put(module.id, module);
        }

        List<Modules> systemDBModules = fkPluginHandler.getSystemDb().getModules(ModuleTypesToQuery.ALL);
        Map<String, Modules> systemDBModulesMap = new HashMap<>();
        for(Modules module : systemDBModules){
            systemDBModulesMap.put(module.moduleId, module);
        }

        List<ModuleInfo> modulesToCreate = new ArrayList<>();
        List<Modules> modulesToRemove = new ArrayList<>();

        List<Modules> modulesToUpdateDB = new ArrayList<>();
        List<ModuleInfo> modulesToUpdateCFG  = new ArrayList<>();
        // Database modules that also appear in the file are paired for update; those missing from
        // the file are queued for removal.
        for(Map.Entry<String, Modules> systemModule : systemDBModulesMap.entrySet()){
            if (configFileModulesMap.containsKey(systemModule.getKey())){
                modulesToUpdateDB.add(systemModule.getValue());
                modulesToUpdateCFG.add(configFileModulesMap.get(systemModule.getKey()));
            } else {
                modulesToRemove.add(systemModule.getValue());
            }
        }
        for(Map.Entry<String, ModuleInfo> fileModule : configFileModulesMap.entrySet()){
            if (!systemDBModulesMap.containsKey(fileModule.getKey())){
                modulesToCreate.add(fileModule.getValue());
            }
        }
        // Inserts run first, then removals, then updates, and each step runs only when it has
        // work.
        if (!modulesToCreate.isEmpty()) createModules(modulesToCreate);
        if (!modulesToRemove.isEmpty()) removeModules(modulesToRemove);
        if (!modulesToUpdateDB.isEmpty()) updateModules(modulesToUpdateCFG, modulesToUpdateDB);
    }

    /**
     * The dialog is needed only when the file names a required answer version. The scope is
     * fetched as mandatory before the answer is checked, so a missing or empty scope throws
     * SettingsException even when no answer was ever given. Example: answer 1.2, required 1.3 and
     * scope all gives true; no recorded answer gives true for any valid scope.
     */
    private boolean pushNotificationPermissionDialogRequired(Settings settings) {
        String requiredVersion = settings.getSetting(FKMobileConstants.SETTINGS_REQUIRED_NOTIFICATION_ANSWER_VERSION);
        if (requiredVersion == null) {
            return false;
        }

        String answerGivenVersion = appInfo.notificationAnswerVersion;
        String scope = settings.getMandatorySetting(FKMobileConstants.SETTINGS_NOTIFICATION_DIALOG_SCOPE);

        return answerGivenVersion == null ||
                // ask again if the answer predates the required version and the scope matches
                (Utils.versionBefore(answerGivenVersion, requiredVersion) && inPermissionDialogScope(scope));
    }

    private boolean inPermissionDialogScope(String scope) {
        // Reads the value stored before this update, because saveSettingsToDB runs after this
        // check; an absent value counts as disabled.
        boolean notificationsEnabled = fkPluginHandler.getSettingsManager().getBooleanSetting(FKMobileConstants.SETTINGS_IS_PUSH_NOTIFICATION_ENABLED, false);
        // Matching ignores case: all always asks, on asks only when notifications are currently
        // enabled, off only when they are disabled, and any other text never asks.
        switch (scope.toLowerCase()) {
            case "all":
                return true;
            case "on":
                return notificationsEnabled;
            case "off":
                return !notificationsEnabled;
            default:
                return false;
        }
    }
    private void createModules(List<ModuleInfo> moduleInfos) {
        for (ModuleInfo moduleInfo : moduleInfos) {
            fkPluginHandler.insertModuleInfo(moduleInfo);
        }
    }

    private void removeModules(List<Modules> modulesToRemove) {
        for (Modules module : modulesToRemove) {
            // The module's own database is deleted before its system rows. If that deletion fails,
            // the exception stops the loop: this and later modules stay in the system database,
            // while earlier ones are already gone.
            if (Utils.isModuleDatabaseExists(module.moduleId)) {
                boolean wasDBDeleted = Utils.deleteDBIfExists(module.moduleId);
                if (!wasDBDeleted) throw new UpdatePluginException("Failed to delete database of module " + module.moduleId);
            }
            fkPluginHandler.getSystemDb().delete(module);
            fkPluginHandler.getSystemDb().deleteModuleDetailedLog(module.moduleId);

        }
    }

    /**
     * Pairs each stored module with the file entry of the same id by linear search. Both lists are
     * built from the same ids, so the not-found branch is a guard. Each module is corrected and
     * written back one at a time.
     */
    private void updateModules(List<ModuleInfo> moduleInfos, List<Modules> modulesToUpdate) {
        for(Modules module : modulesToUpdate){
            ModuleInfo moduleInfo = null;
            for (ModuleInfo info : moduleInfos){
                if (info.id.equals(module.moduleId)){
                    moduleInfo = info;
                    break;
                }
            }
            if (moduleInfo == null){
                throw new UpdatePluginException("Module info not found for module " + module.moduleId);
            }

            correctUpdateTypeAndState(module, moduleInfo);
            fkPluginHandler.getSystemDb().update(module);
        }
    }

    /**
     * Update type: FORCED from the file always wins, and AUTOMATIC wins unless the stored type is
     * MANUAL, so a stored FORCED can drop to AUTOMATIC. Any other file value keeps the stored
     * type. For example, stored MANUAL with file AUTOMATIC stays MANUAL. State changes only toward
     * MANDATORY.
     */
    private void correctUpdateTypeAndState(Modules module, ModuleInfo moduleInfo) {
        ModuleUpdateType currentUpdateType = module.updateType;
        ModuleState currentState = module.getState();
        ModuleUpdateType moduleInfoUpdateType = ModuleUpdateType.toEnum(moduleInfo.updateType);
        ModuleState moduleInfoState = ModuleState.toEnum(moduleInfo.state);

        ModuleUpdateType updateType = currentUpdateType;
        if (currentUpdateType != moduleInfoUpdateType){
            if (moduleInfoUpdateType == ModuleUpdateType.FORCED) updateType = ModuleUpdateType.FORCED;
            else if (moduleInfoUpdateType == ModuleUpdateType.AUTOMATIC && currentUpdateType != ModuleUpdateType.MANUAL)
                updateType = ModuleUpdateType.AUTOMATIC;
        }

        ModuleState state = currentState;
        if (currentState != moduleInfoState && moduleInfoState == ModuleState.MANDATORY) state = ModuleState.MANDATORY;

        module.updateType = updateType;
        module.setState(state);
        // These three fields are always taken from the file, unlike update type and state.
        module.isIncrementalAllowed = moduleInfo.isIncrementalAllowed;
        module.isBackgroundUpdateAllowedOnCellular = moduleInfo.isBackgroundUpdateAllowedOnCellular;
        module.minMappingVersion = moduleInfo.minMappingVersion;
    }
}
