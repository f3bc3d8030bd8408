package no.dordano.fkmobile.plugin.android.incremental;

import java.util.List;

/**
 * Java Pojo class for incremental update archives for json parsing
 */
public class IncrementalUpdateFile {

    /**
     * Gson fills these fields from matching JSON keys. The parser rewrites the three dates after
     * reading.
     */
    public String id;
    public String version;
    public int contentRevision;
    public String dbDate;
    public String baseVersion;
    public String revisionDate;
    public String displayDate;
    public boolean test;
    public List<TableUpdate> tables;

}
