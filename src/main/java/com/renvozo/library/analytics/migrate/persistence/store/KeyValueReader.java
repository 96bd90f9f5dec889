package com.renvozo.library.analytics.migrate.persistence.store;

import android.content.SharedPreferences;

import com.renvozo.library.analytics.migrate.upload.UploadConfig;
import com.renvozo.library.analytics.sdk.content.TeemoEnv;

/**
 * Reads values the old SDK kept in its SharedPreferences file named after the app key; with no
 * such file every read gives the default.
 */
class KeyValueReader {
    /**
     * Null when the old SDK left no file for this app key. Both getters then return the caller's
     * default.
     */
    private final SharedPreferences preferences;

    KeyValueReader(UploadConfig config) {
        preferences = TeemoEnv.StoragePaths.getExistingSharedPrefs(config.getContext(), config.getAppKey());
    }

    long getLong(String key, long defaultValue) {
        return preferences == null ? defaultValue : preferences.getLong(key, defaultValue);
    }

    String getString(String key, String defaultValue) {
        return preferences == null ? defaultValue : preferences.getString(key, defaultValue);
    }
}
