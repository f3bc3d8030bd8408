/*
 * Checks incremental updates from parsing to SQL. A JSON incremental file is parsed into tables
 * and operations, QueryCreator turns each operation into a work query with parameters, and these
 * run against a fresh module database. Rows are then compared with the expected text, and in the
 * second test the generated UPDATE is compared as SQL.
 */
package no.dordano.fkmobile.plugin.android.incremental;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import no.dordano.fkmobile.plugin.android.ContextProvider;
import no.dordano.fkmobile.plugin.android.db.ModuleDatabase;
import no.dordano.fkmobile.plugin.android.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QueryCreatorTest {

    private static final String FILE = "{\"id\":\"m\",\"version\":\"1.1.0\",\"contentRevision\":2,\"baseVersion\":\"1.0.0\","
            + "\"tables\":[{\"name\":\"DRUG\",\"columns\":[\"FKID\",\"TEXT\"],\"primaryKeyColumns\":[\"FKID\"],\"operations\":["
            + "{\"type\":\"INSERT\",\"data\":[\"2\",\"Ibuprofen\"]},"
            + "{\"type\":\"UPDATE\",\"columns\":[\"TEXT\"],\"pkColumnValues\":[\"1\"],"
            + "\"data\":[{\"entries\":[{\"startIndex\":2,\"endIndex\":4,\"modification\":\"X\"},{\"startIndex\":6,\"endIndex\":6,\"modification\":\"'s\"}]}]},"
            + "{\"type\":\"DELETE\",\"pkColumnValues\":[\"3\"]}]}]}";

    /** An incremental file parsed by IncrementalFileParser and applied by QueryCreator's queries. */
    @Test
    public void appliesParsedIncrementalFileToModuleDatabase() {
        ContextProvider.setContext(RuntimeEnvironment.getApplication());
        ModuleDatabase db = new ModuleDatabase(RuntimeEnvironment.getApplication(), "m", Utils.getModuleDBFilePath("m"), true);
        db.executeQuery("CREATE TABLE DRUG (FKID TEXT PRIMARY KEY, TEXT TEXT)", new Object[0]);
        // Row 1 is the target of the diff and row 3 of the DELETE; row 2 is added by the INSERT.
        db.executeQuery("INSERT INTO DRUG VALUES ('1', 'abcdef'), ('3', 'gone')", new Object[0]);

        IncrementalUpdateFile file = IncrementalFileParser.parse(new ByteArrayInputStream(FILE.getBytes(StandardCharsets.UTF_8)));
        TableUpdate table = file.tables.get(0);
        for (SqlOperation operation : table.operations) {
            // Only the work query and its parameters are run, one operation at a time and in file
            // order.
            QueryInfos queries = QueryCreator.createQueries("m", table, operation, 1);
            db.executeQuery(queries.workQuery, queries.workParams);
        }

        Cursor cursor = db.executeSelect("SELECT FKID || '=' || TEXT FROM DRUG ORDER BY FKID", null);
        StringBuilder rows = new StringBuilder();
        while (cursor.moveToNext()) {
            rows.append(cursor.getString(0)).append(';');
        }
        cursor.close();
        db.close();
        // For row 1, the entry 2 to 4 keeps "ab", replaces "cd" with "X" and keeps "ef". The entry
        // 6 to 6 removes nothing and adds "'s" at the end, giving abXef's. The apostrophe shows
        // that a quote in a modification survives.
        assertEquals("1=abXef's;2=Ibuprofen;", rows.toString());
    }

    /** A content diff on TITLE is applied like one on any other column. */
    @Test
    public void updateWithADiffOnTitleGivesItsQuery() {
        String json = "{\"tables\":[{\"name\":\"LEGEMIDDEL\",\"columns\":[\"FKID\",\"TITLE\"],\"primaryKeyColumns\":[\"FKID\"],"
                + "\"operations\":[{\"type\":\"UPDATE\",\"columns\":[\"TITLE\"],\"pkColumnValues\":[\"1\"],"
                + "\"data\":[{\"entries\":[{\"startIndex\":7,\"endIndex\":12,\"modification\":\"20 mg\"}]}]}]}]}";
        TableUpdate table = IncrementalFileParser.parse(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8))).tables.get(0);
        QueryInfos queries = QueryCreator.createQueries("legemidler", table, table.operations.get(0), 1);
        // Start 7 and end 12 become substr(TITLE,1,7), which keeps the first seven characters,
        // then '20 mg', then substr(TITLE,13), which resumes after the five replaced characters.
        assertEquals("UPDATE \"LEGEMIDDEL\" SET \"TITLE\" = substr(\"TITLE\",1,7) || '20 mg' || substr(\"TITLE\",13) WHERE \"FKID\" = ?",
                queries.workQuery);
    }
}
