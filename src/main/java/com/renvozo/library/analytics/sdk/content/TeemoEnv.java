/*
 * Static helpers for locating SDK storage: the app data directory, shared-preferences files and a
 * directory on external storage, with debugMode selecting directory names.
 */
package com.renvozo.library.analytics.sdk.content;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.support.annotation.Nullable;

import java.io.File;

public final class TeemoEnv {

    public static boolean debugMode = false;

    /**
     * Computed once when the class loads, from debugMode's initial value of false, so it is
     * teemo_test; setting debugMode later does not change it, although getTeemoDir does follow it.
     */
    static final String dirName = debugMode ? "teemo" : "teemo_test";

    public static class StoragePaths {

        /**
         * The first Context's data directory, reused for all later calls.
         */
        private static String cachedDataDir;

        public static File getSharedPrefsFile(Context context, String name) {
            String dataDir = getDataDir(context);
            String prefsDir = dataDir + File.separator + "shared_prefs";
            return new File(prefsDir, name);
        }

        public static String getDataDir(Context context) {
            if (cachedDataDir == null) {
                cachedDataDir = context.getApplicationInfo().dataDir;
            }
            return cachedDataDir;
        }

        public static boolean isExternalStorageMounted() {
            try {
                return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Nullable
        public static SharedPreferences getExistingSharedPrefs(Context context, String name) {
            // Checks for the XML file first, so a preferences set that was never written returns
            // null instead of an empty SharedPreferences.
            File xml = getSharedPrefsFile(context, name + ".xml");
            if (!xml.exists()) {
                return null;
            }
            return context.getSharedPreferences(name, Context.MODE_PRIVATE);
        }

        public static String getExternalStorageDir() {
            String dir = null;
            try {
                if (isExternalStorageMounted()) {
                    // Null unless storage is mounted; any exception also yields null.
                    dir = Environment.getExternalStorageDirectory().getAbsolutePath();
                }
            } catch (Exception e) {
                e.printStackTrace();
                dir = null;
            }
            return dir;
        }

        public static String getTeemoDir() {
            String extern = getExternalStorageDir();
            if (extern != null && extern.length() != 0) {
                StringBuilder sb = new StringBuilder();
                sb.append(extern);
                sb.append(File.separator);
                // Example: with external root /sdcard and debugMode false, this returns
                // /sdcard/.teemo; it returns null when no external directory is available.
                sb.append(debugMode ? "teemo" : ".teemo");
                return sb.toString();
            }
            return null;
        }

    }
}
