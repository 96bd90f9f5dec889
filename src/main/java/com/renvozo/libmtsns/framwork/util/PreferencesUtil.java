package com.renvozo.libmtsns.framwork.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Opens the preference files the platforms keep their sessions in.
 */
public class PreferencesUtil {

    /**
     * The same name returns the same SharedPreferences object within the process, so every caller
     * shares one file.
     */
    public static SharedPreferences getSharedPreferences(Context context, String name, int mode) {
        return context.getSharedPreferences(name, mode);
    }
}
