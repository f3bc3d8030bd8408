/*
 * Enumerates four module selections: all, active, automatic and forced.
 */
package no.dordano.fkmobile.plugin.android.db;

public enum ModuleTypesToQuery {
    ALL, ACTIVE, AUTOMATIC, FORCED
}
