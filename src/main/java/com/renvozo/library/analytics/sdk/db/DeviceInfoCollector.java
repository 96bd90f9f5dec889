/*
 * Builds a JSON string of device identifiers and device state for analytics events, or an empty
 * JSON object "{}" when GDPR is enabled. Identifiers are cached in valueCache by output field
 * name. Several come in two forms: a "current" value read from the device, and a first-seen value
 * kept in the StorageManager registry by resolveId. Each form is MD5-hashed when the identifier's
 * SensitiveDataControl is MD5, while the registry keeps the unhashed value. Hardware snapshots are
 * cached JSON strings rebuilt after 20 reuses, and values pushed through putValue are read back
 * from jsonStore.
 */
package com.renvozo.library.analytics.sdk.db;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.renvozo.library.analytics.sdk.collector.LocationCreator;
import com.renvozo.library.analytics.sdk.contract.Callbacks.GidInfoResult;
import com.renvozo.library.analytics.sdk.content.SensitiveData;
import com.renvozo.library.analytics.sdk.content.SensitiveDataControl;
import com.renvozo.library.analytics.sdk.content.TeemoContext;
import com.renvozo.library.analytics.sdk.device.AppUtils;
import com.renvozo.library.analytics.sdk.device.DeviceUtil.BatteryUtil;
import com.renvozo.library.analytics.sdk.device.DeviceUtil.CpuUtil;
import com.renvozo.library.analytics.sdk.device.DeviceUtil.DeviceIdentifier;
import com.renvozo.library.analytics.sdk.device.DeviceUtil.NetworkUtil;
import com.renvozo.library.analytics.sdk.device.DeviceUtil.StorageUtil;
import com.renvozo.library.analytics.sdk.device.JsonUtil;
import com.renvozo.library.analytics.sdk.device.JsonUtil.JsonWrapper;
import com.renvozo.library.analytics.sdk.device.Md5Util;
import com.renvozo.library.analytics.sdk.model.DoublePair;
import com.renvozo.library.analytics.sdk.storage.StorageKey;
import com.renvozo.library.analytics.sdk.storage.StorageManager;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 设备信息采集工具类(device_info)
 */

public class DeviceInfoCollector {
    /**
     * Key/value store filled by putValue; getUid, getAds, getAbInfo, getAbCodes, getChannel and
     * collectDeviceInfo read "uid", "ads", "ab_info", "ab", "channel", "location" and
     * "global_params" from it.
     */
    private final static JsonWrapper jsonStore = JsonUtil.parse("");
    /**
     * Maps output field names, plus their "original_" companions holding the unhashed value, to
     * the last result; a null or empty entry makes the next call read the source again, and
     * nothing in this class removes entries.
     */
    private final static HashMap<String, String> valueCache = new HashMap<>();
    private static String cpuInfoCache = null;
    private static String ramInfoCache = null;
    private static String romInfoCache = null;
    private static String sdCardInfoCache = null;
    private static String batteryInfoCache = null;

    /**
     * Reuse counters for the snapshot caches: a rebuild sets the count to 0, each reuse adds 1,
     * and a call that finds 20 rebuilds. So one snapshot serves 21 calls, one read plus 20 reuses.
     */
    private static int cpuInfoCount = 0;
    private static int ramInfoCount = 0;
    private static int romInfoCount = 0;
    private static int sdCardInfoCount = 0;
    private static int batteryInfoCount = 0;

