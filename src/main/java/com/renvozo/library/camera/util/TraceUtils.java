/*
 * Switchable wrapper around TraceCompat sections, on by default and toggled by
 * DebugLog.setEnabled.
 */
package com.renvozo.library.camera.util;

import android.support.v4.os.TraceCompat;

public class TraceUtils {
    private static boolean enabled = true;

    public static void endTrace() {
        if (enabled) {
            TraceCompat.endSection();
        }
    }

    /**
     * Each begin needs an end on the same thread; toggling enabled between them leaves the pair
     * unbalanced.
     */
    public static void beginTrace(String traceName) {
        if (enabled) {
            TraceCompat.beginSection(traceName);
        }
    }

    public static void setEnabled(boolean isEnable) {
        enabled = isEnable;
    }
}
