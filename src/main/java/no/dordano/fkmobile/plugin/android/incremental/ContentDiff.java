package no.dordano.fkmobile.plugin.android.incremental;

import java.util.List;

/**
 * Pojo class for the changes of one text value of an update operation, applied in order.
 */
public class ContentDiff {

    public List<DiffEntry> entries;
}
