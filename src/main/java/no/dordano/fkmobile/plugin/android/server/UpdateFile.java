/*
 * Plain data holder for one update file's name, checksum, size and version; the empty constructor
 * leaves every field at its default value.
 */
package no.dordano.fkmobile.plugin.android.server;

public class UpdateFile {

    public String name;
    public String checksum;
    public long fileSize;
    public String version;

    public UpdateFile(String name, String checksum, long fileSize, String version) {
        this.name = name;
        this.checksum = checksum;
        this.fileSize = fileSize;
        this.version = version;
    }

    public UpdateFile() {
    }
}
