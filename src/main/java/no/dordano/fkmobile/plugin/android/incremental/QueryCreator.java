package no.dordano.fkmobile.plugin.android.incremental;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import no.dordano.fkmobile.plugin.android.UpdatePluginException;
import no.dordano.fkmobile.plugin.android.entity.module.FKMainLog;
import no.dordano.fkmobile.plugin.android.entity.system.ModuleDetailedLog;
import no.dordano.fkmobile.plugin.android.util.Utils;

/**
 * Converts an SQL operation to a real prepared statement
 */
public final class QueryCreator {

    /** The FKID column name */
    private static final String FK_MODULE_DB_FK_ID = "FKID";

    /** The TITLE column name */
    private static final String FK_MODULE_DB_TITLE = "TITLE";

    /**
     * Private constructor to hide the implicit public one
     */
    private QueryCreator() {
    }

    /**
     * Create the necessary queries, params and logging for this SqlOperation in this table for this module
     *
     * @param moduleId          The module's id stored in the detailed log
     * @param table             The table this operation belongs to
     * @param operation         The operation to create queries for
     * @param systemMainLogId   The id of the system main log the created logs belong to
     * @return The queries with their params and the created logs
     */
    public static QueryInfos createQueries(final String moduleId, //
                                        final TableUpdate table, //
                                        final SqlOperation operation, //
                                        final int systemMainLogId) {
        // Each "?" in workQuery and selectQuery is matched, in order, by one entry in workParams
        // or selectParams.
        final QueryInfos result = new QueryInfos();
        final FKMainLog log = new FKMainLog();

        // init log
        log.fkId = "";
        log.objectType = "";
        log.rowChecksum = operation.checksum;
        log.title = "";
        log.tableName = table.name;
        log.updateType = operation.type;
        // The update time is the local time at query creation, not a time taken from the file.
        log.updateTime = Utils.getDateString(Calendar.getInstance().getTime());
        log.systemMainLogId = systemMainLogId;
        if (!Utils.isNullOrEmpty(table.objectType)) {
            log.objectType = table.objectType;
        }

        // init detailed log
        final ModuleDetailedLog detailedLog = new ModuleDetailedLog();
        detailedLog.systemMainLogId = systemMainLogId;
        detailedLog.moduleId = moduleId;
        detailedLog.tableName = table.name;

        // construct queries
        final StringBuilder workQueryBuilder = new StringBuilder();
        final List<Object> workParams = new ArrayList<>();

        // Each appended piece starts with a space, so the text joins up as "SELECT col, ...".
        final StringBuilder selectQueryBuilder = new StringBuilder("SELECT");
        final List<Object> selectParams = new ArrayList<>();

        final StringBuilder pkNames = new StringBuilder();
        final StringBuilder pkValues = new StringBuilder();

        // valueOf throws IllegalArgumentException for any string that is not exactly INSERT,
        // UPDATE or DELETE.
        final OperationType type = OperationType.valueOf(operation.type);
        if (type == OperationType.INSERT) {
            detailedLog.operation = 1;

            workQueryBuilder.append("INSERT INTO ").append(quoteIdentifier(table.name)).append(" (");

            // append columns to insert data on
            for (final String column : table.columns) {
                workQueryBuilder.append(" ").append(quoteIdentifier(column)).append(",");
                selectQueryBuilder.append(" ").append(quoteIdentifier(column)).append(",");
            }

            // An empty column list is rejected by validateValues just below. When the method
            // returns, this cut has therefore removed a comma.
            workQueryBuilder.setLength(workQueryBuilder.length() - 1);
            workQueryBuilder.append(" ) VALUES (");
            selectQueryBuilder.setLength(selectQueryBuilder.length() - 1);
            selectQueryBuilder.append(" FROM ").append(quoteIdentifier(table.name)).append(" WHERE");

            // compare and append data
            validateValues(operation, table.columns);
            boolean firstPkValue = true;
            for (int i = 0; i < table.columns.size(); i++) {
                final String column = table.columns.get(i);

                // A null is written as a literal null instead of a bound parameter. This keeps
                // workParams aligned one-to-one with the "?" placeholders.
                if (operation.data.get(i) == null) {
                    workQueryBuilder.append(" null,");
                } else {
                    workQueryBuilder.append(" ?,");
                    workParams.add(operation.data.get(i));
                }
                // Save the most important columns
                if (column.equals(FK_MODULE_DB_FK_ID)) {
                    // FKID and TITLE values must be strings or null, otherwise the cast throws
                    // ClassCastException.
                    log.fkId = (String) operation.data.get(i);
                }
                if (column.equals(FK_MODULE_DB_TITLE)) {
                    log.title = (String) operation.data.get(i);
                }
                // A non-empty table.objectType takes precedence. The row's column value is used
                // only when the table gives none.
                if (Utils.isNullOrEmpty(log.objectType) && !Utils.isNullOrEmpty(table.objectTypeColumn)
                    && column.equals(table.objectTypeColumn)) {
                    log.objectType = (String) operation.data.get(i);
                }

                // narrow down the columns by only checking for primary keys
                for (final String pkColumn : table.primaryKeyColumns) {
                    if (column.equals(pkColumn)) {
                        if (!firstPkValue) {
                            selectQueryBuilder.append(" AND");

                            pkNames.append("|");
                            pkValues.append("|");
                        }

                        selectQueryBuilder.append(" ").append(quoteIdentifier(pkColumn)).append(" = ?");
                        selectParams.add(operation.data.get(i));

                        pkNames.append(pkColumn);
                        pkValues.append(operation.data.get(i));

                        firstPkValue = false;
                        // A column can match only one primary key column.
                        break;
                    }
                }
            }
            // clear trailing comma
            workQueryBuilder.setLength(workQueryBuilder.length() - 1);
            // close query
            workQueryBuilder.append(" )");

        } else if (type == OperationType.UPDATE) {
            detailedLog.operation = 2;

            workQueryBuilder.append("UPDATE ").append(quoteIdentifier(table.name)).append(" SET");

            // UPDATE data is validated against the operation's own column list, not against the
            // table's.
            validateValues(operation, operation.columns);

            // The select fetches every table column of the affected row for the log.
            for (final String column : table.columns) {
                selectQueryBuilder.append(" ").append(quoteIdentifier(column)).append(",");
            }

            selectQueryBuilder.setLength(selectQueryBuilder.length() - 1);
            selectQueryBuilder.append(" FROM ").append(quoteIdentifier(table.name)).append(" WHERE");

            // compare and append data
            for (int i = 0; i < operation.columns.size(); i++) {
                final String column = operation.columns.get(i);

                workQueryBuilder.append(" ").append(quoteIdentifier(column)).append(" = ");
                // null becomes a literal. A ContentDiff becomes an expression built from the
                // column's current value without parameters. Anything else is bound.
                if (operation.data.get(i) == null) {
                    workQueryBuilder.append("null,");
                } else if (operation.data.get(i) instanceof ContentDiff) {
                    workQueryBuilder.append(diffUpdate(quoteIdentifier(column), (ContentDiff) operation.data.get(i))).append(",");
                } else {
                    workQueryBuilder.append("?,");
                    workParams.add(operation.data.get(i));
                }

                // Title is saved when given as a plain value, not as a diff
                if (column.equals(FK_MODULE_DB_TITLE) && !(operation.data.get(i) instanceof ContentDiff)) {
                    log.title = (String) operation.data.get(i);
                }
            }

            // clear trailing comma
            workQueryBuilder.setLength(workQueryBuilder.length() - 1);
            workQueryBuilder.append(" WHERE");

            // Ensures pkColumnValues has one value per table pk column before
            // appendWhereExpression indexes into it.
            validatePrimaryKey(table, operation);

            appendWhereExpression(table, operation, log, workQueryBuilder, workParams, selectQueryBuilder, selectParams,
                pkNames, pkValues);
        } else if (type == OperationType.DELETE) {
            detailedLog.operation = 3;

            workQueryBuilder.append("DELETE FROM ").append(quoteIdentifier(table.name)).append(" WHERE");

            validatePrimaryKey(table, operation);

            // At this point log.objectType can only come from table.objectType. If that is empty,
            // the select reads the objectTypeColumn from the row being deleted.
            if (Utils.isNullOrEmpty(log.objectType) && !Utils.isNullOrEmpty(table.objectTypeColumn)) {
                selectQueryBuilder.append(" ").append(quoteIdentifier(table.objectTypeColumn)).append(" FROM ").append(quoteIdentifier(table.name)).append(" WHERE");
            }

            appendWhereExpression(table, operation, log, workQueryBuilder, workParams, selectQueryBuilder, selectParams,
                pkNames, pkValues);
        } else {
            throw new UpdatePluginException("Unknown operation type: " + type + addErrorInfo(operation));
        }

        detailedLog.pkNames = pkNames.toString();
        detailedLog.pkValues = pkValues.toString();

        result.workQuery = workQueryBuilder.toString();
        result.workParams = workParams.toArray();
        result.selectQuery = selectQueryBuilder.toString();
        result.selectParams = selectParams.toArray();
        result.log = log;
        result.detailedLog = detailedLog;
        return result;
    }

