/*
 * Content provider that stores analytics events and sessions in SQLite, and keeps global params,
 * event params and geo data in memory or in DeviceInfoCollector. onCreate sets the static
 * instance, opens the database and registers URI codes: 1 events, 2 one event by id, 3 event
 * params, 4 global params, 5 sessions, 6 geo info. It then inserts a new session row. insert links
 * each event to the newest session and stamps it with a log id and the current geo JSON, while
 * delete removes events and prunes orphan sessions. Unmatched URIs fall through to the events
 * table in insert, update and delete.
 */
package com.renvozo.library.analytics.sdk.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.renvozo.library.analytics.sdk.content.TeemoContext;
import com.renvozo.library.analytics.sdk.content.TeemoHolder;
import com.renvozo.library.analytics.sdk.db.column.ColumnValidator;
import com.renvozo.library.analytics.sdk.logging.TeemoLogger;

import java.util.HashMap;
import java.util.Set;

public class EventContentProvider
        extends ContentProvider {
    public static volatile EventContentProvider instance = null;
    public volatile TeemoHolder contentHub;
    /**
     * Constructed with -1, so match() returns -1 for unregistered URIs.
     */
    private final UriMatcher uriMatcher = new UriMatcher(-1);
    /**
     * Column whitelists passed to ColumnValidator before every events or sessions write.
     */
    private final HashMap<String, String> eventColumns = new HashMap();
    private final HashMap<String, String> sessionColumns = new HashMap();
    private EventDatabase dbHelper;
    /**
     * Both holders live only in memory, so their contents are lost when the process ends.
     */
    private AppGlobalParams globalParams = new AppGlobalParams();
    private DbRecord geoInfo = new DbRecord();

    /**
     * Returns defaultValue when the query parameter is absent; a non-integer such as limit=abc
     * throws IllegalArgumentException wrapping the NumberFormatException.
     */
    private int getIntParam(Uri uri, String name, int defaultValue) {
        String value = uri.getQueryParameter(name);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException igone) {
            throw new IllegalArgumentException("Integer required for " + name + " parameter but value '" + value +
                    "' was found " + "instead.", igone);
        }
    }

    /**
     * Reads the second path segment, so events/42 gives 42; a number too large for a long throws
     * IllegalArgumentException.
     */
    private long getCallId(Uri uri) {
        try {
            return Long.parseLong((String) uri.getPathSegments().get(1));
        } catch (NumberFormatException igone) {
            throw new IllegalArgumentException("Invalid call id in uri: " + uri, igone);
        }
    }

    /**
     * Only URIs of code 2 are narrowed: events/7 with selection "time>0" becomes "_id=7 AND
     * (time>0)", and the parentheses keep an OR in the caller's selection from escaping the id
     * filter.
     */
    private String eventSelection(Uri uri, String selection) {
        if (this.uriMatcher.match(uri) != 2) {
            return selection;
        }
        String idClause = "_id=" + getCallId(uri);
        return (selection == null || selection.length() == 0) ? idClause : idClause + " AND (" + selection + ")";
    }

    private Cursor queryEvents(@Nullable String selection, @Nullable String[] selectionArgs,
            @Nullable String sortOrder, int limit) {
        SQLiteDatabase database = this.dbHelper.getReadable();
        StringBuilder sb = new StringBuilder();
        // LEFT JOIN keeps events whose session_id has no sessions row, with null session columns;
        // both tables have session_id, so the cursor holds that column twice.
        sb.append("SELECT * FROM ").append("events")
                .append(" LEFT JOIN ").append("sessions")
                .append(" ON ").append("events").append('.').append("session_id")
                .append('=').append("sessions").append('.').append("session_id");
        // selection and sortOrder go in as SQL text; only selectionArgs are bound to ?
        // placeholders.
        if ((selection != null) && (selection.length() > 0)) {
            sb.append(" WHERE ");
            sb.append(selection);
        }
        if ((sortOrder != null) && (sortOrder.length() > 0)) {
            sb.append(" ORDER BY ");
            sb.append(sortOrder);
        }
        // A limit of 0 or less adds no LIMIT clause.
        if (limit > 0) {
            sb.append(" LIMIT ");
            sb.append(limit);
        }
        sb.append(";");

        return database.rawQuery(sb.toString(), selectionArgs);
    }

    private String getDeviceInfo() {
        long s = System.currentTimeMillis();
        String deviceInfo = DeviceInfoCollector.collectDeviceInfo(getContext());
        TeemoLogger.info("EventContentProvider", "TimeElapsed(%s):%sms", new Object[]{"getEventDeviceInfo",
                Long.valueOf(
                System.currentTimeMillis() - s)});
        return deviceInfo;
    }

    /**
     * Overridable so a subclass can supply another EventDatabase; onCreate calls it once.
     */
    protected EventDatabase createDbHelper(Context context) {
        return EventDatabase.getInstance(context);
    }

    @Override
    @Nullable
    public Bundle call(@NonNull String method, @Nullable String arg, @Nullable Bundle extras) {
        TeemoContext localTeemoContext = TeemoContext.getInstance();
        return localTeemoContext == null ? null : localTeemoContext.handleAction(localTeemoContext, method, arg,
                extras);
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        // Codes 5 and 6 reject deletes, code 4 removes the keys given in selectionArgs and ignores
        // selection, and every other code, including 3 and unmatched URIs, deletes events.
        switch (this.uriMatcher.match(uri)) {
            case 6:
            case 5:
                throw new UnsupportedOperationException("Teemo does not support delete for " + uri);
            case 4:
                int count = this.globalParams.removeKeys(selectionArgs);
                DeviceInfoCollector.putValue("global_params", this.globalParams.toString());
                return count;
        }
        SQLiteDatabase db = this.dbHelper.getWritable();
        int count;
        // Events go first so the orphan-session query below sees the remaining rows; with orphan
        // sessions 3, 5 and 8, ordering by id desc with offset 1 skips 8 and deletes 3 and 5.
        count = db.delete("events", eventSelection(uri, selection), selectionArgs);
        // Drop sessions no event refers to any more, always keeping the newest session
        db.execSQL(
                "delete FROM sessions WHERE session_id IN  (SELECT session_id FROM sessions WHERE session_id NOT " +
                        "IN (SELECT distinct session_id FROM events WHERE session_id NOT NULL ) ORDER BY session_id " +
                        "DESC limit -1 offset 1 );");

        // The count covers event rows only; pruned sessions are not counted.
        return count;
    }

    @Override
    @Nullable
    public String getType(@NonNull Uri uri) {
        // Codes 2 and 3 report the same item type; unmatched URIs throw.
        switch (this.uriMatcher.match(uri)) {
            case 1:
                return "vnd.android.cursor.dir/events";
            case 2:
                return "vnd.android.cursor.item/events";
            case 3:
                return "vnd.android.cursor.item/events";
            case 4:
                return "vnd.android.cursor.item/appglobalparam";
            case 5:
                return "vnd.android.cursor.item/sessions";
            case 6:
                return "vnd.android.cursor.item/geolocationinfo";
        }
        throw new IllegalArgumentException("Invalid URI: " + uri);
    }

    @Override
    @Nullable
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues initialValues) {
        if (initialValues == null) {
            return null;
        }
        // Codes 4 and 6 reject inserts, code 5 adds a session row, and every other code, unmatched
        // ones included, inserts an event.
        switch (this.uriMatcher.match(uri)) {
            case 4:
                throw new UnsupportedOperationException("Teemo does not support insert for " + uri);
            case 6:
                throw new UnsupportedOperationException("Teemo does not support insert for " + uri);
            case 5:
                SQLiteDatabase sessions = this.dbHelper.getWritable();
                ColumnValidator.validateColumns(this.sessionColumns, initialValues);
                long sessionId = sessions.insert("sessions", null, initialValues);
                // SQLiteDatabase.insert returns -1 on failure, which yields null here.
                if (sessionId > 0L) {
                    return ContentUris.withAppendedId(uri, sessionId);
                }
                return null;
        }

        // device_info is collected only for positive event types and only when the caller did not
        // supply one; types 0 or below keep the column default ''.
        Integer eventType = initialValues.getAsInteger("event_type");
        if ((eventType.intValue() > 0) && (!initialValues.keySet().contains("device_info"))) {
            initialValues.put("device_info", getDeviceInfo());
        }

        SQLiteDatabase db = this.dbHelper.getWritable();
        // Validation sees only the caller's columns; the puts after it overwrite any
        // caller-supplied session_id, event_log_id and geo_location_info, and the newest-session
        // query needs at least one sessions row, which onCreate inserts.
        ColumnValidator.validateColumns(this.eventColumns, initialValues);
        // Every event is attached to the most recent session
        initialValues.put("session_id", Long.valueOf(DatabaseUtils.longForQuery(db, "select session_id from sessions" +
                " order by " + "session_id desc limit 1", null)));
        initialValues.put("event_log_id", Long.valueOf(EventStoreManager.getElapsedRealtime()));
        // Snapshot of the geo data last loaded through a code-6 update.
        initialValues.put("geo_location_info", this.geoInfo.getJson());
        long rowId = db.insert("events", null, initialValues);
        if (rowId > 0L) {
            return ContentUris.withAppendedId(uri, rowId);
        }
        return null;
    }

    @Override
    public boolean onCreate() {
        // Set before anything else so other code can reach this provider through the static field.
        instance = this;
        this.dbHelper = createDbHelper(getContext());

        String authority = getContext().getPackageName() + ".analytics.EventDbProvider";

        this.uriMatcher.addURI(authority, "events", 1);
        this.uriMatcher.addURI(authority, "events/#", 2);
        this.uriMatcher.addURI(authority, "eventsparams", 3);
        this.uriMatcher.addURI(authority, "appglobalparams", 4);
        this.uriMatcher.addURI(authority, "geolocationinfo", 6);
        this.uriMatcher.addURI(authority, "sessions", 5);

        this.eventColumns.put("_id", "_id");
        this.eventColumns.put("event_id", "event_id");
        this.eventColumns.put("event_type", "event_type");
        this.eventColumns.put("event_source", "event_source");
        this.eventColumns.put("time", "time");
        this.eventColumns.put("duration", "duration");
        this.eventColumns.put("params", "params");
        this.eventColumns.put("device_info", "device_info");
        this.eventColumns.put("session_id", "session_id");
        this.eventColumns.put("event_persistent", "event_persistent");
        this.eventColumns.put("event_log_id", "event_log_id");
        this.eventColumns.put("switch_state", "switch_state");
        this.eventColumns.put("permission_state", "permission_state");
        this.eventColumns.put("bssid", "bssid");
        this.eventColumns.put("geo_location_info", "geo_location_info");
        this.eventColumns.put("event_priority", "event_priority");
        this.sessionColumns.put("session_id", "session_id");
        this.sessionColumns.put("session_value", "session_value");

        // Start a fresh, empty session on each provider start
        ContentValues values = new ContentValues();
        values.put("session_value", "");
        // This row becomes the newest session, so events inserted after start attach to it until a
        // code-5 insert adds a newer one.
        this.dbHelper.getReadable().insert("sessions", null, values);
        return true;
    }

    @Override
    @Nullable
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection,
            @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        int limit = 0;
        // Only codes 1 and 2 can be queried; projection is ignored for both, since queryEvents
        // selects all columns.
        switch (this.uriMatcher.match(uri)) {
            default:
                throw new IllegalArgumentException("Teemo does not support URL " + uri);
            case 2:
                // A single-event query ignores the caller's selection and args and adds no LIMIT.
                return queryEvents("_id=" + getCallId(uri), null, sortOrder, -1);
            case 1:
                // Lists default to 64 rows; events?limit=0 removes the limit.
                limit = getIntParam(uri, "limit", 64);
                return queryEvents(selection, selectionArgs, sortOrder, limit);
        }
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection,
            @Nullable String[] selectionArgs) {
        // Codes 3, 4 and 6 change no database table; code 5 updates sessions, and all other codes,
        // unmatched ones included, update events.
        switch (this.uriMatcher.match(uri)) {
            case 5:
                SQLiteDatabase sessions = this.dbHelper.getWritable();
                ColumnValidator.validateColumns(this.sessionColumns, values);
                return sessions.update("sessions", values, selection, selectionArgs);
            case 3:
                Set<String> eventParams = values.keySet();
                if (eventParams == null) {
                    return 0;
                }
                // Returns how many keys were forwarded, one DeviceInfoCollector value per key.
                int count = eventParams.size();
                for (String param : eventParams) {
                    DeviceInfoCollector.putValue(param, values.getAsString(param));
                }
                return count;
            case 4:
                int updated = this.globalParams.putValues(values);
                DeviceInfoCollector.putValue("global_params", this.globalParams.toString());
                return updated;
            case 6:
                // Loads values into the geo record and reports 1 regardless of content.
                this.geoInfo.load(values);
                return 1;
        }
        SQLiteDatabase db = this.dbHelper.getWritable();
        ColumnValidator.validateColumns(this.eventColumns, values);
        // eventSelection limits code-2 updates to the row named in the path.
        return db.update("events", values, eventSelection(uri, selection), selectionArgs);
    }
}
