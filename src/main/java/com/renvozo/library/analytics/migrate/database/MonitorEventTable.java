/*
 * Schema steps for t_monitor_event used by the upgrade chain. createMonitorEventTable makes the
 * version 9 table, and addErrorCodeColumn and addGUuidColumn add columns in versions 10 and 13.
 * The ALTER statements fail if their column already exists, so each must run once, after the table
 * exists.
 */
package com.renvozo.library.analytics.migrate.database;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

public class MonitorEventTable implements BaseColumns {

    public static void createMonitorEventTable(SQLiteDatabase db) {
        // monitor_event table
        db.execSQL("CREATE TABLE IF NOT EXISTS t_monitor_event(_id INTEGER PRIMARY KEY AUTOINCREMENT,app_key TEXT NOT NULL,sdk_version TEXT NOT NULL,app_version TEXT NOT NULL,network TEXT NOT NULL,carrier TEXT NOT NULL,device_model TEXT NOT NULL,language TEXT NOT NULL,channel TEXT NOT NULL,imei TEXT NOT NULL,android_id TEXT NOT NULL,iccid TEXT NOT NULL,mac_addr TEXT NOT NULL,http_code INTEGER,resp_code TEXT,elapse_time DOUBLE,is_connect INTEGER,type INTEGER NOT NULL,event_id TEXT,time DOUBLE,params TEXT)");
    }

    public static void addErrorCodeColumn(SQLiteDatabase db) {
        // The default '0' lets existing rows meet the NOT NULL constraint when the column is
        // added.
        String sql = "ALTER TABLE t_monitor_event ADD COLUMN error_code INTEGER NOT NULL DEFAULT '0'";
        db.execSQL(sql);
    }

    public static void addGUuidColumn(SQLiteDatabase db) {
        String sql = "ALTER TABLE t_monitor_event ADD COLUMN g_uuid TEXT";
        db.execSQL(sql);
    }
}
