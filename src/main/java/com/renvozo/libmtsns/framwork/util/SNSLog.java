package com.renvozo.libmtsns.framwork.util;

import android.util.Log;

/**
 * Log output of the share library, under one tag.
 */
public class SNSLog {

    private static final String TAG = "SNSLog";

    public static void d(String msg) {
        // String.valueOf logs a null message as "null" instead of throwing.
        Log.d(TAG, String.valueOf(msg));
    }

    public static void log(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }
}
