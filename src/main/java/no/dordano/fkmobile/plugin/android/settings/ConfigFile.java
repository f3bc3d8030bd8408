/*
 * Holds the parsed configuration file (app id, name, version, checksum, settings and modules) and
 * converts it into the app's own types: an AppInfo record, a Settings wrapper, and module lookups
 * by id. ConfigFileHandler overwrites the checksum after parsing with a hash of the resource.
 */
package no.dordano.fkmobile.plugin.android.settings;

import java.util.ArrayList;
import java.util.List;

import no.dordano.fkmobile.plugin.android.UpdatePluginException;
import no.dordano.fkmobile.plugin.android.db.SystemDatabase;
import no.dordano.fkmobile.plugin.android.entity.system.AppInfo;
import no.dordano.fkmobile.plugin.android.entity.system.Setting;
import no.dordano.fkmobile.plugin.android.util.Utils;

public class ConfigFile {

    public String appId;
    public String appName;
    public String appversion;
    public String checksum;

    public List<KeyValue> settings;
    public List<ModuleInfo> modules;
    /**
     * Linear scan by exact id that returns the first match, or null when the id is absent; modules
     * must be non-null.
     */
    public ModuleInfo getModule(String moduleId) {
        for (ModuleInfo module : modules) {
            if (module.id.equals(moduleId)) {
                return module;
            }
        }

        return null;
    }
    public AppInfo toAppInfo() {
        // A missing or empty app id stops the conversion with UpdatePluginException.
        if (appId == null || "".equals(appId)) {
            throw new UpdatePluginException("AppInfo is missing from settings file");
        }

        AppInfo app = new AppInfo();
        app.appId = appId;

        // The file's version is set first, then replaced by whatever getCurrentVersion returns on
        // the partly filled object.
        app.appVersion = appversion;
        app.appVersion = app.getCurrentVersion();
        app.systemDBVersion = SystemDatabase.VERSION;
        app.pushNotificationId = "";
        app.configFileChecksum = checksum;
        app.updatedOn = Utils.getCurrentDateString();

        return app;
    }

    public Settings toSettings() {
        // When the file has no settings list, the result is an empty Settings rather than null;
        // key, value and title are copied one to one.
        List<Setting> resultSettings = new ArrayList<>();
        if (this.settings != null) {
            for (KeyValue entry : this.settings) {
                Setting setting = new Setting();
                setting.key = entry.key;
                setting.value = entry.value;
                setting.title = entry.title;
                resultSettings.add(setting);
            }
        }

        return new Settings(resultSettings);
    }
}
