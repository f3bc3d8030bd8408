package no.dordano.fkmobile.plugin.android.incremental;

import java.util.List;

/**
 * Pojo class for an explicit table update operation for json parsing
 */
public class TableUpdate {

    public boolean systemTable;
	public String name;
    /**
     * Full column order. INSERT data and every SELECT column list follow it.
     */
    public List<String> columns;
    /**
     * Order matters: pkColumnValues are matched to these by position.
     */
    public List<String> primaryKeyColumns;
    public String objectType;
    public String objectTypeColumn;
    public List<SqlOperation> operations;
}
