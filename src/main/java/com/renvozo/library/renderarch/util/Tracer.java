/*
 * Passes trace section markers to TraceCompat while the flag is set; each beginSection needs a
 * matching endSection on the same thread.
 */
package com.renvozo.library.renderarch.util;

import android.support.v4.os.TraceCompat;

/**
 * Provide tracing feature.
 */
public class Tracer {
    private static boolean enabled = true;

    public static void beginSection(String tag) {
        if (enabled) {
            TraceCompat.beginSection(tag);
        }
    }

    public static void endSection() {
        if (enabled) {
            TraceCompat.endSection();
        }
    }
}
