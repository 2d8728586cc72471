/*
 * Wraps android.util.Log: each level method formats its message with String.format only when
 * arguments are given, and the Throwable overload passes the exception to Log so its stack trace
 * is printed.
 */
package com.jalsatix.virtual.tool.utils;

import android.util.Log;

/**
 * The engine's log: String.format style messages to {@link Log}.
 */
public class SLog {
    public static boolean OPEN_LOG = false;

    /**
     * A null message logs as the text null; with no args the message is used verbatim, so a
     * literal % in it is never parsed as a format.
     */
    private static String format(String msg, Object... args) {
        if (msg == null) {
            return "null";
        }
        return args == null || args.length == 0 ? msg : String.format(msg, args);
    }

    public static void v(String tag, String msg, Object... args) {
        Log.v(tag, format(msg, args));
    }

    public static void d(String tag, String msg, Object... args) {
        Log.d(tag, format(msg, args));
    }

    public static void i(String tag, String msg, Object... args) {
        Log.i(tag, format(msg, args));
    }

    public static void w(String tag, String msg, Object... args) {
        Log.w(tag, format(msg, args));
    }

    public static void e(String tag, String msg, Object... args) {
        Log.e(tag, format(msg, args));
    }

    public static void e(String tag, String msg, Throwable e) {
        Log.e(tag, msg, e);
    }

    public static String getStackTraceString(Throwable e) {
        return Log.getStackTraceString(e);
    }
}
