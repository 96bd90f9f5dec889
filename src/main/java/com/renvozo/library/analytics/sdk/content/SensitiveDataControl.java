package com.renvozo.library.analytics.sdk.content;

/**
 * How a SensitiveData value is stored, by level: 0 keeps the value as it is, 1 stores its MD5.
 */
public enum SensitiveDataControl {
    /**
     * The level is the ordinal, so the order of these constants matters.
     */
    NONE,
    MD5
}