    /**
     * Checks if an operation contains a valid primary key. This means that a primary key is not empty and the primary key has the same size as the table pk
     *
     * @param table     The table to get information from
     * @param operation The operation to validate
     * @throws UpdatePluginException if the primary key is not valid
     */
    private static void validatePrimaryKey(final TableUpdate table, final SqlOperation operation) {
        // An empty key list is rejected even when the table declares no primary key columns.
        if (operation.pkColumnValues.isEmpty() || operation.pkColumnValues.size() != table.primaryKeyColumns.size()) {
            throw new UpdatePluginException("No primary key found or size mismatch!" + addErrorInfo(operation));
        }
    }

    /**
     * Checks if an operation contains valid data values. This means that the data is not empty and has the same size as the column list
     *
     * @param operation The operation to validate
     * @param columns   The columns to compare data with
     * @throws UpdatePluginException if the data is not valid
     */
    private static void validateValues(final SqlOperation operation, final List<String> columns) {
        // Empty data is rejected even when the column list is also empty.
        if (operation.data.isEmpty() || operation.data.size() != columns.size()) {
            throw new UpdatePluginException("No data found or size mismatch!" + addErrorInfo(operation));
        }
    }

    /**
     * Appends the where part of the update or delete query. It uses primary key columns and values to reconstruct the condition and create statements from it
     *
     * @param table               The table information to get validation on primary keys
     * @param operation           The operation to parse the primary key columns and values from
     * @param log                 The log to get information on the fk id
     * @param workQueryBuilder    The work query builder object to append to
     * @param workParams          The params list to append params to
     * @param selectQueryBuilder  The select query builder object to append to
     * @param selectParams        The select params list to append params to
     * @param pkNames             The builder to save column names in order for logging
     * @param pkValues            The builder to save column values in order for logging
     */
    private static void appendWhereExpression(final TableUpdate table, final SqlOperation operation, final FKMainLog log,
                                            final StringBuilder workQueryBuilder, final List<Object> workParams,
                                            final StringBuilder selectQueryBuilder, final List<Object> selectParams,
                                            final StringBuilder pkNames, final StringBuilder pkValues) {
        // Walks the table's pk columns in order, pairing each with the value at the same position.
        // Example: A and B become ` "A" = ? AND "B" = ?` after the trailing " AND" is cut.
        boolean firstPkValue = true;
        for (int i = 0; i < table.primaryKeyColumns.size(); i++) {
            final String pkColumn = table.primaryKeyColumns.get(i);
            final Object pkColumnValue = operation.pkColumnValues.get(i);

            // A null key is rejected because "column = NULL" never matches a row in SQL.
            if (pkColumnValue == null) {
                throw new UpdatePluginException("Primary key should not be null!" + addErrorInfo(operation));
            }
            if (!firstPkValue) {
                pkNames.append("|");
                pkValues.append("|");
            }
            workQueryBuilder.append(" ").append(quoteIdentifier(pkColumn)).append(" = ? AND");
            workParams.add(pkColumnValue);

            selectQueryBuilder.append(" ").append(quoteIdentifier(pkColumn)).append(" = ? AND");
            selectParams.add(pkColumnValue);

            pkNames.append(pkColumn);
            pkValues.append(pkColumnValue);

            if (pkColumn.equals(FK_MODULE_DB_FK_ID)) {
                // The FKID key value must be a string or null.
                log.fkId = (String) pkColumnValue;
            }
            firstPkValue = false;
        }
        // drop the trailing " AND"
        workQueryBuilder.setLength(workQueryBuilder.length() - 4);
        selectQueryBuilder.setLength(selectQueryBuilder.length() - 4);
    }

