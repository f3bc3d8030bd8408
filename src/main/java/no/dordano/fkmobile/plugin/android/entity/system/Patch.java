/*
 * Maps a PATCH row to and from ContentValues and Cursor, and creates the table. A row is keyed by
 * a text PATCH_ID, with a required start date and an optional end date. Dates are kept as the
 * strings stored; nothing here parses or compares them.
 */
package no.dordano.fkmobile.plugin.android.entity.system;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import no.dordano.fkmobile.plugin.android.entity.BaseEntity;

import org.sqlite.database.sqlite.SQLiteDatabase;

public class Patch extends BaseEntity
{
    public String patchId;
    public String startDate;
    public String endDate;
    public static final String TABLE = "PATCH";

    public static final String COLUMN_ID = "PATCH_ID";
    public static final String COLUMN_START_DATE = "START_DATE";
    public static final String COLUMN_END_DATE = "END_DATE";

    /**
     * entityFromCursor uses this constructor and then sets the fields directly.
     */
    public Patch(){}

    public Patch(String patchId, String startDate, String endDate)
    {
        this.patchId = patchId;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    @Override
    public void encode(ContentValues values)
    {
        values.put(COLUMN_ID, patchId);
        values.put(COLUMN_START_DATE, startDate);
        values.put(COLUMN_END_DATE, endDate);
    }

    @Override
    public List<Patch> entityFromCursor(Cursor cursor)
    {
        List<Patch> entities = new ArrayList<Patch>();

        // A query missing any of the three columns throws IllegalArgumentException here, before
        // any row is read.
        int columnId = cursor.getColumnIndexOrThrow(COLUMN_ID);
        int columnStartDate = cursor.getColumnIndexOrThrow(COLUMN_START_DATE);
        int columnEndDate = cursor.getColumnIndexOrThrow(COLUMN_END_DATE);

        // Reads from the cursor's current position onward and leaves the cursor open; an empty
        // result gives an empty list.
        while (cursor.moveToNext())
        {
            Patch patch = new Patch();
            patch.patchId = cursor.getString(columnId);
            patch.startDate = cursor.getString(columnStartDate);
            patch.endDate = cursor.getString(columnEndDate);
            entities.add(patch);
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
        // The caller must supply patchId, since it is not generated.
        return false;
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
        // START_DATE is NOT NULL, so a Patch with a null startDate fails on insert, while a null
        // endDate is allowed.
        String sqlString = "CREATE TABLE " + TABLE + " ( ";
        sqlString += COLUMN_ID + " text primary key not null, ";
        sqlString += COLUMN_START_DATE + " text not null, ";
        sqlString += COLUMN_END_DATE + " text)";

        db.execSQL(sqlString);
    }
}
