package com.renvozo.library.analytics.sdk.content;

/**
 * Switches of the SDK's collecting jobs. NETWORK and WIFI are read from the stored switcher JSON;
 * LOCATION and APP_LIST only from the emergency cloud control.
 */
public enum Switcher {
    NETWORK("network", false),
    LOCATION("location", true),
    WIFI("wifi", false),
    APP_LIST("app_list", true);

    /**
     * The JSON key is stored, not derived from name(), so renaming a constant leaves its key
     * unchanged.
     */
    private final String name;
    private final boolean cloudControlOnly;

    Switcher(String name, boolean cloudControlOnly) {
        this.name = name;
        this.cloudControlOnly = cloudControlOnly;
    }

    /**
     * Key of this switch in the switcher JSON.
     */
    public String getName() {
        return name;
    }

    public boolean isCloudControlOnly() {
        return cloudControlOnly;
    }
}
