/*
 * Typed key-value contract: each read takes a default for missing keys, and each write returns the
 * storage for chaining. It extends Initializer, and implementations expect initialize before reads
 * or writes.
 */
package com.renvozo.library.analytics.sdk.storage;

import com.renvozo.library.analytics.sdk.thread.Initializer;

/**
 * (Shared)Preferences。
 */

public interface Storage extends Initializer {

    int getInt(String key, int defVal);

    long getLong(String key, long defval);

    String getString(String key, String defVal);

    boolean getBoolean(String key, boolean defaultValue);


    Storage putInt(String key, int value);

    Storage putLong(String key, long value);

    Storage putString(String key, String value);

    Storage putBoolean(String key, boolean value);

}
