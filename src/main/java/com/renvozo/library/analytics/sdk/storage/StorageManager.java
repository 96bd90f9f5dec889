/*
 * Chooses and wires the storages for the current process and offers typed get and put over them.
 * The main process gets a MainProcessStorage plus a SharedStorage, and other processes get only a
 * SubProcessStorage. put works only in the main process, and it also writes sensitive keys to
 * shared storage. get reads only the process's own storage. When the shared file changes, or is
 * found newer at start-up, its values are overlaid into main storage and its version is recorded
 * under PREFS_V_SHARED.
 */
package com.renvozo.library.analytics.sdk.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import com.renvozo.library.analytics.sdk.content.TeemoContext;
import com.renvozo.library.analytics.sdk.file.FileHelper;
import com.renvozo.library.analytics.sdk.file.ListenerDelegate;
import com.renvozo.library.analytics.sdk.logging.TeemoLogger;
import com.renvozo.library.analytics.sdk.thread.BaseInitializer;
import com.renvozo.library.analytics.sdk.thread.Initializer;

/**
 * 本地存储的管理器。
 */
public class StorageManager extends BaseInitializer implements Initializer {
    private Storage storage;

    private Storage sharedStorage;

    private TeemoContext context;

    public StorageManager(@NonNull TeemoContext context) {
        this.context = context;
    }

    /**
     * sharedStorage is null outside the main process, but put returns early there, so the shared
     * branch is reached only where it exists.
     */
    private void writeBoolean(String key, Boolean value, boolean alsoSharedWrite) {
        storage.putBoolean(key, value);
        if (alsoSharedWrite) {
            sharedStorage.putBoolean(key, value);
        }
    }

    private void writeInt(String key, Integer value, boolean alsoSharedWrite) {
        // The boxed value is unboxed here, so a null value throws NullPointerException; writeLong
        // and writeBoolean behave the same way.
        storage.putInt(key, value);
        if (alsoSharedWrite) {
            sharedStorage.putInt(key, value);
        }
    }

    private void writeLong(String key, Long value, boolean alsoSharedWrite) {
        storage.putLong(key, value);
        if (alsoSharedWrite) {
            sharedStorage.putLong(key, value);
        }
    }

    private void writeString(String key, String value, boolean alsoSharedWrite) {
        storage.putString(key, value);
        if (alsoSharedWrite) {
            sharedStorage.putString(key, value);
        }
    }

    /**
     * A platform SharedPreferences file separate from the JSON storages managed here.
     */
    public SharedPreferences getPreferences() {
        return context.getContext().getSharedPreferences("TeemoPrivatizedPrefs", Context.MODE_PRIVATE);
    }

    public <T> StorageManager put(StorageKey<T> key, T value) {
        if (!context.isInternal()) {
            // 仅在主进程中写，其他进程调用无效的
            return this;
        }

        // 需要等待初始化完毕。
        awaitInitialized();

        String k = key.name;
        boolean sensitive = key.sensitive;
        Class<T> valueType = key.valueType;

        if (String.class.equals(valueType)) {
            writeString(k, (String) value, sensitive);
        } else if (Integer.class.equals(valueType)) {
            writeInt(k, (Integer) value, sensitive);
        } else if (Long.class.equals(valueType)) {
            writeLong(k, (Long) value, sensitive);
        } else if (Boolean.class.equals(valueType)) {
            writeBoolean(k, (Boolean) value, sensitive);
        } else {
            throw new IllegalArgumentException("Illegal ues:" + valueType.getSimpleName());
        }
        return this;
    }

    public <T> T get(StorageKey<T> key) {
        // 如果没有初始化，同步调用
        awaitInitialized();

        // Reads only storage, so in the main process shared values appear only after an overlay
        // has copied them in.
        if (String.class.equals(key.valueType)) {
            return (T) storage.getString(key.name, (String) key.defaultValue);
        } else if (Integer.class.equals(key.valueType)) {
            // A null default for an Integer, Long or Boolean key throws on unboxing.
            return (T) Integer.valueOf(storage.getInt(key.name, (Integer) key.defaultValue));
        } else if (Long.class.equals(key.valueType)) {
            return (T) Long.valueOf(storage.getLong(key.name, (Long) key.defaultValue));
        } else if (Boolean.class.equals(key.valueType)) {
            return (T) Boolean.valueOf(storage.getBoolean(key.name, (Boolean) key.defaultValue));
        } else {
            throw new IllegalArgumentException("Illegal ues:" + key.valueType.getSimpleName());
        }
    }

    @Override
    public void initialize() {
        TeemoContext context = this.context;
        JsonStorageBase storage;
        if (context.isInternal()) {
            storage = new MainProcessStorage(context);
            // The delegate lets SharedStorage take a listener at construction while the
            // OverlayListener, which needs both storages, is set afterwards.
            ListenerDelegate delegate = new ListenerDelegate();
            SharedStorage shared = new SharedStorage(context, delegate);
            OverlayListener listener = new OverlayListener(storage, shared);
            delegate.setListener(listener);
            // Both stores load before the version comparison below reads them.
            storage.initialize();
            shared.initialize();
            sharedStorage = shared;
            long sharedVersion = shared.getVersion();
            long prefsVersion = storage.getLong(
                    StorageKey.prefsVersionShared.name,
                    StorageKey.prefsVersionShared.defaultValue
            );
            // Example: a shared file at version 12 with 10 recorded means shared changes arrived
            // since the last merge, so they are merged now; with no shared file the version is -1
            // and no merge runs.
            if (prefsVersion < sharedVersion) {
                TeemoLogger.info("StorageManager", "SharedStorage file changed in app closed state, await sync.");
                // Called on the delegate rather than on shared, so the shared data loaded just
                // above is not reloaded.
                delegate.onFileChanged(shared.getFile());
            }
        } else {
            storage = new SubProcessStorage(context);
            storage.initialize();
        }
        // Assigned only after setup, so isInitialized stays false until storage is loaded.
        this.storage = storage;
        super.initialize();
    }

    @Override
    public boolean isInitialized() {
        return storage != null && storage.isInitialized();
    }


    private class OverlayListener implements FileHelper.ChangeListener {

        private final JsonStorageBase localStorage;
        private final JsonStorageBase sharedStorage;

        public OverlayListener(JsonStorageBase localStorage, JsonStorageBase sharedStorage) {
            this.localStorage = localStorage;
            this.sharedStorage = sharedStorage;
        }

        @Override
        public void onFileChanged(FileHelper file) {
            TeemoLogger.info("StorageManager", "SharedStorage file changed, try overlay.");
            // Non-forced, so main storage keeps its own PREFS_VERSION while every other shared key
            // overwrites its main value.
            localStorage.overlayFrom(sharedStorage, false);

            // Recording the merged version stops the start-up check from repeating this merge; the
            // value reaches disk at the next idle save.
            localStorage.putLong(StorageKey.prefsVersionShared.name, sharedStorage.getVersion());
        }
    }
}