    /**
     * Perform / parse the update on the given ContentDiff update to link valid operations together and get the result query native string
     *
     * @param column      The column to perform updates on
     * @param contentDiff The ContentDiff to parse internal modifications from
     * @return The SQL expression for the sqlite work query
     */
    private static String diffUpdate(final String column, final ContentDiff contentDiff) {
        // SQLite substr is 1-based while DiffEntry indices are 0-based. copyToken is the 1-based
        // position of the first character not yet copied. Entries must be sorted by startIndex and
        // must not overlap. Example: value "abcdef", entry (2,4,"X") gives substr(c,1,2) || 'X' ||
        // substr(c,5), which is "abXef".
        final StringBuilder sb = new StringBuilder();
        int copyToken = 1;
        for (final DiffEntry diff : contentDiff.entries) {
            appendSubstr(sb, copyToken, diff, column);

            if (!diff.isDelete()) {
                // Single quotes are doubled because the text is embedded as an SQL string literal,
                // not bound as a parameter.
                sb.append(" || '").append(diff.modification.replaceAll("'", "''")).append("'");
            }
            copyToken = diff.endIndex + 1;
        }
        // The tail copy is always appended, so the result starts with " || " even when there are
        // no entries. With no entries the result is substr(col,1), the unchanged value.
        sb.append(" || substr(").append(column).append(",").append(copyToken).append(")");

        // drop the leading " || "
        return sb.toString().substring(4);
    }

