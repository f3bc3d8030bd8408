/*
 * Maps one row of the MODULE table, keyed by a text module id, to and from ContentValues and
 * Cursor, and creates that table. The module's state is not stored in one column but in the two
 * flags ACTIVE and MANDATORY, which getState and setState convert to and from ModuleState. The
 * update type is stored as its integer code and turned back into ModuleUpdateType when read.
 * encode and entityFromCursor share the COLUMN_ constants, so every field written is read back
 * under the same name.
 */
package no.dordano.fkmobile.plugin.android.entity.system;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import no.dordano.fkmobile.plugin.android.entity.BaseEntity;

import org.sqlite.database.sqlite.SQLiteDatabase;

public class Modules extends BaseEntity
{
    public String moduleId;     // primary key
    public ModuleUpdateType updateType;
    public boolean isActive;
    public boolean isMandatory;
    public String dbVersion;
    public int contentRevision;
    public String updatedOn;
    public String dbDate;
    public String revisionDate;
    public String displayDate;
    public String stage;
    public boolean isIncrementalAllowed;
    public boolean isFullUpdateNeeded;
    public String lastFullUpdateVersion;
    public boolean isBackgroundUpdateAllowedOnCellular;
    public String minMappingVersion;

    public static final String TABLE = "MODULE";
    public static final String COLUMN_ID = "ID";
    public static final String COLUMN_UPDATE_TYPE = "UPDATE_TYPE";
    public static final String COLUMN_ACTIVE = "ACTIVE";
    public static final String COLUMN_MANDATORY = "MANDATORY";
    public static final String COLUMN_DB_VERSION = "DB_VERSION";
    public static final String COLUMN_CONTENT_REVISION = "CONTENT_REVISION";
    public static final String COLUMN_UPDATED_ON = "UPDATED_ON";
    public static final String COLUMN_DB_DATE = "DB_DATE";
    public static final String COLUMN_REVISION_DATE = "REVISION_DATE";
    public static final String COLUMN_DISPLAY_DATE = "DISPLAY_DATE";
    public static final String COLUMN_STAGE = "STAGE";
    public static final String COLUMN_INCREMENTAL_ALLOWED = "INCREMENTAL_ALLOWED";
    public static final String COLUMN_FULLUPDATE_NEEDED = "FULL_UPDATE_NEEDED";
    public static final String COLUMN_LAST_FULLUPDATE_VERSION = "LAST_FULL_UPDATE_VERSION";
    public static final String COLUMN_BG_UPDATE_ON_CELLULAR = "BG_UPDATE_ON_CELLULAR";
    public static final String COLUMN_MIN_MAPPING_VERSION = "MIN_MAPPING_VERSION";

    /**
     * isMandatory takes priority over isActive, so a row with MANDATORY=1 and ACTIVE=0 still reads
     * as MANDATORY. This method never returns NONE.
     */
    public ModuleState getState()
    {
        if (isMandatory)
            return ModuleState.MANDATORY;
        else return isActive ? ModuleState.ACTIVE : ModuleState.DISABLED;
    }

    /**
     * A null state throws NullPointerException. MANDATORY sets both flags and ACTIVE sets only
     * isActive. NONE clears both flags, so getState then returns DISABLED rather than NONE.
     */
    public void setState(ModuleState state)
    {
        isActive = state.isEnabled();
        isMandatory = (state == ModuleState.MANDATORY);
    }

    @Override
    public void encode(ContentValues values)
    {
        values.put(COLUMN_ID, moduleId);
        // updateType must be set before encoding, or this line throws NullPointerException. It is
        // stored as its code, 0 to 3.
        values.put(COLUMN_UPDATE_TYPE, updateType.getCode());
        // The boolean fields go into integer columns and are read back in entityFromCursor with
        // getInt(...) != 0.
        values.put(COLUMN_ACTIVE, isActive);
        values.put(COLUMN_MANDATORY, isMandatory);
        // Every column is put, nulls included, so the SQL defaults in createTable never fill in
        // for this insert. A null dbVersion or lastFullUpdateVersion is written as an explicit
        // null and rejected by NOT NULL.
        values.put(COLUMN_DB_VERSION, dbVersion);
        values.put(COLUMN_CONTENT_REVISION, contentRevision);
        values.put(COLUMN_UPDATED_ON, updatedOn);
        values.put(COLUMN_DB_DATE, dbDate);
        values.put(COLUMN_REVISION_DATE, revisionDate);
        values.put(COLUMN_DISPLAY_DATE, displayDate);
        values.put(COLUMN_STAGE, stage);
        values.put(COLUMN_INCREMENTAL_ALLOWED, isIncrementalAllowed);
        values.put(COLUMN_FULLUPDATE_NEEDED, isFullUpdateNeeded);
        values.put(COLUMN_LAST_FULLUPDATE_VERSION, lastFullUpdateVersion);
        values.put(COLUMN_BG_UPDATE_ON_CELLULAR, isBackgroundUpdateAllowedOnCellular);
        values.put(COLUMN_MIN_MAPPING_VERSION, minMappingVersion);
    }

