/*
 * Holds key-value prefs as one JSON object loaded from a file, and writes it back lazily. Puts and
 * overlays change only memory and set a dirty flag. Once initialize registers this as an idle
 * handler, each idle callback saves when dirty. Every save increments a PREFS_VERSION counter kept
 * inside the same JSON, which subclasses and StorageManager compare to decide which copy is newer.
 * Getters and putters dereference data, so initialize must run first.
 */
package com.renvozo.library.analytics.sdk.storage;

import android.os.MessageQueue;

import com.renvozo.library.analytics.sdk.device.JsonUtil;
import com.renvozo.library.analytics.sdk.file.FileHelper;
import com.renvozo.library.analytics.sdk.logging.TeemoLogger;
import com.renvozo.library.analytics.sdk.thread.Initializer;
import com.renvozo.library.analytics.sdk.thread.ThreadManager;

import java.io.IOException;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 底层存储的基本类
 */

abstract class JsonStorageBase implements MessageQueue.IdleHandler, Initializer, Storage {

    /**
     * Null until load runs, which is exactly what isInitialized reports.
     */
    protected JsonUtil.JsonWrapper data;

    protected FileHelper file;

    /**
     * Cleared only after a successful write, so a failed save is retried on the next idle
     * callback.
     */
    private boolean dirty = false;

    JsonStorageBase(FileHelper file) {
        this.file = file;
    }

    @Override
    public int getInt(String key, int defVal) {
        return data.opt(key, defVal);
    }

    /**
     * 获取存储版本号。
     */
    public long getVersion() {
        // Zero when the key is absent, for example in a fresh or unreadable file.
        return data.opt("PREFS_VERSION", 0L);
    }


    @Override
    public long getLong(String key, long defval) {
        return data.opt(key, defval);
    }

    @Override
    public String getString(String key, String defVal) {
        return data.opt(key, defVal);
    }


    protected void overlayFrom(JsonStorageBase storage, boolean forced) {
        overlayJson(storage.data.getJson(), forced);
    }

    protected void overlayJson(JSONObject object, boolean forced) {
        Iterator<String> keys = object.keys();
        JSONObject target = data.getJson();
        int errorCount = 0;
        while (keys.hasNext()) {
            String key = keys.next();
            // PREFS_VERSION is copied only when forced, so a normal overlay keeps this storage's
            // own counter: own 5 and source 9 stays 5, and the next save writes 6.
            if (forced || !"PREFS_VERSION".equals(key)) {
                try {
                    // Keys found only in the target are kept and shared keys are overwritten; a
                    // key that fails to put is counted and skipped.
                    target.put(key, object.get(key));
                    dirty = true;
                } catch (JSONException ignored) {
                    errorCount++;
                    TeemoLogger.warn("JsonStorage", "Failed put json on overlayJsonValue:" + key);
                }
            }
        }
        TeemoLogger.info("JsonStorage", "OverlayJsonValue end! errorCount:" + errorCount);
    }

    @Override
    public boolean getBoolean(String key, boolean defaultValue) {
        return data.opt(key, defaultValue);
    }

    @Override
    public Storage putInt(String key, int value) {
        data.put(key, value);
        dirty = true;
        return this;
    }

    @Override
    public Storage putLong(String key, long value) {
        data.put(key, value);
        dirty = true;
        return this;
    }

    @Override
    public Storage putString(String key, String value) {
        data.put(key, value);
        dirty = true;
        return this;
    }

    @Override
    public Storage putBoolean(String key, boolean value) {
        data.put(key, value);
        dirty = true;
        return this;
    }

    protected void load() {
        FileHelper file = this.file;
        JSONObject json = null;
        try {
            String cache = file.read();
            json = new JSONObject(cache);
            TeemoLogger.info("JsonStorage", "Successful load json:" + file.getPath());
        } catch (IOException ignored) {
            TeemoLogger.error("JsonStorage", "Failed read json file:" + file.getPath());
        } catch (JSONException ignored) {
            TeemoLogger.error("JsonStorage", "Failed init json:" + file.getPath());
        } finally {
            // Any read or parse failure falls back to an empty object, so data is never null after
            // load and a missing or corrupt file starts empty.
            if (null == json) {
                json = new JSONObject();
            }
        }

        // Replaces the whole in-memory object, dropping puts not yet saved.
        data = JsonUtil.wrap(json);
    }

    @Override
    public void initialize() {
        load();
        // Loading first means the idle handler never sees null data.
        ThreadManager.addIdleHandler(this);
    }

    @Override
    public boolean isInitialized() {
        return data != null;
    }

    protected void save() {
        FileHelper file = this.file;
        JsonUtil.JsonWrapper data = this.data;
        // The version is bumped before serializing so the file carries it, for example 3 becomes
        // 4; it stays bumped in memory even if the write fails.
        data.put("PREFS_VERSION", getVersion() + 1);
        String value = data.getJson().toString();
        TeemoLogger.info("JsonStorage", "value ->" + value);
        try {
            file.write((CharSequence) value);
            dirty = false;
            TeemoLogger.debug("JsonStorage", "Successful save json:" + file.getPath());
        } catch (IOException ignored) {
            TeemoLogger.error("JsonStorage", "Failed save json:" + file.getPath());
        }
    }

    FileHelper getFile() {
        return file;
    }

    /**
     * Called when the message queue has run out of messages and will now
     * wait for more.  Return true to keep your idle handler active, false
     * to have it removed.  This may be called if there are still messages
     * pending in the queue, but they are all scheduled to be dispatched
     * after the current time.
     */
    @Override
    public boolean queueIdle() {
        if (!dirty) {
            // Returning true in both branches keeps this handler registered for later idles.
            return true;
        }
        save();
        return true;
    }
}
