package com.renvozo.library.analytics.sdk.content;

/**
 * Privacy controls: each one allows the SDK to read one kind of device data. The SDK's own ids
 * (gid, its status and the generated uuid) are allowed by default; device identifiers, the app
 * list and GPS stay off until the app enables them through Teemo.Builder.enablePrivacyControl.
 */
public enum PrivacyControl {
    C_ADVERTISING_ID(false),
    C_ANDROID_ID(false),
    C_APP_LIST(false),
    C_BSSID(false),
    C_GID(true),
    C_GID_STATUS(true),
    C_GPS(false),
    C_HARDWARE_SERIAL_NUMBER(false),
    C_ICCID(false),
    C_IMEI(false),
    C_IMSI(false),
    C_MAC_ADDR(false),
    C_UUID_CRE(true);

    private final boolean defaultAllowed;

    PrivacyControl(boolean defaultAllowed) {
        this.defaultAllowed = defaultAllowed;
    }

    /**
     * Key of this control in the switch_state JSON.
     */
    public String getName() {
        // For example, C_GPS gives "c_gps". Renaming a constant changes its JSON key.
        return name().toLowerCase();
    }

    /**
     * Fills the array, indexed by ordinal, with the default of each control.
     */
    public static void setDefaultPrivacyControls(boolean[] privacyControls) {
        for (PrivacyControl control : values()) {
            // The array needs at least values().length slots. Indices follow declaration order, so
            // inserting a constant shifts every later index.
            privacyControls[control.ordinal()] = control.defaultAllowed;
        }
    }
}
