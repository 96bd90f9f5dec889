/*
 * Schema steps that extend t_session: one adds text columns app_version and network, the other
 * adds ab_codes plus a trigger that deletes t_wifi rows sharing each deleted session's session_id.
 */
package com.renvozo.library.analytics.migrate.database;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

/**
 * 旧版 Session 表更新脚本
 */
public class SessionSchemaMigration implements BaseColumns {

    public static void addSessionColumns(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE t_session ADD COLUMN app_version TEXT");
        db.execSQL("ALTER TABLE t_session ADD COLUMN network TEXT");
    }

    /**
     * Neither step uses IF NOT EXISTS, so SQLite rejects a second run on the same database.
     */
    public static void addAbCodesAndWifiTrigger(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE t_session ADD COLUMN ab_codes TEXT");
        db.execSQL("CREATE TRIGGER trigger_auto_delete_wifi AFTER DELETE ON t_session BEGIN DELETE FROM t_wifi WHERE session_id =  OLD.session_id; END");

    }
}