    /**
     * Reads the static caches and the registry and fills them as it goes; the string it returns is
     * a fresh JSON object built on every call. It returns "" if serialising the object throws.
     */
    static String collectDeviceInfo(Context mContext) {
        final TeemoContext context = TeemoContext.getInstance();
        JsonWrapper deviceInfo = JsonUtil.wrap(new JSONObject());

        //GDPR 状态下不采集设备信息
        if (context.isGdprEnabled()) {
            return deviceInfo.getJson().toString();
        }

        final StorageManager registry = context.getRegistry();

        // Element 0 is the current IMEI and element 1 the persisted one, each already hashed if
        // MD5 is configured.
        String[] imeis = getImeis(context);
        deviceInfo.put("imei", imeis[1]);
        deviceInfo.put("current_imei", imeis[0]);

        // iccid
        String rawValue;
        // The current ICCID is read only when either cached form is missing; otherwise the cached
        // raw value is reused so the persisted lookup below still receives the unhashed ICCID.
        String value = valueCache.get("original_current_iccid");
        String cValue = valueCache.get("current_iccid");
        if (cValue == null || cValue.length() == 0 || value == null || value.length() == 0 ) {
            rawValue = DeviceIdentifier.getIccid(mContext, null);
            cValue = rawValue;
            if (context.getSensitiveDataControl(SensitiveData.ICCID) == SensitiveDataControl.MD5) {
                cValue = Md5Util.md5Hex(rawValue);
            }
            valueCache.put("current_iccid", cValue);
            valueCache.put("original_current_iccid", rawValue);
        } else {
            rawValue = value;
        }
        // resolveId stores the raw ICCID the first time and returns the stored one afterwards;
        // hashing comes after resolving, so the registry never holds the hash.
        value = valueCache.get("iccid");
        if (value == null || value.length() == 0) {
            value = resolveId(registry, StorageKey.oIccId, rawValue);
            if (context.getSensitiveDataControl(SensitiveData.ICCID) == SensitiveDataControl.MD5) {
                value = Md5Util.md5Hex(value);
            }
            valueCache.put("iccid", value);
        }
        deviceInfo.put("iccid", value);
        deviceInfo.put("current_iccid", cValue);

        // mac addr
        value = valueCache.get("mac_addr");
        if (value == null || value.length() == 0) {
            // MAC address has only a persisted form: the first non-empty address ever resolved is
            // reported, then cached here for the process.
            value = NetworkUtil.getMacAddress(mContext, null);
            value = resolveId(registry, StorageKey.oMac, value);
            if (context.getSensitiveDataControl(SensitiveData.MAC_ADDRESS) == SensitiveDataControl.MD5) {
                value = Md5Util.md5Hex(value);
            }
            valueCache.put("mac_addr", value);
        }
        deviceInfo.put("mac_addr", value);

        // Android_id
        value = valueCache.get("original_current_android_id");
        cValue = valueCache.get("current_android_id");
        if (cValue == null || cValue.length() == 0 || value == null || value.length() == 0) {
            rawValue = DeviceIdentifier.getAndroidId(mContext, null);
            cValue = rawValue;
            if (context.getSensitiveDataControl(SensitiveData.ANDROID_ID) == SensitiveDataControl.MD5) {
                cValue = Md5Util.md5Hex(rawValue);
            }
            valueCache.put("current_android_id", cValue);
            valueCache.put("original_current_android_id", rawValue);
        } else {
            rawValue = value;
        }
        value = valueCache.get("android_id");
        if (value == null || value.length() == 0) {
            value = resolveId(registry, StorageKey.oAndroidId, rawValue);
            if (context.getSensitiveDataControl(SensitiveData.ANDROID_ID) == SensitiveDataControl.MD5) {
                value = Md5Util.md5Hex(value);
            }
            valueCache.put("android_id", value);
        }
        deviceInfo.put("android_id", value);
        deviceInfo.put("current_android_id", cValue);

        // advertising_id
        rawValue = getAds();
        value = valueCache.get("original_current_advertising_id");
        cValue = valueCache.get("current_advertising_id");
        if (value == null || value.length() == 0 || cValue == null || cValue.length() ==0 || !value.equals(rawValue)) {
            cValue = rawValue;
            if (context.getSensitiveDataControl(SensitiveData.ADVERTISING_ID) == SensitiveDataControl.MD5) {
                cValue = Md5Util.md5Hex(rawValue);
            }
            valueCache.put("current_advertising_id", cValue);
            valueCache.put("original_current_advertising_id", rawValue);
        }
        //将advertising_id永久化
        String adId = resolveId(registry, StorageKey.oAds, rawValue);
        rawValue = valueCache.get("original_advertising_id");
        value = valueCache.get("advertising_id");
        if (value == null || value.length() == 0  || rawValue == null
                || !rawValue.equals(adId)) {
            value = adId;
            if (context.getSensitiveDataControl(SensitiveData.ADVERTISING_ID) == SensitiveDataControl.MD5) {
                value = Md5Util.md5Hex(value);
            }
            valueCache.put("advertising_id", value);
            valueCache.put("original_advertising_id", adId);
        }
        deviceInfo.put("advertising_id", value);
        deviceInfo.put("current_advertising_id", cValue);

        // channel
        deviceInfo.put("channel", getChannel(null));
        // app_version
        deviceInfo.put("app_version", AppUtils.getVersionName(mContext));
        // sdk_version
        deviceInfo.put("sdk_version", "4.5.5");
        // device_model
        deviceInfo.put("device_model", Build.MODEL);
        // carrier
        deviceInfo.put("carrier", NetworkUtil.getOperatorName(mContext, null));
        // network
        deviceInfo.put("network", NetworkUtil.getNetworkType(mContext, null));
        // os_version
        deviceInfo.put("os_version", Build.VERSION.RELEASE);
        // language
        String[] locale = AppUtils.getLocale();
        // Joins the first two elements of getLocale with an underscore, e.g. {"en", "US"} gives
        // "en_US".
        deviceInfo.put("language", locale[0] + "_" + locale[1]);
        // is_root 2表示没有ROOT
        deviceInfo.put("is_root", DeviceIdentifier.isRooted(mContext) ? 1 : 2);


        deviceInfo.put("uid", getUid());
        deviceInfo.put("timezone", AppUtils.getTimeZoneOffset());
        deviceInfo.put("brand", Build.BRAND);

        DoublePair location;
        // The location comes from the "location" value in jsonStore. When LocationCreator returns
        // null, both coordinates are sent as 0; otherwise longitude is the pair's second element
        // and latitude its first.
        location = LocationCreator.getLocation(jsonStore.opt("location", null));
        deviceInfo.put("longitude", location == null ? 0d : location.getSecond());
        deviceInfo.put("latitude", location == null ? 0d : location.getFirst());

        //唯一标识符
        value = valueCache.get("pseudo_unique_id");
        if (value == null || value.length() == 0) {
            // Read once per process and then served from the cache.
            value = DeviceIdentifier.getBoardInfo();
            valueCache.put("pseudo_unique_id", value);
        }
        deviceInfo.put("pseudo_unique_id", value);

        //序列号
        value = valueCache.get("hardware_serial_number");
        if (value == null || value.length() == 0) {
            // The serial number is hashed or kept raw according to its control when first read;
            // later calls reuse that result even if the control changes.
            if (context.getSensitiveDataControl(SensitiveData.HARDWARE_SERIAL_NUMBER) == SensitiveDataControl.MD5) {
                value = Md5Util.md5Hex(DeviceIdentifier.getSerialNumber(mContext));
            } else {
                value = DeviceIdentifier.getSerialNumber(mContext);
            }
            valueCache.put("hardware_serial_number", value);
        }
        deviceInfo.put("hardware_serial_number", value);

        //GuestID
        final GidInfoResult gidInfo = context.getGidInfoSupplier().getGidInfo(context, false);
        value = valueCache.get("gid");
        String originValue = valueCache.get("original_gid");
        if (value == null || value.length() == 0 || originValue == null || !originValue.equals(gidInfo.getGid())) {
            originValue = gidInfo.getGid();
            value = originValue;
            if (context.getSensitiveDataControl(SensitiveData.GID) == SensitiveDataControl.MD5) {
                value = Md5Util.md5Hex(originValue);
            }
            valueCache.put("gid", value);
            valueCache.put("original_gid", originValue);
        }
        deviceInfo.put("gid", value);

        //GID Status
        value = valueCache.get("gid_status");
        // The status is compared in its String.valueOf form, e.g. status 1 becomes "1", and the
        // cache is rebuilt whenever that string changes.
        originValue = valueCache.get("original_gid_status");
        if (value == null || value.length() == 0 || originValue == null
                || !originValue.equals(String.valueOf(gidInfo.getStatus()))) {
            originValue = String.valueOf(gidInfo.getStatus());
            value = originValue;
            if (context.getSensitiveDataControl(SensitiveData.GID_STATUS)
                    == SensitiveDataControl.MD5) {
                value = Md5Util.md5Hex(originValue);
            }
            valueCache.put("original_gid_status", originValue);
            valueCache.put("gid_status", value);
        }
        deviceInfo.put("gid_status", value);

        //IMSI
        value = valueCache.get("imsi");
        // Unlike the other reads, this one uses the TeemoContext's own context rather than the
        // mContext argument.
        if (value == null || value.length() == 0) {
            if (context.getSensitiveDataControl(SensitiveData.IMSI) == SensitiveDataControl.MD5) {
                value = Md5Util.md5Hex(
                        DeviceIdentifier.getImsi(context.getContext(), null));
            } else {
                value = DeviceIdentifier.getImsi(context.getContext(), null);
            }
            valueCache.put("imsi", value);
        }
        deviceInfo.put("imsi", value);

        // ab_info
        deviceInfo.put("ab_info", getAbInfo());
        // ab_codes
        deviceInfo.put("ab_codes", getAbCodes());

        // Each snapshot helper returns cached JSON text for up to 20 reuses, so these fields can
        // lag the device by that many calls.
        deviceInfo.put("cpu_info", getCpuInfo(mContext));
        deviceInfo.put("ram_info", getRamInfo(mContext));
        deviceInfo.put("rom_info", getRomInfo(mContext));
        deviceInfo.put("sd_card_info", getSdCardInfo(mContext));
        deviceInfo.put("battery_info", getBatteryInfo(mContext));
        deviceInfo.put("camera_info", getCameraInfo(mContext));

        //设置的全局参数
        deviceInfo.put("app_global_params", jsonStore.opt("global_params", null));

        //设置全局uuid
        value = valueCache.get("g_uuid");
        // The global UUID is fetched once and cached for the rest of the process.
        if (value == null || value.length() == 0) {
            value = DeviceIdentifier.getUuid(mContext, null);
            valueCache.put("g_uuid", value);
        }
        deviceInfo.put("g_uuid", value);

        //oaid / vaid / aaid
        deviceInfo.put("oaid", resolveId(registry, StorageKey.deviceIdOaid, null));
        // resolveId gets a null id here, so it only reads: it returns the stored value, or null if
        // none was ever stored, and writes nothing.
        deviceInfo.put("vaid", resolveId(registry, StorageKey.deviceIdVaid, null));
        deviceInfo.put("aaid", resolveId(registry, StorageKey.deviceIdAaid, null));

        // A serialisation failure is printed and turned into "".
        try {
            return deviceInfo.getJson().toString();
        } catch(Exception e) {
            e.printStackTrace();
        }
        return "";
    }
    /**
     * First write wins. With an empty registry and id "A", it stores "A" and returns "A"; a later
     * call with "B" returns "A". An empty id with an empty registry stores nothing and returns the
     * id unchanged.
     */
    public static String resolveId(StorageManager registry, StorageKey<String> key, String id) {
        String oId = registry.get(key);
        if (!TextUtils.isEmpty(id) && TextUtils.isEmpty(oId)) {
            registry.put(key, id);
        }
        return TextUtils.isEmpty(oId) ? id : oId;
    }
    /**
     * get uid
     */
    static public String getUid() {
        // Returns null when no "uid" was put; the caller receives it as-is.
        return jsonStore.opt("uid", null);
    }

