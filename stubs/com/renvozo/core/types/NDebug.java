// Stand-in for com.renvozo.core.types.NDebug, the Java log front of the native types library
// (libmttypes), which is not in the tree: writes to android.util.Log.
package com.renvozo.core.types;

import android.util.Log;

/**
 * Log output of the native effect libraries.
 */
public class NDebug {

    private static final String TAG = "NDebug";

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
