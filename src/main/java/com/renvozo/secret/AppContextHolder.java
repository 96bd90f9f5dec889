/*
 * Keeps one shared static Context that the native library loader checks first.
 */
package com.renvozo.secret;

import android.content.Context;

public class AppContextHolder {
    protected static  Context context = null;

}