    private static String getAds() {
        return jsonStore.opt("ads", null);
    }

    private static String getAbInfo() {
        return jsonStore.opt("ab_info", null);
    }

    private static String getAbCodes() {
        return jsonStore.opt("ab", null);
    }

    /**
     * Returns defValue when no "channel" was put.
     */
    static public String getChannel(String defValue) {
        return jsonStore.opt("channel", defValue);
    }

    private static JSONObject getCameraInfo(Context mContext){
        return null;
    }

    /**
     * An empty cached string counts as missing and forces a rebuild, as in the other snapshot
     * helpers.
     */
    private static String getCpuInfo(Context mContext) {
        if (cpuInfoCache != null && cpuInfoCache.length() > 0 && cpuInfoCount < 20) {
            cpuInfoCount ++;
            return cpuInfoCache;
        }
        JsonWrapper info = JsonUtil.wrap(new JSONObject());
        info.put("cpu_max_freq", CpuUtil.getMaxFrequency(mContext));
        info.put("cpu_min_freq", CpuUtil.getMinFrequency(mContext));
        info.put("cpu_processor", CpuUtil.getHardware(mContext));
        info.put("cpu_kernels", CpuUtil.getCoreCount(mContext));
        info.put("cpu_abis", CpuUtil.getSupportedAbis());
        cpuInfoCache = info.toString();
        cpuInfoCount = 0;
        return cpuInfoCache;
    }

