package no.dordano.fkmobile.plugin.android.entity;

import android.content.ContentValues;
import android.database.Cursor;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.sqlite.database.SQLException;

/**
 * The base entity.
 */
public abstract class BaseEntity {

    /**
     * Get table name.
     *
     * @return table name
     */
    public abstract String getTableName();

    /**
     * Get primary key column.
     *
     * @return primary key column name
     */
    public abstract String getPrimaryKeyColumn();

    /**
     * Whether primary key is auto-incremented by data base.
     *
     * @return auto increment status
     */
    public abstract boolean isKeyAutoIncrement();

    /**
     * Prepare content values.
     *
     * @param values the target
     */
    public abstract void encode(ContentValues values);

    /**
     * Parse {@link BaseEntity} instance from cursor data set.
     *
     * @param cursor the data set
     * @param <T>    the base entity type
     * @return the list of entities
     */
    public abstract <T extends BaseEntity> List<T> entityFromCursor(Cursor cursor);

    /**
     * Method converts enum to its name, used to save enum to database as a string value
     *
     * @param value enum value
     * @param <T>   the enum type
     * @return string value of enum
     */
    protected <T extends Enum<T>> String encodeEnum(T value) {
        // A null enum is stored as SQL NULL rather than failing on name().
        return value == null ? null : value.name();
    }

    protected String encodeDateTime(Date dateTime) {
        return dateTimeFormat().format(dateTime);
    }

    protected Date decodeDateTime(String dateTimeEncoded) {
        try {
            return dateTimeFormat().parse(dateTimeEncoded);
        } catch (ParseException e) {
            // Parse failures are rethrown as SQLException so callers see a bad cell as a database
            // error.
            throw new SQLException("Failed to parse date time cell value:  " + dateTimeEncoded, e);
        }
    }

    /**
     * A new formatter is built on every call because SimpleDateFormat is not thread-safe. UTC
     * keeps the stored text independent of the device time zone, and the pattern keeps whole
     * seconds only, so milliseconds are lost on a round trip.
     */
    private static DateFormat dateTimeFormat() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFormat;
    }
}
