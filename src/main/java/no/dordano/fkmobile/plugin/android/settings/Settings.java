/*
 * Wraps a list of Setting entities with lookups by key and typed reads. The list is held, not
 * copied, so toList, iteration and setSetting all act on the caller's list and its objects.
 */
package no.dordano.fkmobile.plugin.android.settings;

import java.util.Iterator;
import java.util.List;

import no.dordano.fkmobile.plugin.android.entity.system.Setting;
import no.dordano.fkmobile.plugin.android.util.Utils;

/**
 * Wrapper to iterate and search settings.
 */
public class Settings implements Iterable<Setting> {

    private final List<Setting> settingList;

    public Settings(List<Setting> settingList) {
        this.settingList = settingList;
    }

    public List<Setting> toList() {
        return settingList;
    }

    @Override
    public Iterator<Setting> iterator() {
        return settingList.iterator();
    }

    public boolean isEmpty() {
        return settingList.isEmpty();
    }

    /**
     * Linear scan that returns the first matching value, or null when the key is absent.
     */
    public String getSetting(String key) {
        for (Setting setting : settingList) {
            if (setting.key.equals(key)) {
                return setting.value;
            }
        }

        return null;
    }

    /**
     * Null and empty values both throw SettingsException, so callers always get a non-empty
     * string.
     */
    public String getMandatorySetting(String key) {
        String value = getSetting(key);
        if (Utils.isNullOrEmpty(value)) {
            throw new SettingsException("Setting is not specified: " + key);
        }

        return value;
    }

    /**
     * Boolean.valueOf is true only for "true" in any letter case; an absent value or other text
     * such as yes gives false.
     */
    public boolean getBooleanSetting(String key) {

        return Boolean.valueOf(getSetting(key));
    }

    /**
     * The default applies only when the key is absent; a present value that is not true still
     * returns false.
     */
    public boolean getBooleanSetting(String key, boolean defaultValue) {
        String setting = getSetting(key);
        if (setting != null) {
            return getBooleanSetting(key);
        }

        return defaultValue;
    }

    public int getIntSetting(String key) {
        try {
            return Integer.parseInt(getMandatorySetting(key));
        } catch (NumberFormatException e) {
            throw new SettingsException("Failed to parse integer setting: " + key, e);
        }
    }

    /**
     * Null or blank values return the default. Otherwise parsing is strict: 12 gives 12, but 12
     * with surrounding spaces, or abc, throws SettingsException.
     */
    public int getIntSetting(String key, int defaultValue) {
        String settingValue = getSetting(key);
        if (settingValue == null || settingValue.trim().isEmpty()) {
            return defaultValue;
        }

        return getIntSetting(key);
    }

    /**
     * Changes only the first entry with this key, and adds nothing when the key is missing.
     */
    public void setSetting(String key, String value) {
        for (Setting setting : settingList) {
            if (setting.key.equals(key)) {
                setting.value = value;
                break;
            }
        }
    }
}
