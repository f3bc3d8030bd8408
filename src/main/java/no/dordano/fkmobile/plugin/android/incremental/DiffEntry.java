package no.dordano.fkmobile.plugin.android.incremental;

/**
 * Represents the difference between two strings. <code>startIndex</code> and <code>endIndex</code> are the substring indices of the oldValue excluding what
 * should be replaced with <code>modification</code> abut it are types as follows: - insert: <code>startIndex = endIndex</code> - delete:
 * <code>modification = ""</code>
 */
public class DiffEntry {

    /**
     * Where the change starts in the original content!
     */
    public int startIndex;
    /**
     * Where the change ends in the original content!
     */
    public int endIndex;
    /**
     * The replacement for the text between startIndex and endIndex!
     */
    public String modification;

    public DiffEntry() {
    }

    /**
     * Represents the difference between two strings. <code>startIndex</code> and <code>endIndex</code> are the substring indices of the oldValue excluding what
     * should be replaced with <code>modification</code> abut it are types as follows: - insert: <code>startIndex = endIndex</code> - delete:
     * <code>modification = ""</code>
     *
     * @param startIndex
     * @param endIndex
     * @param modification
     */
    public DiffEntry(int startIndex, int endIndex, String modification) {
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.modification = modification;
    }

    /**
     * This change is an insert type if the start and end indices point to the same position in the original string.
     *
     * @return <code>true</code> if it is an insert.
     */
    public boolean isInsert() {
        // Indices are 0-based positions in the old value with endIndex exclusive, so equal indices
        // replace an empty range.
        return startIndex == endIndex;
    }

    /**
     * This change is a deletion type if there is no replacement value.
     *
     * @return <code>true</code> if it is a deletion.
     */
    public boolean isDelete() {
        // Requires a non-null modification. An entry with equal indices and an empty modification
        // counts as both insert and delete.
        return modification.isEmpty();
    }

    @Override
    public String toString() {
        return "DiffEntry{" +
            "startIndex=" + startIndex +
            ", endIndex=" + endIndex +
            ", modification='" + modification + '\'' +
            '}';
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal entries always hash alike.
        int result = endIndex + 31;
        result = result * 31 + ((modification == null) ? 0 : modification.hashCode());
        result = result * 31 + startIndex;
        return result;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object)
            return true;
        if (object == null)
            return false;
        // instanceof also accepts subclasses of DiffEntry as equal candidates.
        if (!(object instanceof DiffEntry))
            return false;
        DiffEntry other = (DiffEntry) object;
        if (endIndex != other.endIndex)
            return false;
        // Two null modifications compare equal. A null never equals a non-null string.
        if (modification == null) {
            if (other.modification != null)
                return false;
        } else if (!modification.equals(other.modification))
            return false;
        if (startIndex != other.startIndex)
            return false;
        return true;
    }
}
