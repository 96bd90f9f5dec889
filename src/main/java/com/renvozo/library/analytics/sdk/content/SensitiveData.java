package com.renvozo.library.analytics.sdk.content;

/**
 * Kinds of data that can be masked before they are stored; each one gets a SensitiveDataControl
 * level in TeemoContext.
 */
public enum SensitiveData {
    ADVERTISING_ID,
    ANDROID_ID,
    APP_LIST,
    BSSID,
    GID,
    GID_STATUS,
    HARDWARE_SERIAL_NUMBER,
    ICCID,
    IMEI,
    IMSI,
    MAC_ADDRESS;

    /**
     * Key of this data in the switch_state JSON.
     */
    public String getName() {
        // For example, MAC_ADDRESS gives "mac_address". Renaming a constant changes its key.
        return name().toLowerCase();
    }
}
