/*
 * Pairs a module with a boolean flag from one processing step, in public mutable fields set by a
 * constructor or directly.
 */
package no.dordano.fkmobile.plugin.android.incremental;

import no.dordano.fkmobile.plugin.android.server.Module;

/**
 * Represents the result of a module processing step
 */
public class ModuleProcessingResult {

    public Module module;
    public boolean isProcessed;

    /**
     * Leaves module null and isProcessed false until they are assigned.
     */
    public ModuleProcessingResult() {
    }

    public ModuleProcessingResult(final Module _module, final boolean _processed) {
        module = _module;
        isProcessed = _processed;
    }
}
