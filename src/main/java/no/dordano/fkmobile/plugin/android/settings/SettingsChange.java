/*
 * Holds a before-and-after pair of Settings and reports whether a named setting differs. It
 * compares with Objects.equals, so two absent values count as unchanged, while a value that
 * appears or disappears counts as changed.
 */
package no.dordano.fkmobile.plugin.android.settings;

import java.util.Objects;

/**
 * It is used to detect which setting has been changed.
 */
public class SettingsChange {

    private Settings oldSettings;
    private Settings newSettings;

    public SettingsChange(Settings oldSettings, Settings newSettings) {
        this.oldSettings = oldSettings;
        this.newSettings = newSettings;
    }

    public Settings getOldSettings() {
        return oldSettings;
    }

    public Settings getNewSettings() {
        return newSettings;
    }

    public boolean isSettingChanged(String settingName) {
        return !Objects.equals(oldSettings.getSetting(settingName), newSettings.getSetting(settingName));
    }
}
