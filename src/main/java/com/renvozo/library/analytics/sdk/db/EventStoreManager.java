/*
 * Reads and writes analytics rows through the content provider at authority package name plus
 * ".analytics.EventDbProvider", with paths for events, sessions, event params and global params.
 * Inserts build ContentValues from an EventInfo plus static bssid, switch and permission states
 * set beforehand through setBssid and setStates. They return the row id parsed from the URI the
 * provider returns. Queries go through MethodAspect's hook using a join point built once in the
 * static initializer. Provider failures are logged and become 0, -1 or null.
 */
package com.renvozo.library.analytics.sdk.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.renvozo.boxxcam.aspect.MethodAspect;
import com.renvozo.library.analytics.sdk.content.TeemoContext;
import com.renvozo.library.analytics.sdk.logging.TeemoLogger;
import com.renvozo.library.analytics.sdk.model.EventInfo;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public final class EventStoreManager {
    private static final String TAG = "EventStoreManager";

    /**
     * Built by initJoinPoints when the class loads; queryEvents combines it with each call's
     * arguments.
     */
    private static JoinPoint.StaticPart queryJoinPoint;

    private static String switchState = null;
    private static String permissionState = null;
    /**
     * Defaults to "no_wifi", and setBssid restores that default for an empty value, so every
     * insert carries a bssid.
     */
    private static String bssid = "no_wifi";

    static {
        initJoinPoints();
    }

    /**
     * 清理旧数据
     */
    public static int trimOldEvents(@NonNull Context context) {
        // once the event count exceeds the limit (30 for internal test, else 1000),
        // delete the non-persistent events beyond the newest 4/5
        TeemoContext teemoContext = TeemoContext.getInstance();
        // Example with 1200 rows of which 100 are persistent: 1000 < 1200, the offset is 1200 * 4
        // / 5 = 960 with integer division, and the 1100 non-persistent ids, newest first, lose
        // their first 960. That deletes the oldest 140. LIMIT -1 means no limit in SQLite. With a
        // null TeemoContext the limit is 1000.
        String sql = (teemoContext != null && teemoContext.isInternalTest() ? 30 : 1000)
                + " < (   SELECT COUNT(_id) FROM events) AND _id IN (SELECT _id FROM events WHERE event_persistent=0 ORDER BY _id DESC  LIMIT -1 OFFSET ((SELECT COUNT(_id) FROM events) * 4 / 5))";

        TeemoLogger.debug(TAG, sql);
        return deleteEvents(context, sql, null);
    }

    public static int updateSessionValue(@NonNull Context context, long sessionId, String sessionValue) {
        ContentResolver cr = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("session_value", sessionValue);
        int res = 0;
        try {
            // Returns the number of sessions updated, or 0 when the provider throws.
            res = cr.update(
                    getSessionsUri(context),
                    values,
                    "session_id=?",
                    new String[] {
                            String.valueOf(sessionId)
                    });
        } catch (Exception e) {
            TeemoLogger.error(TAG, e.toString());
            e.printStackTrace();
        }
        return res;
    }

    public static int deleteEvents(@NonNull Context context, String sel,
                                   String[] selectionArgs) {
        ContentResolver cr = context.getContentResolver();
        int res = 0;
        try {
            res = cr.delete(
                    getEventsUri(context),
                    sel,
                    selectionArgs);
        } catch (Exception e) {
            TeemoLogger.error(TAG, e.toString());
            e.printStackTrace();
        }
        return res;
    }

    public static long getElapsedRealtime() {
        // Nanoseconds on API 17 and later, milliseconds before that, so event_log_id values use
        // different units on older devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return SystemClock.elapsedRealtimeNanos();
        } else {
            return SystemClock.elapsedRealtime();
        }
    }

    /**
     * 插入event
     */
    public static long insertEvent(@NonNull Context context, EventInfo eventInfo) {
        ContentResolver cr = context.getContentResolver();
        long res = -1;

        try {
            ContentValues vs = buildEventValues(eventInfo);
            putLong(vs, "event_log_id", getElapsedRealtime());
            Uri insertUri = cr.insert(
                    getEventsUri(context),
                    vs);

            if (insertUri == null) {
                return -1;
            }

            String eventId = insertUri.getPathSegments().get(1);
            if (TextUtils.isEmpty(eventId)) {
                return -1;
            }
            res = Long.parseLong(eventId);

        } catch (Exception e) {
            TeemoLogger.error(TAG, e.toString());
            e.printStackTrace();
        }
        return res;
    }

    public static long insertSession(@NonNull Context context, String sessionValue) {
        ContentResolver cr = context.getContentResolver();
        long res = -1;

        try {
            ContentValues vs = new ContentValues();
            vs.put("session_value", sessionValue);
            Uri insertUri = cr.insert(
                    getSessionsUri(context),
                    vs);

            if (insertUri == null) {
                return -1;
            }

            String sessionId = insertUri.getPathSegments().get(1);
            if (TextUtils.isEmpty(sessionId)) {
                return -1;
            }
            res = Long.parseLong(sessionId);

        } catch (Exception e) {
            TeemoLogger.error(TAG, e.toString());
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Empty strings are left out, so those columns take the provider's defaults. app_start and
     * app_end get priority and persistent set to 1, which keeps them out of the trimOldEvents
     * deletion.
     */
    private static ContentValues buildEventValues(EventInfo event) {
        ContentValues vs = new ContentValues();
        putIfNotEmpty(vs, "event_id", event.getEventId());
        putInt(vs, "event_type", event.getEventType());
        putInt(vs, "event_source", event.getEventSource());
        putLong(vs, "time", event.getTime());
        putLong(vs, "duration", event.getDuration());
        putIfNotEmpty(vs, "params", event.getParams());
        putIfNotEmpty(vs, "device_info", event.getDeviceInfo());
        // 设置优先级
        putInt(vs, "event_priority", event.getEventId().equals("app_start")
                || event.getEventId().equals("app_end") ? 1 : 0);
        // 设置是否永久化
        putInt(vs, "event_persistent", event.getEventId().equals("app_start")
                || event.getEventId().equals("app_end") ? 1 : 0);

        // Null states are omitted; a value set by setStates is attached to every later insert
        // until it is changed.
        if (switchState != null) {
            putIfNotEmpty(vs, "switch_state", switchState);
        }
        if (permissionState != null) {
            putIfNotEmpty(vs, "permission_state", permissionState);
        }
        if (bssid != null && bssid.length() > 0) {
            putIfNotEmpty(vs, "bssid", bssid);
        }
        return vs;
    }

    public static Cursor queryEvents(@NonNull Context context,
                                     String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        ContentResolver cr = context.getContentResolver();
        Cursor cursor = null;
        try {
            Uri uri = getEventsUri(context);
            // The join point has no "this", the ContentResolver as target, and the five query
            // arguments.
            JoinPoint joinPoint = Factory.makeJP(queryJoinPoint, null, cr,
                    new Object[]{uri, projection, selection, selectionArgs, sortOrder});
            MethodAspect aspect = MethodAspect.getInstance();
            // The aspect receives the closure and runs the query when it proceeds into
            // EventQueryInvoker.run. Any exception is logged and the method returns null.
            cursor = (Cursor) aspect.hookContentResolverQuery(new EventQueryInvoker(new Object[]{
                    cr, uri, projection, selection, selectionArgs, sortOrder, joinPoint
            }).linkClosureAndJoinPoint(16));
        } catch (Exception e) {
            TeemoLogger.error(TAG, e.getMessage());
        }
        return cursor;
    }

    // Performs the actual query once the aspect proceeds.
    static final Cursor queryEventsWoven(ContentResolver contentResolver, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder, JoinPoint joinPoint){
        return contentResolver.query(uri, projection, selection, selectionArgs, sortOrder);
    }

    private static void putInt(ContentValues v, String key, int value) {
        v.put(key, value);
    }

    private static void putLong(ContentValues v, String key, long value) {
        v.put(key, value);
    }

    /**
     * Null and empty values are skipped alike.
     */
    private static void putIfNotEmpty(ContentValues v, String key, String value) {
        if (TextUtils.isEmpty(value)) {
            return;
        }
        v.put(key, value);
    }

    /**
     * 更新全局参数
     */
    public static void updateGlobalParams(@NonNull Context context, ContentValues values) {
        ContentResolver cr = context.getContentResolver();
        try {
            // No selection is given, so the provider decides which global-params rows the update
            // reaches.
            cr.update(getGlobalParamsUri(context), values, null, null);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    public static void updateEventParams(@NonNull Context context, String params, String value) {
        if (TextUtils.isEmpty(params)) {
            return;
        }

        ContentValues vs = new ContentValues(1);
        // The params argument is the column name; a null value is written as "".
        vs.put(params, value == null ? "" : value);
        ContentResolver cr = context.getContentResolver();
        try {
            cr.update(getEventParamsUri(context), vs, null, null);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    public static void setBssid(String bssidValue) {
        bssid = TextUtils.isEmpty(bssidValue) ? "no_wifi" : bssidValue;
    }

    public static void setStates(String sState, String pState) {
        // Either argument may be null, which leaves that column out of later inserts.
        switchState = sState;
        permissionState = pState;
    }

    /**
     * Opens the database directly rather than through the provider. It stays open: it is the one
     * the provider shares, whose queries on other threads would fail on a closed database.
     */
    public static long countEvents(@NonNull Context context, String selection, String[] selectionArgs) {
        SQLiteDatabase db = EventDatabase.getInstance(context).getReadable();
        // A null selection counts every row in the events table.
        return DatabaseUtils.queryNumEntries(db, "events", selection, selectionArgs);
    }


    private static Uri getEventsUri(@NonNull Context context) {
        // Every URI helper uses the same authority and differs only in the final path segment.
        return Uri.parse("content://" + context.getPackageName() + ".analytics.EventDbProvider"
                + "/" + "events");
    }

    private static Uri getSessionsUri(@NonNull Context context) {
        return Uri.parse("content://" + context.getPackageName() + ".analytics.EventDbProvider"
                + "/" + "sessions");
    }

    private static Uri getEventParamsUri(@NonNull Context context) {
        return Uri.parse("content://" + context.getPackageName() + ".analytics.EventDbProvider"
                + "/" + "eventsparams");
    }

    private static Uri getGlobalParamsUri(@NonNull Context context) {
        return Uri.parse("content://" + context.getPackageName() + ".analytics.EventDbProvider"
                + "/" + "appglobalparams");
    }
    /**
     * Describes a call to ContentResolver.query with its five parameter types, names and Cursor
     * return type; queryEvents pairs it with the live arguments.
     */
    private static  void initJoinPoints(){Factory localFactory = new Factory("EventStoreManager.java", EventStoreManager.class);queryJoinPoint = localFactory.makeSJP("method-call", localFactory.makeMethodSig("11", "query", "android.content.ContentResolver", "android.net.Uri:[Ljava.lang.String;:java.lang.String:[Ljava.lang.String;:java.lang.String", "uri:projection:selection:selectionArgs:sortOrder", "", "android.database.Cursor"), 199);}
}
