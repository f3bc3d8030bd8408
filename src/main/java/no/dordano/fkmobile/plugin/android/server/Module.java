/*
 * Mutable record describing one module; copy derives a per-file variant from it.
 */
package no.dordano.fkmobile.plugin.android.server;

import java.util.List;

public class Module {
    public String checksum;
    public int contentRevision;
    public String dbDate;
    public String displayDate;
    public long fileSize;
    public String id;
    public String revisionDate;
    public String status;
    public boolean test;
    public boolean validation;
    public String version;
    public List<UpdateFile> updateFiles;
    public String stage;
    public String revokedIncrementalFileVersion;

    public Module() {
    }

    /**
     * Builds a new Module whose checksum, fileSize and version come from the given file, while its
     * other descriptive fields come from this one. updateFiles and revokedIncrementalFileVersion
     * stay null, so the copy lists no nested files.
     */
    public Module copy(UpdateFile updateFile) {
        Module module = new Module();
        module.checksum = updateFile.checksum;
        module.contentRevision = contentRevision;
        module.dbDate = dbDate;
        module.displayDate = displayDate;
        module.fileSize = updateFile.fileSize;
        module.id = id;
        module.revisionDate = revisionDate;
        module.status = status;
        module.test = test;
        module.validation = validation;
        module.version = updateFile.version;
        module.stage = stage;
        return module;
    }
}
