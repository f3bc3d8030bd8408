/*
 * Holds one module entry from the configuration JSON and turns it into a new Modules record.
 */
package no.dordano.fkmobile.plugin.android.settings;

import no.dordano.fkmobile.plugin.android.FKMobileConstants;
import no.dordano.fkmobile.plugin.android.entity.system.ModuleState;
import no.dordano.fkmobile.plugin.android.entity.system.ModuleUpdateType;
import no.dordano.fkmobile.plugin.android.entity.system.Modules;

/**
 * Represents a module parsed from configuration file serialized to JSON format.
 */
public class ModuleInfo {

    public String id;
    public String state;
    public String updateType;
    public boolean isIncrementalAllowed;
    public boolean isBackgroundUpdateAllowedOnCellular;
    public String minMappingVersion;

    /**
     * State and update-type strings are converted with toEnum. Both version fields get
     * DEFAULT_VERSION, all four dates get DEFAULT_VALUE_DATE, the content revision is -1 and the
     * full-update flag is false. Only the two permission flags and the minimum mapping version
     * come from the file.
     */
    public Modules toModule() {
        Modules module = new Modules();

        module.moduleId = id;
        module.setState(ModuleState.toEnum(state));
        module.updateType = ModuleUpdateType.toEnum(updateType);
        module.dbVersion = FKMobileConstants.DEFAULT_VERSION;
        module.contentRevision = -1;
        module.updatedOn = FKMobileConstants.DEFAULT_VALUE_DATE;
        module.dbDate = FKMobileConstants.DEFAULT_VALUE_DATE;
        module.revisionDate = FKMobileConstants.DEFAULT_VALUE_DATE;
        module.displayDate = FKMobileConstants.DEFAULT_VALUE_DATE;
        module.isIncrementalAllowed = isIncrementalAllowed;
        module.isBackgroundUpdateAllowedOnCellular = isBackgroundUpdateAllowedOnCellular;
        module.minMappingVersion = minMappingVersion;
        module.isFullUpdateNeeded = false;
        module.lastFullUpdateVersion = FKMobileConstants.DEFAULT_VERSION;
        return module;
    }
}
