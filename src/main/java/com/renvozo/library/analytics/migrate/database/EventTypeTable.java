/*
 * Creates t_event_type if it is absent, with the same definition a fresh build uses, for the
 * version 8 upgrade.
 */
package com.renvozo.library.analytics.migrate.database;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

public class EventTypeTable implements BaseColumns {

    public static void createEventTypeTable(SQLiteDatabase db) {
        // event_type table
        db.execSQL("CREATE TABLE IF NOT EXISTS t_event_type(_id INTEGER PRIMARY KEY AUTOINCREMENT,event_id TEXT NOT NULL)");
    }
}
