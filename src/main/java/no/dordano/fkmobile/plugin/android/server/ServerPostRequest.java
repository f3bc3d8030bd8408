package no.dordano.fkmobile.plugin.android.server;

import java.util.List;

/**
 * This class is used in post method for creating client specific input data.
 */

public class ServerPostRequest
{
    // The version sent with the request
    public String version;

    // The list of current modules
    public List<ModulesForRequest> modules;
}
