/*
 * Keeps an in-memory map of global string parameters and a cached JSON form of it, which toString
 * returns. putValues and removeKeys change the map and rebuild the JSON only when they handled at
 * least one entry, so toString never walks the map. putValues cuts keys and values to 100
 * characters; the map has no size cap, only the JSON does.
 */
package com.renvozo.library.analytics.sdk.db;

import android.content.ContentValues;

import com.renvozo.library.analytics.sdk.device.JsonUtil;
import com.renvozo.library.analytics.sdk.logging.TeemoLogger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AppGlobalParams {
    private HashMap<String, String> params = new HashMap(10);
    /**
     * Stays "{}" until the first change that handles at least one entry.
     */
    private String paramsJson = "{}";

    AppGlobalParams() {
    }

    // Serializes at most 10 entries
    private void updateJson() {
        JSONObject rootJson = new JSONObject();
        JsonUtil.JsonWrapper jNode = JsonUtil.wrap(rootJson);
        int limit = 10;
        // HashMap order is unspecified, so with 12 keys which 10 reach the JSON is not fixed; the
        // tenth put drops limit to 0 and ends the loop.
        for (Map.Entry<String, String> entry : this.params.entrySet()) {
            jNode.put(entry.getKey(), entry.getValue());
            limit--;
            if (limit <= 0) {
                break;
            }
        }
        this.paramsJson = jNode.getJson().toString();
    }

    int putValues(ContentValues values) {
        int count = 0;
        for (Map.Entry<String, Object> entry : values.valueSet()) {
            String key = entry.getKey();
            // A null value becomes empty and so removes the key below.
            String value = entry.getValue() == null ? "" : entry.getValue().toString();
            if (key.length() > 100) {
                TeemoLogger.warn("AppGlobalParams", "Key length exceeded %d", new Object[]{Integer.valueOf(100)});
                key = key.substring(0, 100);
            }
            if (value.length() > 100) {
                TeemoLogger.warn("AppGlobalParams", "value length exceeded %d", new Object[]{Integer.valueOf(100)});
                value = value.substring(0, 100);
            }
            // An empty value removes the key
            if (value.length() == 0) {
                this.params.remove(key);
            } else {
                this.params.put(key, value);
            }
            count++;
        }
        // Only a warning: the puts above have already happened.
        if (this.params.size() >= 10) {
            TeemoLogger.warn("AppGlobalParams", "Global params' count exceeded %d", new Object[]{Integer.valueOf(10)});
        }
        if (count > 0) {
            updateJson();
        }
        return count;
    }

    int removeKeys(String[] args) {
        if ((args == null) || (args.length == 0)) {
            return 0;
        }
        int removeCount = 0;
        for (String key : args) {
            if (this.params.remove(key) != null) {
                removeCount++;
            }
        }
        if (removeCount > 0) {
            updateJson();
        }
        return removeCount;
    }

    @Override
    public String toString() {
        return this.paramsJson;
    }
}
