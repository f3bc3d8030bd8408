package no.dordano.fkmobile.plugin.android.settings;

/**
 * It represents a key-value pair with optional title parsed from configuration file serialized to JSON format.
 */
public class KeyValue {
    public String key;
    public String value;
    /**
     * Optional; copied into Setting.title when settings are built.
     */
    public String title;
}
