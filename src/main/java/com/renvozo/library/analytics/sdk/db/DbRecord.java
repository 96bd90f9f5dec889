/*
 * Holds one stored record's string fields and serializes them into a compact JSON object with
 * short keys, caching the result. load fills the fields from a ContentValues row using the same
 * short keys and rebuilds the cache at once, while getJson builds it lazily only while it is still
 * null or empty.
 */
package com.renvozo.library.analytics.sdk.db;

import android.content.ContentValues;

import com.renvozo.library.analytics.sdk.device.JsonUtil;

import org.json.JSONObject;

public class DbRecord {

    private String clientSession;

    private String name;

    private String page;

    private String category;

    private String date;

    private String tag;

    private String source;

    /**
     * 由以上字段生成的Json缓存
     */
    private String json = null;


    /**
     * Each field goes into the JSON only when it is non-empty and within its length limit, so an
     * over-long value is dropped rather than truncated. For example, a 21-character page is
     * omitted. Category is kept only when it is shorter than 20 characters, while the other limits
     * include their bound, and the session value has no limit.
     */
    private void buildJson() {
        JsonUtil.JsonWrapper root = JsonUtil.wrap(new JSONObject());
        if (this.clientSession != null && this.clientSession.length() > 0) {
            root.put("cs", this.clientSession);
        }
        if (this.name != null && this.name.length() > 0 && this.name.length() <= 20) {
            root.put("n", this.name);
        }
        if (this.page != null && this.page.length() > 0 && this.page.length() <= 20) {
            root.put("p", this.page);
        }
        if (this.category != null && this.category.length() > 0 && this.category.length() < 20) {
            root.put("c", this.category);
        }
        if (this.date != null && this.date.length() > 0 && this.date.length() <= 10) {
            root.put("d", this.date);
        }
        if (tag != null && tag.length() > 0 && tag.length() <= 10) {
            root.put("t", tag);
        }
        if (source != null && source.length() > 0 && source.length() <= 25) {
            root.put("s", source);
        }

        this.json = root.toString();
    }

    String getJson() {
        if (this.json == null || this.json.length() == 0) {
            buildJson();
        }
        return this.json;
    }

    void load(ContentValues values) {
        this.clientSession = values.getAsString("cs");
        this.name = values.getAsString("n");
        this.page = values.getAsString("p");
        this.category = values.getAsString("c");
        this.date = values.getAsString("d");
        tag = values.getAsString("t");
        source = values.getAsString("s");
        buildJson();
    }
}
