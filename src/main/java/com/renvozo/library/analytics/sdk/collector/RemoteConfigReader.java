/*
 * Reads cloud-control settings from the value stored under cloudControl, which is Base64-decoded,
 * parsed as JSON and cached until the stored string changes. The accessors read the session time,
 * upload interval, upload count, debug event list and two package arrays from that JSON. They
 * scale second values to milliseconds and fall back to caller defaults.
 */
package com.renvozo.library.analytics.sdk.collector;

import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Base64;

import com.renvozo.library.analytics.sdk.device.JsonUtil;
import com.renvozo.library.analytics.sdk.device.StringUtil;
import com.renvozo.library.analytics.sdk.contract.ConfigSource;
import com.renvozo.library.analytics.sdk.storage.StorageKey;
import com.renvozo.library.analytics.sdk.storage.StorageManager;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;

public class RemoteConfigReader implements ConfigSource {

    private final StorageManager settings;
    private String lastConfig;
    private JsonUtil.JsonWrapper cache;

    public RemoteConfigReader(StorageManager settings) {
        this.settings = settings;
        // Serves as the result while the stored value and lastConfig stay both empty, since
        // getConfig reparses only on a change.
        this.cache = JsonUtil.parse("");
    }

    @NonNull
    private JsonUtil.JsonWrapper getConfig() {
        final String json = settings.get(StorageKey.cloudControl);
        // Reparses only when the stored string differs from the last one parsed. An invalid Base64
        // value makes Base64.decode throw to the caller.
        if (!StringUtil.equalsOrBothEmpty(json, lastConfig)) {
            lastConfig = json;
            cache = JsonUtil.parse(
                    new String(Base64.decode(json, Base64.DEFAULT))
            );
        }
        return cache;
    }

    @Override
    public int getSessionTimeMillis(int defMillis) {
        // The config holds seconds. A defMillis of 30000 becomes a default of 30, and a configured
        // 60 returns 60000. Sub-second parts of defMillis are dropped, so 1500 returns 1000.
        return getConfig().opt("session_time", (int) (defMillis / 1000f)) * 1000;
    }

    @Override
    public boolean isDebugEvent(String eventId) {
        final String event_debug = getConfig().opt("sdk_debug_event", null);

        // Searches the raw string for the id wrapped in double quotes, so the id a matches "a" but
        // not "ab".
        return !TextUtils.isEmpty(event_debug)
                && event_debug.contains(String.format("\"%s\"", eventId));
    }

    @Override
    public String[] getAppList() {
        // The set merges both arrays and drops duplicates; the order of the returned names is not
        // defined.
        final Set<String> pkgSet = new HashSet<>();
        try {
            JSONArray jsonArray = new JSONArray(getConfig().opt(
                    "applist_public", "[]"));
            int len = jsonArray.length();
            for (int i = 0; i < len; i++) {
                pkgSet.add(jsonArray.getString(i));
            }

            jsonArray = new JSONArray(getConfig().opt(
                    "applist_private", "[]"));
            len = jsonArray.length();
            for (int i = 0; i < len; i++) {
                pkgSet.add(jsonArray.getString(i));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pkgSet.toArray(new String[pkgSet.size()]);
    }

    @Override
    public int getUploadTimeMillis(int defMillis) {
        // Same seconds-to-millis scaling as getSessionTimeMillis.
        return getConfig().opt("up_time", (int) (defMillis / 1000f)) * 1000;
    }

    @Override
    public int getUploadNumber(int defNum) {
        return getConfig().opt("up_number", defNum);
    }
}
