/*
 * Maps one row of the DETAILED_LOG table to and from Android's ContentValues and Cursor, and
 * creates that table and its index. A row holds a main-log id, a module id, a table name, key
 * names, key values, an object type and an integer operation. encode and entityFromCursor use the
 * same COLUMN_ constants, so a value written under a name is read back from that name. createTable
 * must run before createIndex, because the index refers to the table.
 */
package no.dordano.fkmobile.plugin.android.entity.system;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import no.dordano.fkmobile.plugin.android.entity.BaseEntity;

import org.sqlite.database.sqlite.SQLiteDatabase;

public class ModuleDetailedLog extends BaseEntity
{
    /**
     * SQLite generates this value on insert, because ID is the autoincrement column below;
     * isKeyAutoIncrement reports the same.
     */
    public int id;
    public int systemMainLogId;
    public String moduleId;
    public String tableName;
    public String pkNames;
    public String pkValues;
    public String objectType;
    public int operation;
    public static final String TABLE = "DETAILED_LOG";

    public static final String COLUMN_ID = "ID";
    public static final String COLUMN_SYSTEM_MAIN_LOG_ID = "SYSTEM_MAIN_LOG_ID";
    public static final String COLUMN_MODULE_ID = "MODULE_ID";
    public static final String COLUMN_TABLE_NAME = "TABLE_NAME";
    public static final String COLUMN_PK_NAMES = "PK_NAMES";
    public static final String COLUMN_PK_VALUES = "PK_VALUES";
    public static final String COLUMN_OBJECT_TYPE = "OBJECT_TYPE";
    public static final String COLUMN_OPERATION = "OPERATION";

    @Override
    public void encode(ContentValues values)
    {
        // Puts one entry for each of the eight columns, id included. A null string is put as an
        // explicit null, which the NOT NULL columns created below reject on insert.
        values.put(COLUMN_ID, id);
        values.put(COLUMN_SYSTEM_MAIN_LOG_ID, systemMainLogId);
        values.put(COLUMN_MODULE_ID, moduleId);
        values.put(COLUMN_TABLE_NAME, tableName);
        values.put(COLUMN_PK_NAMES, pkNames);
        values.put(COLUMN_PK_VALUES, pkValues);
        values.put(COLUMN_OBJECT_TYPE, objectType);
        values.put(COLUMN_OPERATION, operation);
    }

    @Override
    public List<ModuleDetailedLog> entityFromCursor(Cursor cursor)
    {
        List<ModuleDetailedLog> entities = new ArrayList<ModuleDetailedLog>();

        // All column indexes are resolved before the loop. A query missing any of these eight
        // columns therefore throws IllegalArgumentException before any row is read, and each row
        // is then read by index rather than by name.
        int columnId = cursor.getColumnIndexOrThrow(COLUMN_ID);
        int columnSystemMainLogId = cursor.getColumnIndexOrThrow(COLUMN_SYSTEM_MAIN_LOG_ID);
        int columnModuleId = cursor.getColumnIndexOrThrow(COLUMN_MODULE_ID);
        int columnTableName = cursor.getColumnIndexOrThrow(COLUMN_TABLE_NAME);
        int columnPkNames = cursor.getColumnIndexOrThrow(COLUMN_PK_NAMES);
        int columnPkValues = cursor.getColumnIndexOrThrow(COLUMN_PK_VALUES);
        int columnObjectType = cursor.getColumnIndexOrThrow(COLUMN_OBJECT_TYPE);
        int columnOperation = cursor.getColumnIndexOrThrow(COLUMN_OPERATION);

        // Reads from the cursor's current position onward. A fresh cursor sitting before its first
        // row yields every row, and an empty cursor yields an empty list; the cursor is left open
        // at its end for the caller.
        while (cursor.moveToNext())
        {
            ModuleDetailedLog detailedLog = new ModuleDetailedLog();
            detailedLog.id = cursor.getInt(columnId);
            detailedLog.systemMainLogId = cursor.getInt(columnSystemMainLogId);
            detailedLog.moduleId = cursor.getString(columnModuleId);
            detailedLog.tableName  = cursor.getString(columnTableName);
            detailedLog.pkNames = cursor.getString(columnPkNames);
            detailedLog.pkValues = cursor.getString(columnPkValues);
            detailedLog.objectType = cursor.getString(columnObjectType);
            detailedLog.operation = cursor.getInt(columnOperation);

            entities.add(detailedLog);
        }

        return entities;
    }

    @Override
    public boolean isKeyAutoIncrement()
    {
        // True because createTable declares ID as integer primary key autoincrement.
        return true;
    }

    @Override
    public String getTableName()
    {
        return TABLE;
    }

    @Override
    public String getPrimaryKeyColumn()
    {
        return COLUMN_ID;
    }

    /**
     * create table script
     *
     * @param db database reference
     */
    public static void createTable(SQLiteDatabase db)
    {
        // Every column is NOT NULL. Running this on a database that already has the table fails,
        // since the statement has no IF NOT EXISTS.
        String sqlString = "CREATE TABLE " + TABLE + " ( ";
        sqlString += COLUMN_ID + " integer primary key autoincrement not null, ";
        sqlString += COLUMN_SYSTEM_MAIN_LOG_ID + " integer not null, ";
        sqlString += COLUMN_MODULE_ID + " text not null, ";
        sqlString += COLUMN_TABLE_NAME + " text not null, ";
        sqlString += COLUMN_PK_NAMES + " text not null, ";
        sqlString += COLUMN_PK_VALUES + " text not null, ";
        sqlString += COLUMN_OBJECT_TYPE + " text not null, ";
        sqlString += COLUMN_OPERATION + " integer not null)";

        db.execSQL(sqlString);
    }

    /**
     * Creates index for table.
     * @param db database reference
     */
    public static void createIndex(SQLiteDatabase db)
    {
        StringBuilder sqlString = new StringBuilder();

        // Builds CREATE INDEX DETAILED_LOG_moduleId_tableName_systemMainLogId_idx ON DETAILED_LOG
        // (MODULE_ID,TABLE_NAME,SYSTEM_MAIN_LOG_ID). As a composite index it serves lookups that
        // filter on MODULE_ID, on MODULE_ID and TABLE_NAME, or on all three, but not lookups on
        // TABLE_NAME alone.
        sqlString.append("CREATE INDEX ")
                .append(TABLE)
                .append("_moduleId_tableName_systemMainLogId")
                .append("_idx ON ")
                .append(TABLE).append(" (")
                .append(COLUMN_MODULE_ID).append(",")
                .append(COLUMN_TABLE_NAME).append(",")
                .append(COLUMN_SYSTEM_MAIN_LOG_ID)
                .append(")");

        db.execSQL(sqlString.toString());
    }
}
