/*
 * A two-value request outcome. optionalValueOf returns null for null and otherwise looks the name
 * up exactly with valueOf.
 */
package no.dordano.fkmobile.plugin.android.entity.system;

public enum ResponseStatus
{
    OK,
    FAILED;

    public static ResponseStatus optionalValueOf(String name)
    {
        return name != null ? ResponseStatus.valueOf(name) : null;
    }
}
