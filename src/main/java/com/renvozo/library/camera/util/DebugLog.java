/*
 * Static logging facade that writes to Android's log under one tag and prefixes each message with
 * "[tag] ". The enabled flag is off by default. It gates debug output and the two error methods
 * that take a throwable, while logWarning and logErrorThrottled write regardless. The throttled
 * methods share one lastLogTime, so a message at any level restarts the window for all of them,
 * and a threshold of 0 lets every call through. setEnabled also switches TraceUtils.
 */
package com.renvozo.library.camera.util;

import android.util.Log;

public class DebugLog {
    private static boolean enabled = false;
    /**
     * Set by whichever throttled method last wrote a message.
     */
    private static long lastLogTime = 0;

    public static void logDebug(String tag, String message) {
        logDebugThrottled(tag, message, 0);
    }

    /**
     * With a threshold of 1000, a call made 400 ms after any throttled message is dropped.
     */
    public static void logWarning(String tag, String message, int timeThreshold) {
        long newTime = System.currentTimeMillis();
        if (newTime - lastLogTime >= ((long) timeThreshold)) {
            lastLogTime = newTime;
            Log.w("MTCameraSDK", "[" + tag + "] " + message);
        }
    }

    public static void logDebugThrottled(String tag, String message, long timeThreshold) {
        if (enabled) {
            long newTime = System.currentTimeMillis();
            if (newTime - lastLogTime >= timeThreshold) {
                lastLogTime = newTime;
                Log.d("MTCameraSDK", "[" + tag + "] " + message);
            }
        }
    }

    public static void logError(String tag, String message, Throwable throwable) {
        if (enabled) {
            Log.e("MTCameraSDK", "[" + tag + "] " + message, throwable);
        }
    }

    public static void logErrorWithThrowable(String tag, Throwable throwable) {
        if (enabled) {
            Log.e("MTCameraSDK", "[" + tag + "] ", throwable);
        }
    }

    /**
     * Keeps tracing in step with logging.
     */
    public static void setEnabled(boolean isEnable) {
        enabled = isEnable;
        TraceUtils.setEnabled(isEnable);
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void logWarningNow(String tag, String message) {
        logWarning(tag, message, 0);
    }

    public static void logErrorThrottled(String tag, String message, long timeThreshold) {
        long newTime = System.currentTimeMillis();
        if (newTime - lastLogTime >= timeThreshold) {
            lastLogTime = newTime;
            Log.e("MTCameraSDK", "[" + tag + "] " + message);
        }
    }

    public static void logErrorNow(String tag, String message) {
        logErrorThrottled(tag, message, 0);
    }
}
