package com.renvozo.grace.http.utils;

import android.util.Log;

/**
 * Log output of the http library, written to the Android log.
 */
public class HttpLogger {

    /**
     * One shared instance. Every call goes straight to android.util.Log.
     */
    public static final HttpLogger logger = new HttpLogger();

    public void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public void exception(Exception e) {
        // Logged under a fixed tag, together with the stack trace.
        Log.e("grace-http", e.getMessage(), e);
    }
}
