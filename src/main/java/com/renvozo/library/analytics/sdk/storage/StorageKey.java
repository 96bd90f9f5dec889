/*
 * Typed descriptors for stored values. Each constant fixes the JSON key name, a sensitive flag, a
 * default and the value class. The constructor is private, so these constants are the only keys.
 * StorageManager uses valueType to pick the typed accessor and defaultValue for missing keys. It
 * uses sensitive to decide whether a write also goes to the cross-process shared storage.
 */
package com.renvozo.library.analytics.sdk.storage;

/**
 * 本地存储Key定义器。
 */
public class StorageKey<Type> {

    String name;

    /**
     * True makes StorageManager.put write the value to shared storage as well as main storage.
     */
    boolean sensitive;

    /**
     * StorageManager.get unboxes this for Integer, Long and Boolean keys, so those need a non-null
     * default; String keys may default to null.
     */
    Type defaultValue;

    /**
     * Must be String, Integer, Long or Boolean; any other class makes put and get throw.
     */
    Class<Type> valueType;

    private StorageKey(String name, boolean sensitive, Type defaultValue, Class<Type> valueType) {
        this.name = name;
        this.sensitive = sensitive;
        this.defaultValue = defaultValue;
        this.valueType = valueType;
    }

    public static final StorageKey<String> gid = new StorageKey<String>("GID", false, null, String.class);

    /**
     * Records the shared storage version last merged into main storage; its default of 0 means any
     * saved shared version above 0 triggers a merge at start.
     */
    public static final StorageKey<Long> prefsVersionShared = new StorageKey<Long>("PREFS_V_SHARED", false, 0L, Long.class);

    /**
     * Keys marked sensitive are also written to shared storage on each put.
     */
    public static final StorageKey<String> imei = new StorageKey<String>("D_IMEI", true, null, String.class);
    public static final StorageKey<String> iccId = new StorageKey<String>("D_ICC_ID", true, null, String.class);
    public static final StorageKey<String> mac = new StorageKey<String>("D_MAC", true, null, String.class);
    public static final StorageKey<String> androidId = new StorageKey<String>("D_ANDROID_ID", false, null, String.class);
    public static final StorageKey<String> gUuid = new StorageKey<String>("D_G_UUID", true, null, String.class);

    public static final StorageKey<String> androidUpdateCount = new StorageKey<String>("N_ANDROID_UPDATE_COUNT", false, null, String.class);
    /**
     * These empty-string defaults, unlike the null String defaults, make get return an empty
     * string when the key is absent.
     */
    public static final StorageKey<String> switcher = new StorageKey<String>("SWITCHER", false, "", String.class);
    public static final StorageKey<Long> lastTimeGetApps = new StorageKey<Long>("LAST_TIME_GET_APPS", false, 0L, Long.class);
    public static final StorageKey<Long> lastTimeLaunchStarted = new StorageKey<Long>("LAST_TIME_LAUNCH_STARTED", false, 0L, Long.class);
    public static final StorageKey<String> cloudControl = new StorageKey<String>("CLOUD_CONTROL", false, "", String.class);

    public static final StorageKey<String> emergencyCloudControl = new StorageKey<String>("EMERGENCY_CLOUD_CONTROL", false, "", String.class);

    public static final StorageKey<String> oImei = new StorageKey<String>("O_IMEI", false, null, String.class);
    public static final StorageKey<String> oIccId = new StorageKey<String>("O_ICC_ID", false, null, String.class);
    public static final StorageKey<String> oMac = new StorageKey<String>("O_MAC", false, null, String.class);
    public static final StorageKey<String> oAndroidId = new StorageKey<String>("O_ANDROID_ID", false, null, String.class);
    public static final StorageKey<String> oAds = new StorageKey<String>("O_ADS", false, null, String.class);
    public static final StorageKey<Boolean> migratedBefore3 = new StorageKey<Boolean>("IS_MIGRATED_BEFORE_3", false, false, Boolean.class);

    public static final StorageKey<String> abUuid = new StorageKey<String>("AB_UUID", false, null, String.class);

    public static final StorageKey<String> deviceIdUdid = new StorageKey<String>("DEVICE_ID_UDID", true, null, String.class);
    // oaid
    public static final StorageKey<String> deviceIdOaid = new StorageKey<String>("DEVICE_ID_OAID", true, null, String.class);
    // vaid
    public static final StorageKey<String> deviceIdVaid = new StorageKey<String>("DEVICE_ID_VAID", true, null, String.class);
    // aaid
    public static final StorageKey<String> deviceIdAaid = new StorageKey<String>("DEVICE_ID_AAID", true, null, String.class);
}
