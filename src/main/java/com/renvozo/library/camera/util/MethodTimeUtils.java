/*
 * Reports through DebugLog.logErrorNow any method whose time since startTime, taken from
 * System.currentTimeMillis, reaches costThreshold.
 */
package com.renvozo.library.camera.util;

public class MethodTimeUtils {
    private static long costThreshold = 300;
    private static boolean enabled = false;

    public static void logMethodCost(Object o, String funNameContent, long startTime) {
        if (enabled) {
            long cost = System.currentTimeMillis() - startTime;
            // A start 450 ms ago is logged and one 200 ms ago is not; logErrorNow writes even when
            // DebugLog is disabled, so this class's flag alone gates the report.
            if (cost >= costThreshold) {
                DebugLog.logErrorNow("MethodTimeUtils", "in " + o + " ,method name: " + funNameContent + " cost time: " + cost + " ms, thread name:" + Thread.currentThread().getName());
            }
        }
    }

    public static boolean isEnabled() {
        return enabled;
    }
}
