package no.dordano.fkmobile.plugin.android.server;

import java.util.List;

public class ApplicationUpdateResponse {

    public String version;
    public String id;
    public List<Module> modules;
    /**
     * Spelled as the update server's JSON key, which Gson maps by field name.
     */
    public boolean updateAvaiable;


    public ApplicationUpdateResponse() {

    }

    public ApplicationUpdateResponse(String id, String version, boolean updateAvailable, List<Module> updates) {
        this.version = version;
        this.id = id;
        this.updateAvaiable = updateAvailable;
        // The list is stored as given, so later changes to it show here.
        this.modules = updates;
    }
}
