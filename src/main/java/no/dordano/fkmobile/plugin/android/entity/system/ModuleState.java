/*
 * Four module states with integer codes, converted from a code or from a lowercase name; any
 * unmatched input of either kind maps to NONE.
 */
package no.dordano.fkmobile.plugin.android.entity.system;

public enum ModuleState
{
    MANDATORY(2),
    ACTIVE(1),
    DISABLED(0),
    NONE(-1);

    private int code;

    private ModuleState(int code)
    {
        this.code = code;
    }

    public int getCode()
    {
        return  code;
    }
    
    /**
     * True for MANDATORY (2) and ACTIVE (1), false for DISABLED (0) and NONE (-1).
     */
    public boolean isEnabled() 
    {
    	return getCode() >= 1;
    }

    public static ModuleState toEnum(int code)
    {
        if(code == 2) return ModuleState.MANDATORY;
        else if(code == 1) return ModuleState.ACTIVE;
        else if(code == 0) return ModuleState.DISABLED;
        else return ModuleState.NONE;
    }
    
    /**
     * Matching is case-sensitive, so "Active" or null gives NONE.
     */
    public static ModuleState toEnum(String stateStr)
    {
        if ("mandatory".equals(stateStr)) return ModuleState.MANDATORY;
    	else if ("active".equals(stateStr)) return ModuleState.ACTIVE;
    	else if ("disabled".equals(stateStr)) return ModuleState.DISABLED;
    	else return ModuleState.NONE;
    }
}
