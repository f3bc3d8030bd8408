/*
 * Static logging facade over SLF4J: each call looks up the logger named by the tag and forwards
 * the message, arguments or throwable at the matching level. Message text uses SLF4J "{}"
 * placeholders, which are filled from the arguments. The MsgPair overloads log only the pair's
 * message text and drop its code.
 */
package no.dordano.fkmobile.plugin.android.util;

import org.slf4j.LoggerFactory;

/**
 * Log utility class.
 */
public final class Log {

    private Log() {
    }

    public static void debug(String tag, MsgPair msg) {
        debug(tag, msg.message);
    }

    public static void debug(String tag, String msg, Object... args) {
        LoggerFactory.getLogger(tag).debug(msg, args);
    }

    /**
     * When a Throwable is passed alone, Java picks this overload over the varargs one, so the
     * stack trace is logged.
     */
    public static void debug(String tag, String msg, Throwable t) {
        LoggerFactory.getLogger(tag).debug(msg, t);
    }

    public static void info(String tag, MsgPair msg) {
        info(tag, msg.message);
    }

    public static void info(String tag, String msg, Object... args) {
        LoggerFactory.getLogger(tag).info(msg, args);
    }

    public static void info(String tag, String msg, Throwable t) {
        LoggerFactory.getLogger(tag).info(msg, t);
    }

    public static void warn(String tag, String msg, Object... args) {
        LoggerFactory.getLogger(tag).warn(msg, args);
    }

    public static void warn(String tag, String msg, Throwable t) {
        LoggerFactory.getLogger(tag).warn(msg, t);
    }

    public static void error(String tag, MsgPair msg) {
        error(tag, msg.message);
    }

    public static void error(String tag, String msg, Object... args) {
        LoggerFactory.getLogger(tag).error(msg, args);
    }

    public static void error(String tag, MsgPair msg, Throwable t) {
        error(tag, msg.message, t);
    }

    public static void error(String tag, String msg, Throwable t) {
        LoggerFactory.getLogger(tag).error(msg, t);
    }

}
