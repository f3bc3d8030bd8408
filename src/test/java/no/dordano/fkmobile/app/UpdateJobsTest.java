/*
 * Drives the plugin's update, module, log, report and diagnostic calls through the CordovaHost
 * bridge against the stub server that StubHostTest starts. Results are checked through SQL queries
 * on module databases, through the documents, download acknowledgements and zips the stub records,
 * and through messages and scripts the host collects. Versions are staged by capping a module's
 * maximum version on the stub, so one manual update fetches a full download and the next applies
 * an incremental file. Some tests swap the served data for a temporary copy that adds SQL or a
 * further incremental file.
 */
package no.dordano.fkmobile.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import no.dordano.fkmobile.plugin.android.FKPluginHandler;
import no.dordano.fkmobile.plugin.android.entity.system.ModuleUpdateType;
import no.dordano.fkmobile.plugin.android.util.Utils;
import no.dordano.fkmobile.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The update and module jobs through the bridge, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class UpdateJobsTest extends StubHostTest {

    /**
     * Builds one executeDatabaseQuery argument: an array holding an array with one object, such as
     * [[{"moduleId":"varsel","query":"SELECT 1"}]]. The SQL is pasted into the JSON as it stands,
     * so it must not contain double quotes or backslashes.
     */
    private String query(String module, String sql, String expected) throws Exception {
        return host.call("executeDatabaseQuery", "[[{\"moduleId\":\"" + module + "\",\"query\":\"" + sql + "\"}]]", expected);
    }

    /** varsel in full at 1.0.0, then to 1.0.1 by its incremental file. */
    private void updateVarselInFullThenIncrementally() throws Exception {
        // With the cap at 1.0.0 the first update can only take the full 1.0.0 download; lifting
        // the cap with null lets the second reach 1.0.1 through the 1.0.0-1.0.1 file.
        stub.setMaxModuleVersion("varsel", "1.0.0");
        host.call("manualUpdate", "[\"varsel\"]", "SUCCESS");
        stub.setMaxModuleVersion("varsel", null);
        host.call("manualUpdate", "[\"varsel\"]", "SUCCESS");
    }

    @Test
    public void manualUpdateDownloadsInFullThenIncrementally() throws Exception {
        updateVarselInFullThenIncrementally();
        // With a wait of 0 these messages must already have come in during the two updates above.
        assertNotNull(host.await(m -> m.contains("\"type\":\"START\""), 0));
        assertNotNull(host.await(m -> m.contains("\"type\":\"PROGRESS\""), 0));
        query("varsel", "SELECT DB_VERSION FROM METADATA", "[[{\"DB_VERSION\":\"1.0.1\"}]]");
        query("varsel", "SELECT HEAD FROM VARSEL WHERE FKID = 'VARSEL-1'", "Restnotering");
        // Once both updates have answered, the update lock must be released again.
        assertFalse(FKPluginHandler.getInstance().isUpdateLocked());
        // the report server got the device, the application with its modules and the logs
        assertEquals(1, stub.getReportDocuments("devices").size());
        assertTrue(stub.getReportDocuments("applications").toString().contains("1.0.1"));
        assertFalse(stub.getReportDocuments("logs").isEmpty());
        // Two acknowledged downloads, matching the two varsel updates above: the full 1.0.0 and
        // the incremental file to 1.0.1.
        assertEquals(2, stub.getAcknowledgedDownloadIds().size());
        // A module the server does not know gives ERROR both for an update and for a query against
        // its database.
        host.call("manualUpdate", "[\"nosuchmodule\"]", "ERROR");
        query("nosuchmodule", "SELECT 1", "ERROR");
        // once every active module is in, the next start of the app answers 1
        host.call("manualUpdate", "[\"legemidler\"]", "SUCCESS");
        host.close();
        host = new CordovaHost(null);
        host.call("onApplicationStartup", "[]", "{\"type\":\"INITIALIZE\",\"code\":1}");
    }

    /** Serves varsel from a copy of its files: 1.0.0 with the extra SQL, and a 1.0.1-1.0.2 file with the extra tables. */
    private void serveVarselUpTo102(String sql, String tables) throws Exception {
        // Lays out fk-data/varsel/PRODUCTION in a temporary folder, like stubs/data, so that two
        // getParent calls below give the data root. Only varsel is copied, so the new stub serves
        // no other module.
        Path versions = Files.createDirectories(Files.createTempDirectory("fk-data").resolve("varsel/PRODUCTION"));
        Files.copy(Path.of("stubs/data/varsel/PRODUCTION/1.0.0-1.0.1.json"), versions.resolve("1.0.0-1.0.1.json"));
        // The extra SQL is appended to the full 1.0.0 script, so it runs during the full download.
        Files.writeString(versions.resolve("1.0.0.sql"), Files.readString(Path.of("stubs/data/varsel/PRODUCTION/1.0.0.sql")) + sql);
        // The given tables go before the METADATA entry and must therefore end with a comma, as
        // the PICTURE entry below does. METADATA swaps the 1.0.1 row for 1.0.2 with content
        // revision 3.
        Files.writeString(versions.resolve("1.0.1-1.0.2.json"), "{\"tables\":[" + tables + "{\"name\":\"METADATA\",\"systemTable\":true,"
                + "\"columns\":[\"DB_VERSION\",\"CONTENT_REVISION\",\"DB_DATE\",\"CONTENT_REVISION_DATE\",\"DB_DISPLAY_DATE\",\"DB_STAGE\"],"
                + "\"primaryKeyColumns\":[\"DB_VERSION\"],\"operations\":[{\"type\":\"DELETE\",\"pkColumnValues\":[\"1.0.1\"]},"
                + "{\"type\":\"INSERT\",\"data\":[\"1.0.2\",3,\"2024-03-01 10:00:00.000\",\"2024-03-01 10:00:00.000\",\"2024-03-01 00:00:00.000\",\"PRODUCTION\"]}]}]}");
        // The old stub is stopped first because the new one takes the same port, 8089.
        stub.stop();
        stub = new StubServer(versions.getParent().getParent().toFile(), 8089);
        stub.start();
    }

    @Test
    public void progressThroughTwoIncrementalFilesStopsAt100() throws Exception {
        // Without extra SQL or tables, the second update has to go from 1.0.0 through 1.0.1 to
        // 1.0.2 across two incremental files.
        serveVarselUpTo102("", "");
        updateVarselInFullThenIncrementally();
        query("varsel", "SELECT DB_VERSION FROM METADATA", "[[{\"DB_VERSION\":\"1.0.2\"}]]");
        // Scans every message collected so far for entries with type 2 and a size; at least one
        // must exist, and each size must be at most 100 across both files.
        Matcher sizes = Pattern.compile("\"type\":2,\"size\":(\\d+)").matcher(host.messages.toString());
        assertTrue(sizes.find());
        do {
            assertTrue(sizes.group(), Integer.parseInt(sizes.group(1)) <= 100);
        } while (sizes.find());
    }

    @Test
    public void rowChecksumsCoverLongIntegersAndBlobs() throws Exception {
        // PICTURE adds a row whose CHANGED value, 1700000000000, is larger than 2147483647 and so
        // does not fit in 32 bits, plus a blob column. The incremental file then renames P1 from
        // logo to Logo.
        serveVarselUpTo102("CREATE TABLE PICTURE (ID TEXT PRIMARY KEY, NAME TEXT, CHANGED INTEGER, DATA BLOB);"
                + "INSERT INTO PICTURE VALUES ('P1', 'logo', 1700000000000, x'666b');", "{\"name\":\"PICTURE\","
                + "\"columns\":[\"ID\",\"NAME\",\"CHANGED\",\"DATA\"],\"primaryKeyColumns\":[\"ID\"],\"operations\":"
                + "[{\"type\":\"UPDATE\",\"columns\":[\"NAME\"],\"pkColumnValues\":[\"P1\"],\"data\":[\"Logo\"]}]},");
        updateVarselInFullThenIncrementally();
        query("varsel", "SELECT NAME FROM PICTURE", "[[{\"NAME\":\"Logo\"}]]");
    }

    @Test
    public void queriesKeepWholeAndRealNumbers() throws Exception {
        host.call("manualUpdate", "[\"varsel\"]", "SUCCESS");
        // The expected JSON keeps 0.1 and 123456.78 as real numbers and 1700000000000 as a whole
        // number, all unquoted.
        query("varsel", "SELECT 0.1 AS X, 123456.78 AS P, 1700000000000 AS T", "[[{\"X\":0.1,\"P\":123456.78,\"T\":1700000000000}]]");
    }

    @Test
    public void reportsReachTheServerWithSslAndACredential() throws Exception {
        // Arguments come in threes of setting name, old value and new value, as in the serverUrl
        // change below.
        host.saveSettingsChanged("reportServerUsessl", "false", "true", "reportServerCredential", "", "fkuser:hemmelig");
        host.call("manualUpdate", "[\"legemidler\"]", "SUCCESS");
        // The statistics are polled for up to 10 seconds rather than expected as soon as the
        // update answers.
        assertTrue(host.until(() -> !stub.getReportDocuments("updatestatistics").isEmpty(), 10000));
        assertFalse(stub.getReportDocuments("logs").isEmpty());
    }

    @Test
    public void logsReturnTheRowsTheUpdatesWrote() throws Exception {
        updateVarselInFullThenIncrementally();
        host.call("getUpdateLogs", "[]", "1.0.1");
        host.call("getUpdatesInTimeInterval", "[\"2000.01.01 00:00:00\", \"2100.01.01 00:00:00\"]", "1.0.1");
        // A start date that is not in the dotted format gives code 1035, the same code forceUpdate
        // gives for an empty module id below.
        host.call("getUpdatesInTimeInterval", "[\"yesterday\", \"2100.01.01 00:00:00\"]", "1035");
        host.call("getSystemMainLogs", "[]", "varsel_1.0.0-1.0.1.json");
        host.call("getDetailedLogs", "[\"varsel\", \"1.0.1\", \"VARSEL\", 1, -1]", "VARSEL-3");
        // The statistics for varsel 1.0.1 must show two inserts.
        host.call("getIncrementalUpdateStatistics", "[\"varsel\", \"1.0.1\"]", "\"insertCount\":2");
        host.call("getDownloadLogs", "[1, -1]", "DOWNLOAD_TASK_CALLED_MANUAL");
    }

    @Test
    public void forcedUpdateDownloadsTheNamedVersionInFull() throws Exception {
        updateVarselInFullThenIncrementally();
        // Forcing 1.0.0 after reaching 1.0.1 brings the database's version back down to 1.0.0.
        host.call("forceUpdate", "[\"varsel\", \"1.0.0\"]", "SUCCESS");
        query("varsel", "SELECT DB_VERSION FROM METADATA", "[[{\"DB_VERSION\":\"1.0.0\"}]]");
        host.call("forceUpdate", "[\"\", \"1.0.0\"]", "1035");
    }

    @Test
    public void modulesAreDeactivatedActivatedAndTyped() throws Exception {
        host.call("manualUpdate", "[]", "SUCCESS");
        // Activating a module that is already active answers 1039. After deactivation its path
        // lookup with check gives null, and reactivation makes its rows readable again.
        host.call("activateModule", "[\"legemidler\"]", "1039");
        host.call("deactivateModule", "[\"legemidler\"]", "OK");
        assertNull(Utils.getModuleDBFilePathWithCheck("legemidler"));
        host.call("activateModule", "[\"legemidler\"]", "SUCCESS");
        query("legemidler", "SELECT NAVN FROM PAKNING WHERE VARENUMMER = '123456'", "Ibux");
        // Update type 2 is stored as ModuleUpdateType.AUTOMATIC, as the assertion below checks.
        host.call("setModuleUpdateType", "[\"legemidler\", 2]", "OK");
        assertEquals(ModuleUpdateType.AUTOMATIC, FKPluginHandler.getInstance().getSystemDb().getModule("legemidler").updateType);
    }

    @Test
    public void moduleListsShowTheUpdateStatus() throws Exception {
        // With varsel at 1.0.0 and legemidler at 2.3.0 installed, the online lists show the
        // server's 2.4.0, while the offline lists show only the installed 2.3.0.
        installModulesAtOlderVersions();
        host.call("listAllModules", "[]", "2.4.0");
        host.call("getUpdateStates", "[]", "2.4.0");
        host.call("listAllModulesOffline", "[]", "2.3.0");
        host.call("getUpdateStatesOffline", "[]", "\"updateStatus\":-1");
    }

    @Test
    public void automaticUpdateDownloadsAutomaticModulesAndNotifiesOfTheOthers() throws Exception {
        installModulesAtOlderVersions();
        // The answer arrives on the start-up callback. It must carry a notification naming
        // legemidler, while varsel is downloaded to 1.0.1.
        host.exec("FKMobilePlugin", "automaticUpdate", "[]");
        assertNotNull(host.await(startup, "NOTIFICATION", 30000));
        assertNotNull(host.await(startup, "legemidler", 0));
        query("varsel", "SELECT DB_VERSION FROM METADATA", "[[{\"DB_VERSION\":\"1.0.1\"}]]");
    }

    @Test
    public void runningUpdateReportsProgressAndIsCancelled() throws Exception {
        // With no update running, cancelUpdate answers 1005.
        host.call("cancelUpdate", "[]", "1005");
        // A 300 ms pause between chunks keeps the download running long enough for
        // isUpdateInProgress and cancelUpdate to act on it.
        stub.setChunkPauseMillis(300);
        String update = host.exec("FKMobilePlugin", "manualUpdate", "[\"varsel\"]");
        assertNotNull(host.await(update, "PROGRESS", 10000));
        host.call("isUpdateInProgress", "[]", "true");
        host.call("cancelUpdate", "[]", "OK");
        // The cancelled update ends with 1020 on its own callback, after which no update is in
        // progress.
        assertNotNull(host.await(update, "1020", 10000));
        host.call("isUpdateInProgress", "[]", "false");
    }

    @Test
    public void varselNamingAUserDrugRaisesAPageEvent() throws Exception {
        host.exec("FKMobilePlugin", "onAppReady", "[]");
        host.call("addUserDrug", "[[\"123456\"]]", "OK");
        updateVarselInFullThenIncrementally();
        // settle gives the page script time to arrive after the update, once drug 123456 is on the
        // user's list.
        host.settle(500);
        assertTrue(host.scripts.toString(), host.scripts.contains("cordova.plugins.fkmobile.fireEvent(\"varsel-db\")"));
    }

    @Test
    public void diagnosticUploadReachesTheServer() throws Exception {
        host.call("uploadDiagnostic", "[]", "OK");
        assertEquals(1, stub.getDiagnosticZips().size());
        // After the server URL moves from /fk to the root, the upload must still reach the stub,
        // which brings the count to 2.
        host.saveSettingsChanged("serverUrl", "http://localhost:8089/fk", "http://localhost:8089");
        host.call("uploadDiagnostic", "[]", "OK");
        assertEquals(2, stub.getDiagnosticZips().size());
    }
}
