/*
 * Sends log lines to Android logcat with the tag prefixed by [TeemoLog]-, mapping priorities 3 to
 * 6 to debug, info, warn and error.
 */
package com.renvozo.library.analytics.sdk.logging;

import android.support.annotation.IntRange;
import android.util.Log;

class LogcatLogger implements Logger {
    static int level = 7;

    LogcatLogger() {
    }

    public int getLevel() {
        return level;
    }

    public void log(@IntRange(from = 3, to = 7) int level, String tag, String message) {
        if (level >= LogcatLogger.level) {
            // Priority 7 passes the level check but falls to default, so nothing prints; the
            // default level 7 therefore keeps logcat silent.
            switch (level) {
                case 3:
                    Log.d("[TeemoLog]-" + tag, message);
                    return;
                case 4:
                    Log.i("[TeemoLog]-" + tag, message);
                    return;
                case 5:
                    Log.w("[TeemoLog]-" + tag, message);
                    return;
                case 6:
                    Log.e("[TeemoLog]-" + tag, message);
                    return;
                default:
                    return;
            }
        }
    }
}
