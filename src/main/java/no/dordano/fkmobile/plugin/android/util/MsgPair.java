package no.dordano.fkmobile.plugin.android.util;

/**
 * A user-facing message together with its message code.
 */
public class MsgPair {

    public final String message;
    public final String code;

    public MsgPair(String message, String code) {
        this.message = message;
        this.code = code;
    }
}
