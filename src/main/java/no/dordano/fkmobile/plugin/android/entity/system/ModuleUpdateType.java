/*
 * Four update types with integer codes 0 to 3, looked up from a code or a lowercase name; any
 * unknown code, unknown name or null gives NONE.
 */
package no.dordano.fkmobile.plugin.android.entity.system;

public enum ModuleUpdateType
{
    MANUAL(1),
    AUTOMATIC(2),
    FORCED(3),
    NONE(0);

    private final int code;

    private ModuleUpdateType(int code)
    {
        this.code = code;
    }

    public int getCode()
    {
        return code;
    }

    /**
     * Code 0 and any value outside 1 to 3, such as 4 or -1, both return NONE, so
     * toEnum(NONE.getCode()) round-trips.
     */
    public static ModuleUpdateType toEnum(int code)
    {
        if (code == 1) return ModuleUpdateType.MANUAL;
        else if (code == 2) return ModuleUpdateType.AUTOMATIC;
        else if (code == 3) return ModuleUpdateType.FORCED;
        else return ModuleUpdateType.NONE;
    }

    public static ModuleUpdateType toEnum(String updateTypeStr)
    {
        if ("manual".equals(updateTypeStr)) return ModuleUpdateType.MANUAL;
        else if ("automatic".equals(updateTypeStr)) return ModuleUpdateType.AUTOMATIC;
        else if ("forced".equals(updateTypeStr)) return ModuleUpdateType.FORCED;
        else return ModuleUpdateType.NONE;
    }
}
