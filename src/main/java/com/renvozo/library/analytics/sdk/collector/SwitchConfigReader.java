/*
 * Reads the emergency switches for app list and GPS from Base64 JSON stored under
 * emergencyCloudControl, treating a missing key or 0 as off. Unlike RemoteConfigReader, it also
 * rebuilds the cache every two hours even when the stored string is unchanged.
 */
package com.renvozo.library.analytics.sdk.collector;

import android.support.annotation.NonNull;
import android.util.Base64;

import com.renvozo.library.analytics.sdk.device.JsonUtil;
import com.renvozo.library.analytics.sdk.device.StringUtil;
import com.renvozo.library.analytics.sdk.contract.SwitchSource;
import com.renvozo.library.analytics.sdk.storage.StorageKey;
import com.renvozo.library.analytics.sdk.storage.StorageManager;

public class SwitchConfigReader implements SwitchSource {

    private final StorageManager settings;
    private String lastConfig = null;
    private long lastUpdate = 0L;
    private JsonUtil.JsonWrapper cache;

    public SwitchConfigReader(StorageManager settings) {
        this.settings = settings;
        this.cache = JsonUtil.parse("");
    }

    @NonNull
    private JsonUtil.JsonWrapper getConfig() {
        final String json = settings.get(StorageKey.emergencyCloudControl);
        if (!StringUtil.equalsOrBothEmpty(json, lastConfig)
                || System.currentTimeMillis() - lastUpdate > 7200000L) {
            lastConfig = json;
            cache = JsonUtil.parse(
                    new String(Base64.decode(json, Base64.DEFAULT))
            );
            lastUpdate = System.currentTimeMillis();
        }
        return cache;
    }

    @Override
    public boolean isAppListEnabled() {
        return getConfig().opt("applist_switch", 0) != 0; // default is 0
    }

    @Override
    public boolean isGpsEnabled() {
        return getConfig().opt("gps_switch", 0) != 0; // default is 0
    }
}
