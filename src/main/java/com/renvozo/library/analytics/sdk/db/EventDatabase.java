/*
 * Owns the single SQLite helper for the events and sessions tables at schema version 5. Callers
 * get database handles through getReadable and getWritable. The helper creates both tables on a
 * fresh install and otherwise upgrades one version at a time: step 2 creates sessions and migrates
 * event rows, step 3 adds the geo column, step 4 changes nothing, step 5 adds the priority column.
 * Upgrading from 3, and any downgrade, discard existing data and rebuild. CachedEvent holds rows
 * in memory during the step-2 migration.
 */
package com.renvozo.library.analytics.sdk.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.renvozo.library.analytics.sdk.logging.TeemoLogger;

import java.util.ArrayList;
import java.util.List;

class EventDatabase {
    /**
     * Created on the first getInstance call with that caller's context; later contexts are
     * ignored.
     */
    private static EventDatabase instance;
    private final EventDbHelper helper;

    private EventDatabase(Context context, String name) {
        // Raising this number requires a matching step in onUpgrade.
        this.helper = new EventDbHelper(context, name, null, 5);
    }

    static synchronized EventDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new EventDatabase(context, "teemo.db");
        }
        return instance;
    }

    /**
     * The helper opens the file lazily, so onCreate, onUpgrade or onDowngrade run during the first
     * of these calls.
     */
    SQLiteDatabase getReadable() {
        return this.helper.getReadableDatabase();
    }

    SQLiteDatabase getWritable() {
        return this.helper.getWritableDatabase();
    }

    /**
     * Reads only columns present in old schemas; getColumnIndexOrThrow throws if one is missing,
     * which the step-2 catch in onUpgrade handles.
     */
    private static class CachedEvent {
        private long rowId;
        private String eventId;
        private int eventType;
        private String eventSource;
        private long time;
        private int duration;
        private String params;
        private String deviceInfo;

        public CachedEvent(Cursor c) {
            this.rowId = c.getLong(c.getColumnIndexOrThrow("_id"));
            this.eventId = c.getString(c.getColumnIndexOrThrow("event_id"));
            this.eventType = c.getInt(c.getColumnIndexOrThrow("event_type"));
            this.eventSource = c.getString(c.getColumnIndexOrThrow("event_source"));
            this.time = c.getLong(c.getColumnIndexOrThrow("time"));
            this.duration = c.getInt(c.getColumnIndexOrThrow("duration"));
            this.params = c.getString(c.getColumnIndexOrThrow("params"));
            this.deviceInfo = c.getString(c.getColumnIndexOrThrow("device_info"));
        }
    }

    private class EventDbHelper extends SQLiteOpenHelper {
        EventDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        /**
         * Lists the same columns as the provider's whitelist and as the upgrade steps add, so
         * fresh and upgraded databases end up with matching columns.
         */
        private void createEventsTable(SQLiteDatabase db) {
            StringBuilder sb = new StringBuilder();
            sb.append("CREATE TABLE ").append("events").append(" ( ")
                    .append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
                    .append("event_id").append(" TEXT NOT NULL DEFAULT '', ")
                    .append("event_type").append(" INTEGER NOT NULL DEFAULT 0, ")
                    .append("event_source").append(" TEXT NOT NULL DEFAULT 0, ")
                    .append("time").append(" INTEGER NOT NULL DEFAULT 0, ")
                    .append("duration").append(" INTEGER NOT NULL DEFAULT 0, ")
                    .append("params").append(" TEXT NOT NULL DEFAULT '', ")
                    .append("device_info").append(" TEXT NOT NULL DEFAULT '', ")

                    .append("session_id").append(" INTEGER NOT NULL DEFAULT 0, ")
                    .append("event_persistent").append(" BOOL NOT NULL DEFAULT 0, ")
                    .append("event_log_id").append(" INTEGER NOT NULL DEFAULT 0, ")
                    .append("switch_state").append(" TEXT NOT NULL DEFAULT '', ")
                    .append("permission_state").append(" TEXT NOT NULL DEFAULT '', ")
                    .append("bssid").append(" TEXT NOT NULL DEFAULT 'no_wifi', ")
                    .append("geo_location_info").append(" TEXT NOT NULL DEFAULT '',")
                    .append("event_priority").append(" INTEGER NOT NULL DEFAULT 0 ")
                    .append(" );");
            db.execSQL(sb.toString());
        }

        private void createSessionsTable(SQLiteDatabase db) {
            StringBuilder sb = new StringBuilder();
            sb.append("CREATE TABLE ").append("sessions").append("(")
                    .append("session_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
                    .append("session_value").append(" TEXT NOT NULL DEFAULT ''")
                    .append(");");
            db.execSQL(sb.toString());
        }

        // Adds the v2 columns and rewrites the last 500 events, turning the old session
        // marker events (-101 start, -102 end) into rows of the sessions table
        private void migrateToV2(SQLiteDatabase db) {
            db.execSQL("ALTER TABLE events ADD COLUMN session_id INTEGER NOT NULL DEFAULT 0;");
            db.execSQL("ALTER TABLE events ADD COLUMN event_persistent BOOL NOT NULL DEFAULT 0;");
            db.execSQL("ALTER TABLE events ADD COLUMN event_log_id INTEGER NOT NULL DEFAULT 0;");
            db.execSQL("ALTER TABLE events ADD COLUMN switch_state TEXT NOT NULL DEFAULT '';");
            db.execSQL("ALTER TABLE events ADD COLUMN permission_state TEXT NOT NULL DEFAULT '';");
            db.execSQL("ALTER TABLE events ADD COLUMN bssid TEXT NOT NULL DEFAULT 'no_wifi';");
            // The offset is count minus 500, so 800 rows keep rows 301 to 800 by _id, while 320
            // rows give a negative offset that SQLite treats as 0, keeping all of them.
            Cursor c =
                    db.rawQuery(
                    "SELECT * from events ORDER BY _id ASC LIMIT 500 offset (SELECT count(_id) from events)-500",
                            null);
            // Rows are copied to memory because the table is emptied before they are written back.
            ArrayList<EventDatabase.CachedEvent> keptEvents = new ArrayList(c.getCount());
            while (c.moveToNext()) {
                keptEvents.add(new EventDatabase.CachedEvent(c));
            }
            c.close();
            db.execSQL("DELETE from events");
            // 0 marks no open session: events before the first start marker or after an end marker
            // get session_id 0.
            long sessionId = 0L;
            int i = 0;
            for (int n = keptEvents.size(); i < n; i++) {
                EventDatabase.CachedEvent evt = keptEvents.get(i);
                if (evt.eventType == -101) {
                    String sessionInfo = evt.eventId;
                    ContentValues values = new ContentValues();
                    values.put("session_value", sessionInfo);
                    // insert returns the new session row id, which the following events take.
                    sessionId = db.insert("sessions", null, values);
                } else if (evt.eventType == -102) {
                    ContentValues values = new ContentValues();
                    values.put("session_value", "");
                    // An end marker still adds an empty session row, but sessionId resets so later
                    // events are not attached to it.
                    db.insert("sessions", null, values);
                    sessionId = 0L;
                } else {
                    ContentValues values = new ContentValues();
                    values.put("event_id", evt.eventId);
                    values.put("event_type", Integer.valueOf(evt.eventType));
                    values.put("event_source", evt.eventSource);
                    values.put("time", Long.valueOf(evt.time));
                    values.put("duration", Integer.valueOf(evt.duration));
                    values.put("params", evt.params);
                    values.put("device_info", evt.deviceInfo);
                    // event_persistent, switch_state, permission_state and bssid are not copied
                    // and take their column defaults.
                    values.put("session_id", Long.valueOf(sessionId));
                    // Every migrated event gets the current elapsed time, not a value derived from
                    // its original time column.
                    values.put("event_log_id", Long.valueOf(EventStoreManager.getElapsedRealtime()));
                    db.insert("events", null, values);
                }
            }
        }

        private void addGeoLocationColumn(SQLiteDatabase db) {
            db.execSQL("ALTER TABLE events ADD COLUMN geo_location_info TEXT NOT NULL DEFAULT '';");
        }

        private void addEventPriorityColumn(SQLiteDatabase db) {
            db.execSQL("ALTER TABLE events ADD COLUMN event_priority INTEGER NOT NULL DEFAULT 0;");
        }

        /**
         * Creates both tables at the current schema, so no upgrade step runs for a new file.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            createEventsTable(db);
            createSessionsTable(db);
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Names are read into a list and the cursor closed before any table is dropped.
            Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
            List<String> tableNameList = new ArrayList();
            while (c.moveToNext()) {
                tableNameList.add(c.getString(0));
            }
            c.close();
            for (String tn : tableNameList) {
                // Tables prefixed sqlite_ or android_ are system tables such as android_metadata
                // and are left in place.
                if ((!tn.startsWith("sqlite_")) && (!tn.startsWith("android_"))) {
                    db.execSQL("DROP TABLE IF EXISTS " + tn);
                    TeemoLogger.info("EventDatabaseHelper", "Clear database with:" + tn);
                }
            }
            // Recreates empty tables at the current schema, so all data is lost on downgrade.
            onCreate(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // From version 3 both tables are rebuilt at the current schema, dropping all rows; the
            // return skips the step loop, whose later steps would add columns that already exist.
            if (oldVersion == 3) {
                db.execSQL("DROP TABLE IF EXISTS events");
                createEventsTable(db);

                db.execSQL("DROP TABLE IF EXISTS sessions");
                createSessionsTable(db);

                return;
            }
            // Runs each step from oldVersion+1 to newVersion: going from 1 to 5 runs steps 2, 3, 4
            // and 5.
            for (int verFrom = oldVersion; verFrom < newVersion; ) {
                int verTo = verFrom + 1;
                TeemoLogger.info("EventDatabaseHelper", "====== upgrade_from_%d_to_%d ======", new Object[]{Integer.valueOf(verFrom), Integer.valueOf(verTo)});
                if (verTo == 2) {
                    createSessionsTable(db);
                    try {
                        migrateToV2(db);
                    } catch (Exception e) {
                        e.printStackTrace();
                        db.execSQL("DROP TABLE IF EXISTS events");
                        createEventsTable(db);
                        return;
                    }
                } else if (verTo == 3) {
                    addGeoLocationColumn(db);
                } else if (verTo == 4) {
                } else if (verTo == 5) {
                    addEventPriorityColumn(db);
                }
                TeemoLogger.info("EventDatabaseHelper", "====== end of upgrade_from_%d_to_%d ======", new Object[]{Integer.valueOf(verFrom), Integer.valueOf(verTo)});
                verFrom = verTo;
            }
        }
    }
}