    private static String getRamInfo(Context mContext) {
        if (ramInfoCache != null && ramInfoCache.length() > 0 && ramInfoCount < 20) {
            ramInfoCount ++;
            return ramInfoCache;
        }
        JsonWrapper info = JsonUtil.wrap(new JSONObject());
        // Index 0 is sent as the total and index 1 as the free amount; the same layout holds for
        // the ROM and SD card arrays below.
        String[] memInfo = StorageUtil.getMemInfo(mContext);
        info.put("ram_total", memInfo[0]);
        info.put("ram_free", memInfo[1]);
        ramInfoCache = info.toString();
        ramInfoCount = 0;
        return ramInfoCache;
    }

    private static String getRomInfo(Context mContext) {
        if (romInfoCache != null && romInfoCache.length() > 0 && romInfoCount < 20) {
            romInfoCount ++;
            return romInfoCache;
        }
        JsonWrapper info = JsonUtil.wrap(new JSONObject());
        String[] romInfo = StorageUtil.getDataStorageSize(mContext);
        info.put("rom_total", romInfo[0]);
        info.put("rom_free", romInfo[1]);
        romInfoCache = info.toString();
        romInfoCount = 0;
        return romInfoCache;
    }

    private static String getSdCardInfo(Context mContext) {
        if (sdCardInfoCache != null && sdCardInfoCache.length() > 0 && sdCardInfoCount < 20) {
            sdCardInfoCount ++;
            return sdCardInfoCache;
        }
        JsonWrapper info = JsonUtil.wrap(new JSONObject());
        String[] sdCardInfo = StorageUtil.getSdCardSize(mContext);
        info.put("sd_card_total", sdCardInfo[0]);
        info.put("sd_card_free", sdCardInfo[1]);
        sdCardInfoCache = info.toString();
        sdCardInfoCount = 0;
        return sdCardInfoCache;
    }

