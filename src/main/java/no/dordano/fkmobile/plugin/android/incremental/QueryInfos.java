package no.dordano.fkmobile.plugin.android.incremental;

import no.dordano.fkmobile.plugin.android.entity.module.FKMainLog;
import no.dordano.fkmobile.plugin.android.entity.system.ModuleDetailedLog;

/**
 * Represents a converted query with parameters to use as real query objects on SQL
 */
public class QueryInfos {

    /**
     * The query string to execute
     * @see #workParams the parameters for this query
     */
    public String workQuery;

    /**
     * The query parameters to prepare the statement with
     * @see #workQuery the query using these parameters
     */
    public Object[] workParams;

    /**
     * The query to execute for gathering additional data for logs
     * @see #selectParams the parameters for this select query
     */
    public String selectQuery;

    /**
     * The query parameters to prepare the statement to gather log data with
     * @see #selectQuery the select query using these parameters
     */
    public Object[] selectParams;

    /**
     * The detailed log created from this query information
     */
    public ModuleDetailedLog detailedLog;

    /**
     * The main log created from this query information
     */
    public FKMainLog log;
}
