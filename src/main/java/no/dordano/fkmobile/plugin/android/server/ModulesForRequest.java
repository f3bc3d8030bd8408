/*
 * Public fields naming one module by id, version, stage and minimum mapping version.
 */
package no.dordano.fkmobile.plugin.android.server;

public class ModulesForRequest {
    public String id;
    public String version;
    public String stage;
    public String minMappingVersion;
}