    private static String getBatteryInfo(Context mContext) {
        if (batteryInfoCache != null && batteryInfoCache.length() > 0 && batteryInfoCount < 20) {
            batteryInfoCount ++;
            return batteryInfoCache;
        }

        JsonWrapper info = JsonUtil.wrap(new JSONObject());
        info.put("battery_health", BatteryUtil.getHealth(mContext));
        info.put("battery_status", BatteryUtil.getStatus(mContext));
        info.put("battery_level", BatteryUtil.getLevel(mContext));
        info.put("battery_temperature", BatteryUtil.getTemperature(mContext));
        info.put("battery_voltage", BatteryUtil.getVoltage(mContext));

        batteryInfoCache = info.toString();
        batteryInfoCount = 0;

        return batteryInfoCache;
    }

    /**
     * Values take effect on the next collectDeviceInfo call. This is the only writer of jsonStore
     * in this class.
     */
    static void putValue(String key, String value) {
        jsonStore.put(key, value);
    }

    /**
     * Synchronized on the class. It returns {current, persisted} with the same two-form caching
     * and hashing as ICCID, and collectDeviceInfo relies on that order.
     */
    public synchronized static String[] getImeis(TeemoContext context) {
        String oIiemi = valueCache.get("original_current_imei");
        String imei = valueCache.get("current_imei");
        if (imei == null || imei.length() == 0 || oIiemi == null || oIiemi.length() == 0) {
            oIiemi = DeviceIdentifier.getImei(context.getContext(), null);
            imei = oIiemi;
            if (context.getSensitiveDataControl(SensitiveData.IMEI) == SensitiveDataControl.MD5) {
                imei = Md5Util.md5Hex(oIiemi);
            }
            valueCache.put("current_imei", imei);
            valueCache.put("original_current_imei", oIiemi);
        }

        // The persisted IMEI is resolved from the raw value, so the registry keeps the unhashed
        // IMEI while the result may be hashed.
        String _imei = valueCache.get("imei");
        if (_imei == null || _imei.length() == 0 ) {
            _imei = resolveId(context.getRegistry(), StorageKey.oImei, oIiemi);
            if (context.getSensitiveDataControl(SensitiveData.IMEI) == SensitiveDataControl.MD5) {
                _imei = Md5Util.md5Hex(_imei);
            }
            valueCache.put("imei", _imei);
        }
        return new String[]{imei, _imei};
    }
}
