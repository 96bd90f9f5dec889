/*
 * Thin wrapper that builds a KeyValueReader from an UploadConfig and passes long and string
 * lookups straight to it, along with the caller's default.
 */
package com.renvozo.library.analytics.migrate.persistence.store;

import com.renvozo.library.analytics.migrate.upload.UploadConfig;

/**
 * 从旧配置中取单个值
 *
 */
public class MigrateKeyValueStore {
    private KeyValueReader reader;

    public MigrateKeyValueStore(UploadConfig config) {
        reader = new KeyValueReader(config);
    }

    public long getLong(String key, long defaultValue) {
        return reader.getLong(key, defaultValue);
    }

    public String getString(String key, String defaultValue) {
        return reader.getString(key, defaultValue);
    }
}
