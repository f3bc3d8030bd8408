/*
 * Stand-in for the SQLite Android Bindings' SQLException (org.sqlite.database), which no registry
 * serves: an unchecked exception, as in the bindings.
 */
package org.sqlite.database;

public class SQLException extends RuntimeException {

    public SQLException(String error) {
        super(error);
    }

    public SQLException(String error, Throwable cause) {
        super(error, cause);
    }
}
