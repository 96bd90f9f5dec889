package com.renvozo.grace.http.utils;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Resume state of downloads, keyed by request URL: the total file size ("filesize") and the bytes
 * written so far ("write"). Kept in shared preferences when a context is given, otherwise for the
 * life of the process.
 */
public class DownloadRecord {

    private static final String PREFS_NAME = "grace_http_download_record";
    /**
     * Static, so context-less records are shared by all instances and last until the process ends.
     */
    private static final Map<String, String> processRecords = new ConcurrentHashMap<>();

    /**
     * Null when built without a context. Every method then uses processRecords instead.
     */
    private SharedPreferences preferences;

    public DownloadRecord(Context context) {
        if (context != null) {
            preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        }
    }

    /**
     * Returns the record of the URL, or null when there is none.
     */
    public JSONObject read(String url) {
        // Both a missing key and a stored value that is not valid JSON give null.
        String value = preferences != null ? preferences.getString(url, null) : processRecords.get(url);
        if (value == null) {
            return null;
        }
        try {
            return new JSONObject(value);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Replaces any earlier record of the URL. With preferences, apply() writes to disk
     * asynchronously.
     */
    public void save(String url, long fileSize, long write) {
        JSONObject record = new JSONObject();
        try {
            record.put("filesize", fileSize);
            record.put("write", write);
        } catch (JSONException e) {
            HttpLogger.logger.exception(e);
            return;
        }
        if (preferences != null) {
            preferences.edit().putString(url, record.toString()).apply();
        } else {
            processRecords.put(url, record.toString());
        }
    }

    /**
     * Identical to save. The record is replaced as a whole.
     */
    public void update(String url, long fileSize, long write) {
        save(url, fileSize, write);
    }

    public void remove(String url) {
        if (preferences != null) {
            preferences.edit().remove(url).apply();
        } else {
            processRecords.remove(url);
        }
    }

    /**
     * Writes pending changes out.
     */
    public void close() {
        if (preferences != null) {
            preferences.edit().commit();
        }
    }
}
