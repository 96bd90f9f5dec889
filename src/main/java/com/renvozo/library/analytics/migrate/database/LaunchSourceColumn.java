/*
 * Adds the nullable source column to t_launch during the version 12 upgrade.
 */
package com.renvozo.library.analytics.migrate.database;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

public class LaunchSourceColumn implements BaseColumns {

    public static void addSourceColumn(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE t_launch ADD COLUMN source TEXT");
    }
}
