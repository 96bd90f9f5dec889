/*
 * Builds content URIs whose authority is the app package name plus a fixed provider suffix,
 * caching that authority statically after the first call.
 */
package com.renvozo.library.analytics.core.provider;

import android.content.Context;

/**
 * Activity任务URI
 *
 */
public final class ActivityTaskUri {
    private static String sAuthority;

    static String getAuthority(Context context) {
        // Once cached, the authority from the first context is returned for every later context.
        if (sAuthority != null) {
            return sAuthority;
        }
        StringBuilder builder = new StringBuilder();
        builder.append(context.getPackageName());
        builder.append(".analytics.activityTaskProvider");
        sAuthority = builder.toString();
        return sAuthority;
    }

    public static String buildUri(Context context, String path) {
        return String.format("content://%s/%s", getAuthority(context), path);
    }
}
