/*
 * Maps a SETTING row, made of a key, a value and a title, to and from ContentValues and Cursor,
 * and creates the table. The table is keyed by the text KEY column that getPrimaryKeyColumn
 * reports. Values are plain strings, and nothing here interprets them.
 */
package no.dordano.fkmobile.plugin.android.entity.system;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import no.dordano.fkmobile.plugin.android.entity.BaseEntity;

import org.sqlite.database.sqlite.SQLiteDatabase;

public class Setting extends BaseEntity
{
    public String key;
    public String value;
    public String title;
    public static final String TABLE = "SETTING";

    public static final String COLUMN_KEY = "KEY";
    public static final String COLUMN_VALUE = "VALUE";
    public static final String COLUMN_TITLE = "TITLE";

    /**
     * entityFromCursor uses this constructor and sets the fields directly after construction.
     */
    public Setting(){}

    public Setting(String key, String value, String title)
    {
        this.key = key;
        this.value = value;
        this.title = title;
    }

    @Override
    public void encode(ContentValues values)
    {
        values.put(COLUMN_KEY, key);
        values.put(COLUMN_VALUE, value);
        values.put(COLUMN_TITLE, title);
    }

    @Override
    public List<Setting> entityFromCursor(Cursor cursor)
    {
        List<Setting> entities = new ArrayList<Setting>();

        // All three columns must be in the query, or IllegalArgumentException is thrown before any
        // row is read.
        int columnSettingKey = cursor.getColumnIndexOrThrow(COLUMN_KEY);
        int columnSettingValue = cursor.getColumnIndexOrThrow(COLUMN_VALUE);
        int columnSettingTitle = cursor.getColumnIndexOrThrow(COLUMN_TITLE);

        // Consumes rows from the current position to the end without closing the cursor; no rows
        // gives an empty list.
        while (cursor.moveToNext())
        {
            Setting setting = new Setting();
            setting.key = cursor.getString(columnSettingKey);
            setting.value = cursor.getString(columnSettingValue);
            setting.title = cursor.getString(columnSettingTitle);

            entities.add(setting);
        }

        return entities;
    }

    @Override
    public String getTableName()
    {
        return TABLE;
    }

    @Override
    public boolean isKeyAutoIncrement()
    {
        // The key is chosen by the caller, not generated.
        return false;
    }

    @Override
    public String getPrimaryKeyColumn()
    {
        return COLUMN_KEY;
    }

    /**
     * create table script
     *
     * @param db database reference
     */
    public static void createTable(SQLiteDatabase db)
    {
        // VALUE may be null but TITLE may not, so a Setting built with a null title fails on
        // insert; KEY must be unique because it is the primary key.
        String sqlString = "CREATE TABLE " + TABLE + " (";
        sqlString += COLUMN_KEY + " text primary key not null, ";
        sqlString += COLUMN_VALUE + " text, ";
        sqlString += COLUMN_TITLE + " text not null)";

        db.execSQL(sqlString);
    }
}