    /**
     * Creates a substr(column, copyToken, startIndex + 1 - copyToken) substring query appended to the given StringBuilder object
     *
     * @param builder    The builder object to append to
     * @param copyToken  The start of the substring to copy
     * @param diffEntry  The diffEntry to append
     * @param column     The column name to use as the string to substring
     */
    private static void appendSubstr(final StringBuilder builder, final int copyToken, final DiffEntry diffEntry,
                                     final String column) {
        // A length of zero means the change starts exactly where the previous one ended, so no
        // empty substr is emitted.
        final int copyLength = diffEntry.startIndex + 1 - copyToken;
        if (copyLength != 0) {
            builder.append(" || substr(").append(column).append(",").append(copyToken).append(",").append(copyLength).append(")");
        }
    }

    /**
     * Quotes a (possibly schema qualified) table or column name as an SQL identifier
     *
     * @param name The name to quote
     * @return The quoted identifier
     */
    private static String quoteIdentifier(final String name) {
        final StringBuilder sb = new StringBuilder();
        boolean first = true;
        // A dot always splits the name into parts, and the -1 limit keeps empty parts. Example:
        // s.my"t becomes "s"."my""t".
        for (final String part : name.split("\\.", -1)) {
            if (!first) {
                sb.append('.');
            }
            sb.append('"').append(part.replace("\"", "\"\"")).append('"');
            first = false;
        }
        return sb.toString();
    }

    /**
     * Creates an appendable error info postfix for errors
     *
     * @param operation The operation to check for checksum info
     * @return The postfix string with info added
     */
    private static String addErrorInfo(final SqlOperation operation) {
        // Appends nothing when the operation has no checksum.
        return operation.checksum == null ? "" : " given checksum: " + operation.checksum;
    }
}
