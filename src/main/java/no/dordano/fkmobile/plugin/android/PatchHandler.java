/*
 * Upgrades the system database schema by replaying SQL patch files stored in the app assets. The
 * stored version is read from APPINFO.SYSTEMDBVERSION, or from APP_INFO.SYSTEM_DB_VERSION when
 * that is missing, and raised to at least 10. Each patch from the next version up to
 * SystemDatabase.VERSION then runs inside one transaction, and each applied patch is recorded as a
 * Patch row with start and end timestamps. SET lines are not executed; they decide the
 * config-update flag that callers read afterwards through isConfigFileUpdateRequired.
 */
package no.dordano.fkmobile.plugin.android;

import android.database.Cursor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import no.dordano.fkmobile.plugin.android.db.SystemDatabase;
import no.dordano.fkmobile.plugin.android.entity.system.Patch;
import no.dordano.fkmobile.plugin.android.util.Log;
import no.dordano.fkmobile.plugin.android.util.Utils;

public class PatchHandler {

    private static final String TAG = "PatchHandler";

    private SystemDatabase systemDb;
    /**
     * Stays false when no patch with a SET line ran in this instance.
     */
    private boolean configFileUpdateRequired;

    public PatchHandler(SystemDatabase systemDb) {
        this.systemDb = systemDb;
    }

    public boolean isConfigFileUpdateRequired() {
        return configFileUpdateRequired;
    }

    public void patchSystemDatabaseIfRequired() {
        Integer systemDbVersion = loadSystemDbVersion("APPINFO", "SYSTEMDBVERSION");
        if (systemDbVersion == null) {
            // fallback to old table info
            systemDbVersion = loadSystemDbVersion("APP_INFO", "SYSTEM_DB_VERSION");
        }
        // Example: a stored 7, or no version at all, is treated as 10, so patching starts with
        // version_11.sql.
        if (systemDbVersion == null || systemDbVersion < 10) {
            systemDbVersion = 10;
        }
        if (systemDbVersion >= SystemDatabase.VERSION) {
            return;
        }

        Log.info(TAG, "Patch system database: {} --> {}", systemDbVersion, SystemDatabase.VERSION);

        // Patches and the version update share one transaction; on any exception it is ended
        // without being marked successful, and an IOException is rethrown as
        // UpdatePluginException.
        systemDb.beginTransaction();
        try {
            for (int patchVersion = systemDbVersion + 1; patchVersion <= SystemDatabase.VERSION; patchVersion++) {
                applyPatch(patchVersion);
            }
            // The new version is written only after every patch has run.
            systemDb.updateSystemDbVersion(SystemDatabase.VERSION);

            systemDb.setTransactionSuccessful();

        } catch (IOException e) {
            throw new UpdatePluginException("Failed to apply patch file", e);
        } finally {
            systemDb.endTransaction();
        }
    }

    private void applyPatch(int patchVersion) throws IOException {
        Log.info(TAG, "Apply patch file version {}", patchVersion);

        // create patch entity
        Patch patch = new Patch();
        patch.patchId = String.valueOf(patchVersion);
        patch.startDate = Utils.getDateString(Calendar.getInstance().getTime());

        List<String> patchStatements = loadPatchFile(patchVersion);
        for (String statement : patchStatements) {
            Log.debug(TAG,"STATEMENT: {}", statement);
            if (statement.startsWith("SET ")) {
                // Each SET line overwrites the flag, so the last SET across all patches decides
                // it; any text other than force_config_file_update = true sets it false.
                configFileUpdateRequired  = statement.contains("force_config_file_update = true");
            } else {
                systemDb.executeQuery(statement);
            }
        }

        patch.endDate = Utils.getDateString(Calendar.getInstance().getTime());
        systemDb.insert(patch);
    }

    /**
     * Lines are trimmed, blank and "--" lines skipped, and lines joined with spaces until one ends
     * with ';', which is dropped. Example: "CREATE TABLE T (" then "ID INT);" yields "CREATE TABLE
     * T ( ID INT)".
     */
    private List<String> loadPatchFile(int patchVersion) throws IOException {
        List<String> statements = new ArrayList<>();

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                ContextProvider.getContext().getAssets().open("patches/version_" + patchVersion + ".sql"),
                StandardCharsets.UTF_8))) {
            StringBuilder builder = null;
            String line;

            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("--")) {
                    continue;
                }

                if (builder == null) {
                    builder = new StringBuilder();
                }

                // build the statement from lines
                builder.append(' ');
                builder.append(line);

                // statement is terminated with ';'
                if (line.endsWith(";")) {
                    // Only a ';' at the end of a trimmed line ends a statement; a ';' in the
                    // middle of a line stays in the text.
                    builder.deleteCharAt(builder.length() - 1);
                    statements.add(builder.toString().trim());
                    builder = null;
                }
            }

            // Text left after the last ';' means the file ended mid-statement, and the IOException
            // fails the whole patch run.
            if (builder != null) {
                throw new IOException(String.format(
                        "Unterminated statement in patch file version %d: %s", patchVersion, builder.toString()));
            }
        }

        return statements;
    }

    /**
     * Returns null when the table or column is missing or the table has no rows; otherwise the
     * first row's value is used.
     */
    private Integer loadSystemDbVersion(String tableName, String columnName) {
        if (!systemDb.tableExists(tableName) || !columnExists(tableName, columnName)) {
            return null;
        }

        Cursor cursor = null;
        try {
            cursor = systemDb.executeSelect("SELECT " + columnName + " FROM " + tableName);
            if (cursor.moveToNext()) {
                int columnIndex = cursor.getColumnIndexOrThrow(columnName);
                return cursor.getInt(columnIndex);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return null;
    }

    private boolean columnExists(String tableName, String columnName) {
        Cursor cursor = null;
        try {
            cursor = systemDb.executeSelect("PRAGMA table_info(" + tableName + ")");
            int nameIndex = cursor.getColumnIndexOrThrow("name");

            while (cursor.moveToNext()) {
                String name = cursor.getString(nameIndex);
                if (name.equals(columnName)) {
                    return true;
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }
}
