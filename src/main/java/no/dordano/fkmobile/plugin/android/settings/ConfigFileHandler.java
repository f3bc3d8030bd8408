/*
 * Process-wide singleton that reads the raw resource named config as UTF-8 JSON into a ConfigFile,
 * then stamps it with a hash of the same resource. loadConfiguration must run before
 * getConfigFile, which returns null until then. Each load replaces the held object.
 */
package no.dordano.fkmobile.plugin.android.settings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import no.dordano.fkmobile.plugin.android.AiChecksum;
import no.dordano.fkmobile.plugin.android.ContextProvider;
import no.dordano.fkmobile.plugin.android.UpdatePluginException;
import no.dordano.fkmobile.plugin.android.util.FkGson;

/**
 * Reads the stored configuration (app information, settings and module information)
 * from the configuration file in the raw resources.
 */
public final class ConfigFileHandler {

    private static final ConfigFileHandler INSTANCE = new ConfigFileHandler();

    private ConfigFile configFile;

    private ConfigFileHandler() {
    }

    public static ConfigFileHandler getInstance() {
        return INSTANCE;
    }

    public ConfigFile getConfigFile() {
        return configFile;
    }

    /**
     * Loads the configuration file from the raw resources and computes its checksum.
     */
    public void loadConfiguration() {
        try {
            configFile = readConfigFile();
            // The checksum comes from AiChecksum.shaHashOfResource over the resource itself, not
            // over the parsed object. Any parse or hashing failure is rethrown as
            // UpdatePluginException.
            configFile.checksum = AiChecksum.shaHashOfResource(getResourceId());
        } catch (Exception e) {
            throw new UpdatePluginException("Failed to load settings file", e);
        }
    }

    private ConfigFile readConfigFile() throws IOException {

        // The resource stream is closed by try-with-resources once parsing ends; the reader
        // wrapping it is not closed separately.
        try (InputStream stream = ContextProvider.getContext().getResources().openRawResource(getResourceId())) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
            return FkGson.getInstance().fromJson(reader, ConfigFile.class);
        }
    }

    /**
     * Looks the resource id up by name and type on every call.
     */
    private static int getResourceId() {
        return ContextProvider.getResourceId("config", "raw");
    }
}
