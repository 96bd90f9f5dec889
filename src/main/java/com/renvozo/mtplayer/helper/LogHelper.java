/*
 * Static wrappers over android.util.Log that return its result. logDebugFormat formats with
 * Locale.US, so %f prints 1.333333, never 1,333333, whatever the device locale.
 */
package com.renvozo.mtplayer.helper;

import android.util.Log;

import java.util.Locale;

public class LogHelper {
    public static int logError(final String tag, final String msg) {
        return Log.e(tag, msg);
    }

    public static int logDebugFormat(final String tag, final String msg, final Object... args) {
        return Log.d(tag, String.format(Locale.US, msg, args));
    }

    public static int logInfo(final String tag, final String msg) {
        return Log.i(tag, msg);
    }

    public static int logWarn(final String tag, final String msg) {
        return Log.w(tag, msg);
    }
}
