/*
 * Keeps the local analytics SQLite store and reads it back for upload. loadSessions fills one
 * ReportPacket, built from the given UploadConfig, in a fixed order. It reads sessions whose times
 * are complete and ordered, then the events (with their parameters) and launches that join to such
 * sessions, then each loaded session's pages and Wi‑Fi records. onCreate, onDowngrade, the oldest
 * upgrade cases and the upgrade failure path all rebuild the schema through createTablesSafely.
 * Other upgrades step one version at a time through migrate inside a single transaction.
 */
package com.renvozo.library.analytics.migrate.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.renvozo.library.analytics.migrate.model.EventInfo;
import com.renvozo.library.analytics.migrate.model.EventSessionEntity;
import com.renvozo.library.analytics.migrate.model.LaunchEntity;
import com.renvozo.library.analytics.migrate.model.PageEntity;
import com.renvozo.library.analytics.migrate.model.ReportPacket;
import com.renvozo.library.analytics.migrate.model.SessionEntity;
import com.renvozo.library.analytics.migrate.model.SessionPages;
import com.renvozo.library.analytics.sdk.model.WifiEntity;
import com.renvozo.library.analytics.migrate.upload.UploadConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "AnalyticsSdk.db";
    /**
     * Raising this above 14 needs a new case in migrate. Case 13 currently ends at 14, and
     * versions at or past 14 fall to the default branch with no change.
     */
    private static final int DATABASE_VERSION = 14;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * The page and Wi‑Fi lookups at the end loop over packet.getSessions(), so the session query
     * has to run before them. The events, launches and params have no such dependency on the
     * packet.
     */
    public ReportPacket loadSessions(UploadConfig config) {

        // Opening the database here is also what makes SQLiteOpenHelper run onCreate, onUpgrade or
        // onDowngrade when the stored version differs from DATABASE_VERSION.
        SQLiteDatabase db = getWritableDatabase();

        ReportPacket packet = new ReportPacket(config);

        Cursor cursor;

        // A session qualifies only with an id, both times and end_time >= start_time, so a session
        // whose end_time is still NULL is left out. Example: start 1000 and end 900 is skipped,
        // while start 1000 and end 1000 is kept.
        cursor = db.rawQuery("SELECT * FROM t_session WHERE " +
                "session_id IS NOT NULL AND " +
                "start_time IS NOT NULL AND " +
                "end_time IS NOT NULL AND " +
                "end_time >= start_time",
                null
        );
        {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    SessionEntity entity = new SessionEntity();
                    entity.sessionId = cursor.getString(cursor.getColumnIndex("session_id"));
                    entity.startTime = cursor.getLong(cursor.getColumnIndex("start_time"));
                    entity.endTime = cursor.getLong(cursor.getColumnIndex("end_time"));
                    entity.appVersion = cursor.getString(cursor.getColumnIndex("app_version"));
                    entity.network = cursor.getString(cursor.getColumnIndex("network"));
                    entity.abCodes = cursor.getString(cursor.getColumnIndex("ab_codes"));
                    packet.addSession(entity);
                }
                cursor.close();
            }
        }

        // The join repeats the session checks, so an event is read only when its session passes
        // the same test as above. If two t_session rows share a session_id, the join returns that
        // event once for each of them.
        cursor = db.rawQuery(
                "SELECT events._id, events.event_id, events.session_id, events.start_time, events.duration, events.event_type " +
                        "FROM t_event AS events " +
                        "INNER JOIN t_session AS sessions " +
                        "ON events.session_id = sessions.session_id " +
                        "WHERE " +
                        "events.event_id IS NOT NULL " +
                        "AND " +
                        "events.start_time IS NOT NULL " +
                        "AND " +
                        "sessions.start_time IS NOT NULL " +
                        "AND " +
                        "sessions.end_time IS NOT NULL " +
                        "AND " +
                        "sessions.end_time >= sessions.start_time",
                null
        );
        {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    EventSessionEntity entity = new EventSessionEntity();
                    // The row id is kept because parameters point at the event row through it, not
                    // only through event_id.
                    entity.rowId = cursor.getLong(cursor.getColumnIndex("_id"));
                    entity.eventId = cursor.getString(cursor.getColumnIndex("event_id"));
                    entity.sessionId = cursor.getString(cursor.getColumnIndex("session_id"));
                    entity.startTime = cursor.getLong(cursor.getColumnIndex("start_time"));
                    entity.duration = cursor.getDouble(cursor.getColumnIndex("duration"));
                    entity.label = cursor.getString(cursor.getColumnIndex("event_type"));
                    // Parameters match on event_minor_id holding the event's _id together with
                    // event_id, the same pair that trigger_auto_delete_param deletes by. The id is
                    // concatenated into a string because selection arguments are strings.
                    Cursor c = db.rawQuery("SELECT * FROM t_param WHERE event_minor_id = ? AND event_id = ?", new String[]{"" + entity.rowId, entity.eventId});
                    if (c != null) {
                        while (c.moveToNext()) {
                            EventInfo data = new EventInfo();
                            // param_name is stored in eventId and param_value in eventName.
                            data.eventId = c.getString(c.getColumnIndex("param_name"));
                            data.eventName = c.getString(c.getColumnIndex("param_value"));
                            entity.events.add(data);
                        }
                        c.close();
                    }
                    packet.addEvent(entity);
                }
                cursor.close();
            }
        }

        // Launches with a duration of 0 or less are dropped, and the same session checks apply
        // through the join.
        cursor = db.rawQuery(
                "SELECT " +
                        "launches.session_id, " +
                        "launches.start_time, " +
                        "launches.duration, " +
                        "launches.source " +
                        "FROM t_launch AS launches " +
                        "INNER JOIN t_session AS sessions " +
                        "ON launches.session_id = sessions.session_id " +
                        "WHERE " +
                        "launches.session_id IS NOT NULL " +
                        "AND " +
                        "launches.start_time IS NOT NULL " +
                        "AND launches.duration > 0 " +
                        "AND " +
                        "sessions.start_time IS NOT NULL " +
                        "AND " +
                        "sessions.end_time IS NOT NULL " +
                        "AND " +
                        "sessions.end_time >= sessions.start_time",
                null
        );
        {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    LaunchEntity entity = new LaunchEntity();
                    entity.sessionId = cursor.getString(cursor.getColumnIndex("session_id"));
                    entity.startTime = cursor.getLong(cursor.getColumnIndex("start_time"));
                    entity.duration = cursor.getDouble(cursor.getColumnIndex("duration"));
                    entity.source = cursor.getString(cursor.getColumnIndex("source"));
                    packet.addLaunch(entity);
                }
                cursor.close();
            }
        }

        // session_id is never null here because the first query excluded null ids, so
        // String.valueOf always binds the real id rather than the text "null".
        for (SessionEntity c : packet.getSessions()) {
            cursor = db.rawQuery(
                    "SELECT " +
                            "pages.session_id, " +
                            "pages.page_id, " +
                            "pages.start_time, " +
                            "pages.end_time " +
                            "FROM t_page AS pages " +
                            "INNER JOIN t_session AS sessions " +
                            "ON pages.session_id = sessions.session_id " +
                            "WHERE pages.session_id = ? AND pages.start_time IS NOT NULL " +
                            "AND " +
                            "sessions.start_time IS NOT NULL " +
                            "AND " +
                            "sessions.end_time IS NOT NULL " +
                            "AND " +
                            "sessions.end_time >= sessions.start_time",
                    new String[]{String.valueOf(c.sessionId)}
            );
            if (cursor != null) {
                // A SessionPages is added for every session whose cursor opens, even when it has
                // no page rows, so such a session still contributes an empty list.
                SessionPages p = new SessionPages();
                p.sessionId = c.sessionId;
                while (cursor.moveToNext()) {
                    PageEntity entity = new PageEntity();
                    entity.sessionId = c.sessionId;
                    entity.pageId = cursor.getString(cursor.getColumnIndex("page_id"));
                    entity.startTime = cursor.getLong(cursor.getColumnIndex("start_time"));
                    entity.endTime = cursor.getLong(cursor.getColumnIndex("end_time"));
                    p.pages.add(entity);
                }
                packet.addPage(p);
                cursor.close();
            }

            // A null result means the session has no Wi‑Fi rows, and nothing is added for it.
            Collection<WifiEntity> wifis = queryWifiRecords(db, c);
            if (wifis != null) {
                packet.addWifiEntities(wifis);
            }
        }
        return packet;
    }

    /**
     * Column positions are looked up once before the loop, and each record takes its sessionId
     * from the session argument rather than from the row. An empty result is returned as null so
     * the caller can skip it.
     */
    private Collection<WifiEntity> queryWifiRecords(SQLiteDatabase db, SessionEntity c) {
        Cursor cursor;
        cursor = db.rawQuery(
                "SELECT " +
                        "session_id, " +
                        "name, " +
                        "time " +
                        "FROM t_wifi " +
                        "WHERE " +
                        "session_id = ?",
                new String[]{String.valueOf(c.sessionId)}
        );
        if (cursor != null) {
            List<WifiEntity> wifis = new ArrayList<WifiEntity>();
            int ssidIndex = cursor.getColumnIndex("name");
            int timeIndex = cursor.getColumnIndex("time");
            while (cursor.moveToNext()) {
                WifiEntity wifi = new WifiEntity();
                wifi.sessionId = c.sessionId;
                wifi.name = cursor.getString(ssidIndex);
                wifi.time = cursor.getLong(timeIndex);
                wifis.add(wifi);
            }
            cursor.close();

            return wifis.isEmpty() ? null : wifis;
        }
        return null;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTablesSafely(db);
    }

    /**
     * Table names are collected first and the catalog cursor is closed before any drop runs.
     * Dropping a table in SQLite also drops its triggers, so createTablesSafely can create all
     * triggers again without a name clash.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // 降级时删除所有非系统表，然后重建数据表
        Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
        List<String> tables = new ArrayList<String>();
        while (cursor.moveToNext()) {
            tables.add(cursor.getString(0));
        }
        cursor.close();
        for (String table : tables) {
            // Internal tables such as sqlite_sequence, which AUTOINCREMENT uses, cannot be
            // dropped, so they are passed over.
            if (table.startsWith("sqlite_")) {
                // 此为系统表，不做改变
                continue;
            }
            db.execSQL("DROP TABLE IF EXISTS " + table);
            Log.d("DatabaseHelper", "Clear database with:" + table);
        }
        createTablesSafely(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The upgrade runs in a single transaction. If any step fails, the tables are recreated
        // instead, and that rebuild is marked successful, so it is committed when the
        // transaction ends.
        db.beginTransaction();
        try {
            migrate(db, oldVersion, newVersion);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            // This drops and recreates all eight tables, so any stored analytics data is discarded
            // on the failure path. Errors inside the rebuild are printed, not thrown.
            createTablesSafely(db);
            db.setTransactionSuccessful();
        } finally {
            endTransactionSafely(db);
        }
    }

    /**
     * Applies the change for oldVersion, then calls itself with the next version, and the guard at
     * the top ends the chain. Example: from 11 to 14, case 11 runs, then 12, then 13, and
     * migrate(db, 14, 14) returns at once.
     */
    private void migrate(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion >= newVersion) {
            return;
        }
        switch (oldVersion) {
            // 每个版本升级完成后递归升级到下一版本
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                // 直接重建数据表
                createTablesSafely(db);
                // There is no recursion after a rebuild: createTables already makes the latest
                // layout, so later ALTER TABLE ADD COLUMN steps would hit existing columns.
                break;
            // The event_type column added here carries the default '1' so existing event rows
            // satisfy NOT NULL, which SQLite requires when adding a NOT NULL column.
            case 8:
                SessionSchemaMigration.addSessionColumns(db);
                EventTypeColumn.addEventTypeColumn(db);
                EventTypeTable.createEventTypeTable(db);

                migrate(db, 9, newVersion);
                break;
            // t_monitor_event is created here without error_code or g_uuid. Cases 10 and 13 add
            // those columns, so the steps must run in order.
            case 9:
                MonitorEventTable.createMonitorEventTable(db);
                migrate(db, 10, newVersion);
                break;
            case 10:
                MonitorEventTable.addErrorCodeColumn(db);
                migrate(db, 11, newVersion);
                break;
            case 11:
                WifiTableSchema.createWifiTable(db);
                SessionSchemaMigration.addAbCodesAndWifiTrigger(db);
                migrate(db, 12, newVersion);
                break;
            case 12:
                LaunchSourceColumn.addSourceColumn(db);
                migrate(db, 13, newVersion);
                break;
            // Here g_uuid is added without NOT NULL, while a fresh build declares it NOT NULL, so
            // upgraded and freshly created databases differ on this column.
            case 13:
                MonitorEventTable.addGUuidColumn(db);
                migrate(db, 14, newVersion);
                break;
            // Reached when oldVersion has no step listed, such as 14 or higher.
            default:
                break;
        }
    }


    /**
     * Any exception is printed and swallowed, so callers carry on even when the schema was only
     * partly built.
     */
    private void createTablesSafely(SQLiteDatabase db) {
        try {
            createTables(db);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The DROP statements must come first because CREATE TRIGGER here has no IF NOT EXISTS.
     * Dropping t_session and t_event removes their old triggers, so recreating them does not fail.
     */
    private void createTables(SQLiteDatabase db) {

        // 创建表前先删除可能已存在的表
        db.execSQL("DROP TABLE IF EXISTS t_wifi");
        db.execSQL("DROP TABLE IF EXISTS t_session");
        db.execSQL("DROP TABLE IF EXISTS t_event");
        db.execSQL("DROP TABLE IF EXISTS t_launch");
        db.execSQL("DROP TABLE IF EXISTS t_param");
        db.execSQL("DROP TABLE IF EXISTS t_page");
        db.execSQL("DROP TABLE IF EXISTS t_event_type");
        db.execSQL("DROP TABLE IF EXISTS t_monitor_event");

        // session table
        db.execSQL("CREATE TABLE IF NOT EXISTS t_session(_id INTEGER PRIMARY KEY AUTOINCREMENT,session_id TEXT NOT NULL,start_time INTEGER NOT NULL,end_time INTEGER DEFAULT NULL,state INTEGER DEFAULT 0,app_version TEXT,network TEXT,ab_codes TEXT)");

        // event table
        db.execSQL("CREATE TABLE IF NOT EXISTS t_event(_id INTEGER PRIMARY KEY AUTOINCREMENT,session_id TEXT NOT NULL,event_id TEXT NOT NULL,start_time INTEGER NOT NULL,end_time INTEGER NOT NULL,duration DOUBLE DEFAULT 0,event_type TEXT NOT NULL DEFAULT '1')");

        // launch table
        db.execSQL("CREATE TABLE IF NOT EXISTS t_launch(_id INTEGER PRIMARY KEY AUTOINCREMENT,start_time INTEGER NOT NULL,end_time INTEGER NOT NULL,session_id TEXT NOT NULL, duration DOUBLE DEFAULT 0,source TEXT )");

        // param table
        db.execSQL("CREATE TABLE IF NOT EXISTS t_param(_id INTEGER PRIMARY KEY AUTOINCREMENT,param_name TEXT NOT NULL,param_value TEXT NOT NULL,event_id TEXT NOT NULL,event_minor_id INTEGER NOT NULL)");

        // page table
        db.execSQL("CREATE TABLE IF NOT EXISTS t_page(_id INTEGER PRIMARY KEY AUTOINCREMENT,session_id TEXT NOT NULL, page_id TEXT NOT NULL, start_time INTEGER NOT NULL,end_time INTEGER DEFAULT NULL)");

        // wifi table
        db.execSQL("CREATE TABLE IF NOT EXISTS t_wifi(_id INTEGER PRIMARY KEY AUTOINCREMENT,session_id TEXT NOT NULL, name TEXT DEFAULT NULL, time INTEGER DEFAULT NULL)");

        // event_type table
        db.execSQL("CREATE TABLE IF NOT EXISTS t_event_type(_id INTEGER PRIMARY KEY AUTOINCREMENT,event_id TEXT NOT NULL)");

        // monitor_event table
        db.execSQL("CREATE TABLE IF NOT EXISTS t_monitor_event(_id INTEGER PRIMARY KEY AUTOINCREMENT,app_key TEXT NOT NULL,sdk_version TEXT NOT NULL,app_version TEXT NOT NULL,network TEXT NOT NULL,carrier TEXT NOT NULL,device_model TEXT NOT NULL,language TEXT NOT NULL,channel TEXT NOT NULL,imei TEXT NOT NULL,android_id TEXT NOT NULL,iccid TEXT NOT NULL,g_uuid TEXT NOT NULL,mac_addr TEXT NOT NULL,http_code INTEGER,resp_code TEXT,elapse_time DOUBLE,is_connect INTEGER,type INTEGER NOT NULL,event_id TEXT,time DOUBLE,params TEXT,error_code INTEGER NOT NULL DEFAULT '0')");

        // 删除 trigger
        db.execSQL("CREATE TRIGGER trigger_auto_delete_event AFTER DELETE ON t_session BEGIN DELETE FROM t_event WHERE session_id = OLD.session_id; END");
        // Deleting a session removes its events, launches, pages and Wi‑Fi rows through these
        // triggers. Each event deleted that way fires the t_event trigger below, which removes
        // that event's params.
        db.execSQL("CREATE TRIGGER trigger_auto_delete_launch AFTER DELETE ON t_session BEGIN DELETE FROM t_launch WHERE session_id = OLD.session_id; END");
        db.execSQL("CREATE TRIGGER trigger_auto_delete_page AFTER DELETE ON t_session BEGIN DELETE FROM t_page WHERE session_id =  OLD.session_id; END");
        db.execSQL("CREATE TRIGGER trigger_auto_delete_wifi AFTER DELETE ON t_session BEGIN DELETE FROM t_wifi WHERE session_id =  OLD.session_id; END");
        db.execSQL("CREATE TRIGGER trigger_auto_delete_param AFTER DELETE ON t_event BEGIN DELETE FROM t_param WHERE event_id = OLD.event_id AND event_minor_id = OLD._id; END");
    }

    /**
     * Keeps an error from endTransaction from escaping onUpgrade's finally block.
     */
    private static void endTransactionSafely(SQLiteDatabase db) {
        try {
            db.endTransaction();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
