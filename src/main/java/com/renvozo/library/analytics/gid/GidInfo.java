/*
 * Holds a gid record: id, status, update time and format version, plus the device identifiers it
 * was obtained for. One constructor rebuilds a record from the Base64-wrapped JSON that encode
 * produces; the other snapshots current identifiers from the TeemoContext registry and the ads id
 * held by GidUpdater. update stamps a new id and status with the current time, and encode writes
 * every field under the same keys the string constructor reads, so a record survives a round trip
 * through the registry.
 */
package com.renvozo.library.analytics.gid;

import android.text.TextUtils;
import android.util.Base64;

import com.renvozo.library.analytics.sdk.contract.Callbacks.GidInfoResult;
import com.renvozo.library.analytics.sdk.content.TeemoContext;
import com.renvozo.library.analytics.sdk.device.JsonUtil;
import com.renvozo.library.analytics.sdk.storage.StorageKey;
import com.renvozo.library.analytics.sdk.storage.StorageManager;

import org.json.JSONObject;

public class GidInfo implements GidInfoResult {
    private String id;
    private int status;
    private long updateAt;

    /**
     * Records built from the registry keep 1; a decoded record takes Ver from the JSON, falling
     * back to 0 when the key is absent.
     */
    private int version = 1;

    final String imei;
    final String iccId;
    final String mac;
    final String androidId;

    final String adsId;
    final String guuId;
    final String oaid;
    final String vaid;
    final String aaid;

    GidInfo(String info) {
        // A null or empty string yields a record with null id and identifiers, status 0, updateAt
        // 0 and version 1, so callers still get a usable object.
        if (TextUtils.isEmpty(info)) {
            imei = null;
            iccId = null;
            mac = null;
            androidId = null;
            adsId = null;
            guuId = null;
            oaid = null;
            vaid = null;
            aaid = null;
            return;
        }

        // The input is Base64 of JSON text, and the keys read here must match those written by
        // encode.
        JsonUtil.JsonWrapper json = JsonUtil.parse(new String(Base64.decode(info, Base64.DEFAULT)));
        id = json.opt("Id", null);
        status = json.opt("Status", 0);
        updateAt = json.opt("UpdateAt", 0L);

        imei = json.opt("Imei", null);
        iccId = json.opt("IccId", null);
        mac = json.opt("Mac", null);
        androidId = json.opt("AndroidId", null);

        adsId = json.opt("AdsId", null);
        version = json.opt("Ver", 0);
        guuId = json.opt("GuuId", null);
        oaid = json.opt("OAID", null);
        vaid = json.opt("VAID", null);
        aaid = json.opt("AAID", null);
    }

    /**
     * Id, status and updateAt stay at their defaults, so this record only describes the device as
     * it is now, for comparison with the stored one.
     */
    GidInfo(TeemoContext context) {
        StorageManager registry = context.getRegistry();
        imei = registry.get(StorageKey.imei);
        iccId = registry.get(StorageKey.iccId);
        mac = registry.get(StorageKey.mac);
        androidId = registry.get(StorageKey.androidId);

        adsId = GidUpdater.getAdsId();
        guuId = registry.get(StorageKey.gUuid);
        oaid = registry.get(StorageKey.deviceIdOaid);
        vaid = registry.get(StorageKey.deviceIdVaid);
        aaid = registry.get(StorageKey.deviceIdAaid);
    }

    @Override
    public String getGid() {
        return id;
    }

    /**
     * Stamping the wall-clock time here is what GidUpdater.needUpdate later measures the record's
     * age from; version is reset to 1.
     */
    public void update(String id, int status) {
        this.id = id;
        this.status = status;
        this.updateAt = System.currentTimeMillis();
        this.version = 1;
    }

    @Override
    public int getStatus() {
        return status;
    }

    public long getUpdateAt() {
        return updateAt;
    }

    public int getVersion() {
        return version;
    }

    public String encode() {
        JsonUtil.JsonWrapper json = JsonUtil.wrap(new JSONObject());
        json.put("Id", id)
                .put("Status", status)
                .put("UpdateAt", updateAt)
                .put("Imei", imei)
                .put("IccId", iccId)
                .put("Mac", mac)
                .put("AndroidId", androidId)
                .put("AdsId", adsId)
                .put("GuuId", guuId)
                .put("Ver", version)
                .put("VAID", vaid)
                .put("OAID", oaid)
                .put("AAID", aaid);
        String info = json.getJson().toString();
        // Base64.DEFAULT wraps long output with line breaks, which Base64.decode in the string
        // constructor skips.
        return Base64.encodeToString(info.getBytes(), Base64.DEFAULT);
    }

    @Override
    public String toString() {
        return "GidInfo{" +
                "mId='" + id + '\'' +
                ", mStatus=" + status +
                ", mUpdateAt=" + updateAt +
                ", mVersion=" + version +
                ", mImei='" + imei + '\'' +
                ", mIccId='" + iccId + '\'' +
                ", mMac='" + mac + '\'' +
                ", mAndroidId='" + androidId + '\'' +
                ", mAdsId='" + adsId + '\'' +
                ", mGuuId='" + guuId + '\'' +
                ", mOaid='" + oaid + '\'' +
                ", mVaid='" + vaid + '\'' +
                ", mAaid='" + aaid + '\'' +
                '}';
    }
}
