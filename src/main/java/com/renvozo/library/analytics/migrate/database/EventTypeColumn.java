/*
 * Adds the event_type column with default '1' to an existing t_event table, used by the version 8
 * upgrade.
 */
package com.renvozo.library.analytics.migrate.database;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

public class EventTypeColumn implements BaseColumns {

    public static void addEventTypeColumn(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE t_event ADD COLUMN event_type TEXT NOT NULL DEFAULT '1'");
    }
}
