package no.dordano.fkmobile.plugin.android.incremental;

/**
 * Represents the different update types used in incremental update files
 */
public enum OperationType {
    /**
     * Constant names must equal SqlOperation.type exactly. Both valueOf and name() comparisons are
     * case-sensitive.
     */
    INSERT, UPDATE, DELETE
}
