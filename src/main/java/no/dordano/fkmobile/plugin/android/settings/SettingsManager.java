package no.dordano.fkmobile.plugin.android.settings;

import java.util.ArrayList;
import java.util.List;

import no.dordano.fkmobile.plugin.android.FKMobileConstants;
import no.dordano.fkmobile.plugin.android.db.ModuleTypesToQuery;
import no.dordano.fkmobile.plugin.android.db.SystemDatabase;
import no.dordano.fkmobile.plugin.android.entity.system.Modules;
import no.dordano.fkmobile.plugin.android.entity.system.Setting;
import no.dordano.fkmobile.plugin.android.util.Utils;

/**
 * Manager class to manage the store and change of application settings.
 */
public class SettingsManager {

    private final List<SettingsChangeListener> listeners = new ArrayList<>();

    private SystemDatabase systemDb;

    /**
     * Null until loadSettings runs; every getter and setSetting dereferences it, so loadSettings
     * must be called first.
     */
    private Settings settings;

    public SettingsManager(SystemDatabase systemDb) {
        this.systemDb = systemDb;
    }

    /**
     * Adds change listener for settings. The listener will be notified on setting change.
     *
     * @param listener The listener object.
     */
    public void addSettingsChangeListener(SettingsChangeListener listener) {
        listeners.add(listener);
    }

    /**
     * Loads settings from database.
     */
    public void loadSettings() {
        this.settings = loadSettingsFromDB();
    }

    /**
     * Returns setting identified by key.
     *
     * @param settingName Key of the setting
     * @return Setting value as string.
     */
    public String getSetting(String settingName) {
        return settings.getSetting(settingName);
    }

    /**
     * Returns mandatory setting identified by key.
     *
     * @param settingName Key of the setting
     * @return Setting value as string
     */
    public String getMandatorySetting(String settingName) {
        return settings.getMandatorySetting(settingName);
    }

    /**
     * Returns boolean setting identified by key.
     *
     * @param settingName Key of the setting
     * @return Setting value as boolean
     */
    public boolean getBooleanSetting(String settingName) {
        return settings.getBooleanSetting(settingName);
    }

    /**
     * Returns boolean setting identified by key, or defaultValue.
     *
     * @param settingName  Key of the setting
     * @param defaultValue Default value to return if setting can't be used.
     * @return boolean setting or default value.
     */
    public boolean getBooleanSetting(String settingName, boolean defaultValue) {
        return settings.getBooleanSetting(settingName, defaultValue);
    }

    /**
     * Returns int setting identified by key.
     *
     * @param settingName Key of the setting
     * @return Setting as integer
     */
    public int getIntSetting(String settingName) {
        return settings.getIntSetting(settingName);
    }

    /**
     * Returns int setting identified by key, or defaultValue.
     *
     * @param settingName  Key of the setting
     * @param defaultValue Default value to return if setting can't be used.
     * @return integer setting as integer.
     */
    public int getIntSetting(String settingName, int defaultValue) {
        return settings.getIntSetting(settingName, defaultValue);
    }

    /**
     * Set and store the setting identified by key, with boolean value.
     *
     * @param settingName  Key of the setting
     * @param value        Value of the setting as boolean
     */
    public void setSetting(String settingName, boolean value) {
        setSetting(settingName, String.valueOf(value));
    }

    /**
     * Set and store the setting identified by key, with string value.
     *
     * @param settingName  Key of the setting
     * @param value        Value of the setting.
     */
    public void setSetting(String settingName, String value) {
        // Writes through to the database at once but does not notify listeners.
        settings.setSetting(settingName, value);
        saveSettingsToDB(settings, false);
    }

    /**
     * Returns all setting as list.
     *
     * @return All settings
     */
    public List<Setting> getSettings() {
        return settings.toList();
    }

    private Settings loadSettingsFromDB() {
        return new Settings(systemDb.list(new Setting()));
    }

    /**
     * The public save notifies registered listeners with the old and new settings.
     */
    public void saveSettingsToDB(Settings settings) {
        saveSettingsToDB(settings, true);
    }

    private void saveSettingsToDB(Settings settings, boolean notify) {
        // Read from the database before replacing it, because both the server URL check and the
        // change event need the previous values.
        Settings oldSettings = loadSettingsFromDB();
        // Must run before the replace, while the database still holds the old server URL.
        handleIfServerUrlChanged(settings, oldSettings);
        systemDb.deleteAllAndReplaceSettings(settings.toList());
        // Reloads so the cached settings match what the database now holds, not the object that
        // was passed in.
        loadSettings();
        // Listeners are notified only when asked and only when at least one is registered.
        if(notify && !listeners.isEmpty()) {
            SettingsChange change = new SettingsChange(oldSettings, settings);
            SettingsChangedNotifier.notifyListeners(change, listeners);
        }
    }

    /**
     * A changed serverUrl flags every module for a full update and clears the download log. It
     * counts as changed only when the old value is non-blank and the new settings hold a serverUrl
     * with a different value. Setting a first URL, or leaving serverUrl out of the new settings,
     * triggers nothing.
     */
    private void handleIfServerUrlChanged(Settings newSettings, Settings oldSettings){
        String oldUrl = "";
        boolean hasChanged = false;
        for (Setting s : oldSettings) {
            if(s.key.equals(FKMobileConstants.SETTINGS_SERVER_URL) ){
                oldUrl = s.value;
                break;
            }
        }

        for (Setting s : newSettings){
            if(s.key.equals(FKMobileConstants.SETTINGS_SERVER_URL) ){
                if(!Utils.isNullOrEmpty(oldUrl) && !oldUrl.equals(s.value)){
                    hasChanged = true;
                }
                break;
            }
        }

        if(hasChanged){
            List<Modules> modulesList = systemDb.getModules(ModuleTypesToQuery.ALL);
            for (Modules m: modulesList){
                m.isFullUpdateNeeded = true;
            }
            systemDb.updateList(modulesList);
            systemDb.deleteAllDownloadLog();
        }

    }

    /**
     * Goes through the notifying save, so the config file values are checked for a server URL
     * change and reported to listeners.
     */
    public void resetSettings() {
        saveSettingsToDB(ConfigFileHandler.getInstance().getConfigFile().toSettings());
    }

}
