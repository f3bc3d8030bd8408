package no.dordano.fkmobile.plugin.android.incremental;

import java.util.List;

/**
 * Represents an update operation on a key-value table
 */
public class SqlOperation {

    /** Checksum of the operation to validate */
    public String checksum;
    /**
     * Columns changed by an UPDATE, aligned by index with data.
     */
    public List<String> columns;
    /** The values of this operation (primary key columns can be found here, too) */
    public List<Object> data;
    /**
     * Primary key values for UPDATE and DELETE, aligned by index with the table's
     * primaryKeyColumns.
     */
    public List<Object> pkColumnValues;
    /** The type of the operation */
    public String type;
}
