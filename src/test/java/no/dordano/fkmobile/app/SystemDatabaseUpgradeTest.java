/*
 * Checks that a system database whose stored version is pushed back to 10 is patched up to 16 on
 * the next plugin start-up. A first start creates the database, the test rewrites its version
 * directly, and a second start must report systemDBVersion 16. The PATCH table must then hold
 * exactly patches 11 to 16.
 */
package no.dordano.fkmobile.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import no.dordano.fkmobile.plugin.android.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SystemDatabaseUpgradeTest {

    @Test
    public void olderSystemDatabaseIsPatchedToVersion16AndThePluginStarts() throws Exception {
        CordovaHost host = new CordovaHost(null);
        assertNotNull(host.await(host.exec("FKMobilePlugin", "onApplicationStartup", "[]"), "INITIALIZE", 10000));
        // The host is closed first so that the version is rewritten outside a running plugin, and
        // the next host starts from the rewritten file.
        host.close();
        String path = Utils.getModuleDBFilePath("FK_SYSTEM_DB.db");
        SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("UPDATE APP_INFO SET SYSTEM_DB_VERSION = ?", new Object[]{10});
        db.close();

        host = new CordovaHost(null);
        assertNotNull(host.await(host.exec("FKMobilePlugin", "onApplicationStartup", "[]"), "INITIALIZE", 10000));
        assertNotNull(host.await(host.exec("FKMobilePlugin", "getAppInfo", "[]"), "\"systemDBVersion\":16", 10000));
        host.close();

        db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
        // Ordering by the integer cast keeps, say, 9 before 10, which a text sort would put after;
        // group_concat then joins the sorted ids with commas.
        Cursor cursor = db.rawQuery("SELECT group_concat(PATCH_ID, ',') FROM (SELECT PATCH_ID FROM PATCH ORDER BY CAST(PATCH_ID AS INTEGER))", null);
        cursor.moveToFirst();
        assertEquals("11,12,13,14,15,16", cursor.getString(0));
        cursor.close();
        cursor = db.rawQuery("SELECT SYSTEM_DB_VERSION FROM APP_INFO", null);
        cursor.moveToFirst();
        assertEquals(16, cursor.getInt(0));
        cursor.close();
        db.close();
    }
}
