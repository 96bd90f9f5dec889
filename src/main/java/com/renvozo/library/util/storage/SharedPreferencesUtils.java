/*
 * Reads and writes string values in private SharedPreferences files named by a namespace, always
 * through the application context from BaseApplication.
 */
package com.renvozo.library.util.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.renvozo.library.application.BaseApplication;

/**
 * 描述： SharedPreferences 辅助类，用于简单键值对存储
 */
public class SharedPreferencesUtils {

    public static SharedPreferences getSharedPreferences(String name) {
        // MODE_PRIVATE limits the file to this app, and the application context keeps any caller's
        // Activity out of the lookup.
        return BaseApplication.getApplication().getApplicationContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static String getString(String namespace, String key, String defValue) {
        return getSharedPreferences(namespace).getString(key, defValue);
    }

    public static void putString(String namespace, String key, String value) {
        // apply (API 9 and later) writes to disk asynchronously without a result, while commit on
        // older versions writes synchronously on the calling thread.
        if (Build.VERSION.SDK_INT >= 9) {
            getSharedPreferences(namespace).edit().putString(key, value).apply();
        } else {
            getSharedPreferences(namespace).edit().putString(key, value).commit();
        }
    }


}
