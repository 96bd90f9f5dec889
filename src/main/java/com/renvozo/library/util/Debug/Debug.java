/*
 * Static logging front end over android.util.Log, with one method family per severity. Each full
 * overload logs only when the configured level is at or after the message's level in DebugLevel
 * declaration order. It also replaces a null message with "noMsg" and picks the Log overload with
 * or without a throwable. Shorter overloads fill in the fallback tag or a null throwable and
 * delegate. The static initializer sets the level to VERBOSE, so every severity is logged.
 */
package com.renvozo.library.util.Debug;

import android.util.Log;

public class Debug {
    private static DebugLevel level;
    private static String fallbackTag;
    private static String secondaryTag;

    public static void printStackTrace(final Exception ex) {
        ex.printStackTrace();
    }

    public static void debug(final String msg) {
        debug(Debug.fallbackTag, msg, null);
    }

    public static void debug(final String tag, final String msg) {
        debug(tag, msg, null);
    }

    public static void debug(final String tag, String msg, final Throwable tr) {
        // VERBOSE is declared after DEBUG, so compareTo is positive and the message is logged;
        // with the level set to ERROR it would be negative and skipped.
        if (Debug.level.isSameOrLessThan(DebugLevel.DEBUG)) {
            if (msg == null) {
                msg = "noMsg";
            }
            if (tr == null) {
                Log.d(tag, msg);
            }
            else {
                Log.d(tag, msg, tr);
            }
        }
    }

    public static void error(final String tag, final Throwable tr) {
        error(tag, null, tr);
    }

    public static void error(final Throwable tr) {
        error(Debug.fallbackTag, tr);
    }

    public static void error(final String msg) {
        error(Debug.fallbackTag, msg, null);
    }

    public static void error(final String tag, final String msg) {
        error(tag, msg, null);
    }

    public static void error(final String tag, String msg, final Throwable tr) {
        if (Debug.level.isSameOrLessThan(DebugLevel.ERROR)) {
            if (msg == null) {
                msg = "noMsg";
            }
            if (tr == null) {
                Log.e(tag, msg);
            }
            else {
                Log.e(tag, msg, tr);
            }
        }
    }

    public static void warning(final String msg, final Throwable tr) {
        warning(Debug.fallbackTag, msg, tr);
    }

    public static void errorNoTag(final Throwable tr) {
        // Resolves to warning(msg, tr), so it logs at WARNING level under the fallback tag with an
        // empty message and the throwable's stack trace.
        warning("", tr);
    }

    public static void info(final String tag, final String msg) {
        info(tag, msg, null);
    }

    public static void info(final String tag, String msg, final Throwable tr) {
        if (Debug.level.isSameOrLessThan(DebugLevel.INFO)) {
            if (msg == null) {
                msg = "noMsg";
            }
            if (tr == null) {
                Log.i(tag, msg);
            }
            else {
                Log.i(tag, msg, tr);
            }
        }
    }

    public static void debugMsg(final String tag, final String msg) {
        debug(tag, msg);
    }

    public static void warning(final String tag, String msg, final Throwable tr) {
        if (Debug.level.isSameOrLessThan(DebugLevel.WARNING)) {
            if (msg == null) {
                msg = "noMsg";
            }
            if (tr == null) {
                Log.w(tag, msg);
            }
            else {
                Log.w(tag, msg, tr);
            }
        }
    }

    public static void warning(final String tag, final String msg) {
        warning(tag, msg, null);
    }

    static {
        // Default configuration logs every level under the fallback tag.
        Debug.level = DebugLevel.ALL;
        Debug.fallbackTag = "Lumora";
        Debug.secondaryTag = "Rhodin";
    }

    public enum DebugLevel implements Comparable<DebugLevel>
    {
        NONE,
        ERROR,
        WARNING,
        INFO,
        DEBUG,
        VERBOSE;

        /**
         * Static field rather than an enum constant, aliasing VERBOSE, the most permissive level.
         */
        public static DebugLevel ALL = Debug.DebugLevel.VERBOSE;

        /**
         * Compares by declaration order: true when this level is the same as the given one or
         * declared after it, i.e. at least as verbose.
         */
        public boolean isSameOrLessThan(final DebugLevel level) {
            return this.compareTo(level) >= 0;
        }
    }
}