    @Override
    public List<Modules> entityFromCursor(Cursor cursor)
    {
        List<Modules> entities = new ArrayList<Modules>();

        // Resolving all sixteen indexes first makes a query that lacks any of these columns throw
        // IllegalArgumentException before a row is read.
        int columnId = cursor.getColumnIndexOrThrow(COLUMN_ID);
        int columnUpdateType = cursor.getColumnIndexOrThrow(COLUMN_UPDATE_TYPE);
        int columnActive = cursor.getColumnIndexOrThrow(COLUMN_ACTIVE);
        int columnMandatory = cursor.getColumnIndexOrThrow(COLUMN_MANDATORY);
        int columnDbVersion = cursor.getColumnIndexOrThrow(COLUMN_DB_VERSION);
        int columnContentRevision = cursor.getColumnIndexOrThrow(COLUMN_CONTENT_REVISION);
        int columnUpdatedOn = cursor.getColumnIndexOrThrow(COLUMN_UPDATED_ON);
        int columnDbDate = cursor.getColumnIndexOrThrow(COLUMN_DB_DATE);
        int columnRevisionDate = cursor.getColumnIndexOrThrow(COLUMN_REVISION_DATE);
        int columnDisplayDate = cursor.getColumnIndexOrThrow(COLUMN_DISPLAY_DATE);
        int columnStage = cursor.getColumnIndexOrThrow(COLUMN_STAGE);
        int columnIncrAllowed = cursor.getColumnIndexOrThrow(COLUMN_INCREMENTAL_ALLOWED);
        int columnFullUpdateNeeded = cursor.getColumnIndexOrThrow(COLUMN_FULLUPDATE_NEEDED);
        int columnLastFullUpdateVersion = cursor.getColumnIndexOrThrow(COLUMN_LAST_FULLUPDATE_VERSION);
        int columnBgUpdateOnCell = cursor.getColumnIndexOrThrow(COLUMN_BG_UPDATE_ON_CELLULAR);
        int columnMinMappingVersion = cursor.getColumnIndexOrThrow(COLUMN_MIN_MAPPING_VERSION);

        // Reads from the cursor's current position to its end and leaves the cursor open; a cursor
        // with no rows gives an empty list.
        while (cursor.moveToNext())

        {
            Modules module = new Modules();

            module.moduleId = cursor.getString(columnId);
            // A stored code outside 1 to 3, such as 7, reads back as ModuleUpdateType.NONE instead
            // of failing.
            module.updateType = ModuleUpdateType.toEnum(cursor.getInt(columnUpdateType));
            // Any nonzero integer counts as true, so a stored 2 also reads as active.
            module.isActive = (cursor.getInt(columnActive) != 0);
            module.isMandatory = (cursor.getInt(columnMandatory) != 0);
            module.dbVersion = cursor.getString(columnDbVersion);
            module.contentRevision = cursor.getInt(columnContentRevision);
            module.updatedOn = cursor.getString(columnUpdatedOn);
            module.dbDate = cursor.getString(columnDbDate);
            module.revisionDate = cursor.getString(columnRevisionDate);
            module.displayDate = cursor.getString(columnDisplayDate);
            module.stage = cursor.getString(columnStage);
            module.isIncrementalAllowed = (cursor.getInt(columnIncrAllowed) != 0);
            module.isFullUpdateNeeded = (cursor.getInt(columnFullUpdateNeeded) != 0);
            module.lastFullUpdateVersion = cursor.getString(columnLastFullUpdateVersion);
            module.isBackgroundUpdateAllowedOnCellular = (cursor.getInt(columnBgUpdateOnCell) != 0);
            module.minMappingVersion = cursor.getString(columnMinMappingVersion);

            entities.add(module);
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
        // The text ID is not generated; the caller supplies it in moduleId.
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
        // CONTENT_REVISION, the four date-like text columns, STAGE and MIN_MAPPING_VERSION are
        // nullable, and the rest are NOT NULL. Three of the NOT NULL columns have defaults, which
        // apply only when an insert leaves the column out. Running this again on an existing table
        // fails, since the statement has no IF NOT EXISTS.
        String sqlString = "CREATE TABLE " + TABLE + " ( ";
        sqlString += COLUMN_ID + " text primary key not null, ";
        sqlString += COLUMN_UPDATE_TYPE + " integer not null, ";
        sqlString += COLUMN_ACTIVE + " integer not null, ";
        sqlString += COLUMN_MANDATORY + " integer not null, ";
        sqlString += COLUMN_DB_VERSION + " text not null default('0.0.0'), ";
        sqlString += COLUMN_CONTENT_REVISION + " integer, ";
        sqlString += COLUMN_UPDATED_ON + " text, ";
        sqlString += COLUMN_DB_DATE + " text, ";
        sqlString += COLUMN_REVISION_DATE + " text, ";
        sqlString += COLUMN_DISPLAY_DATE + " text, ";
        sqlString += COLUMN_STAGE + " text, ";
        sqlString += COLUMN_INCREMENTAL_ALLOWED + " integer not null, ";
        sqlString += COLUMN_FULLUPDATE_NEEDED + " integer not null default(0), ";
        sqlString += COLUMN_LAST_FULLUPDATE_VERSION + " text not null default('0.0.0'), ";
        sqlString += COLUMN_BG_UPDATE_ON_CELLULAR + " integer not null default(0), ";
        sqlString += COLUMN_MIN_MAPPING_VERSION + " text)";

        db.execSQL(sqlString);
    }
}
