/*
 * Creates the t_wifi table, holding a name and integer time per session_id; IF NOT EXISTS leaves
 * an existing table untouched on repeated calls.
 */
package com.renvozo.library.analytics.migrate.database;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

/**
 * 处理 WiFi 版本
 */

public class WifiTableSchema implements BaseColumns {

    public static void createWifiTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS t_wifi(_id INTEGER PRIMARY KEY AUTOINCREMENT,session_id TEXT NOT NULL, name TEXT DEFAULT NULL, time INTEGER DEFAULT NULL)");
    }


}
