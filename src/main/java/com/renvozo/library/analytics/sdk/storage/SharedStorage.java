/*
 * Cross-process storage over the shared prefs file, which may be null. With no file, every getter
 * returns its default, every putter does nothing and returns this, getVersion is -1, initialize is
 * skipped and isInitialized is true. With a file, it watches for changes, reloads from disk and
 * then notifies the given listener.
 */
package com.renvozo.library.analytics.sdk.storage;

import com.renvozo.library.analytics.sdk.content.TeemoContext;
import com.renvozo.library.analytics.sdk.file.FileHelper;
import com.renvozo.library.analytics.sdk.logging.TeemoLogger;

/**
 * 跨进程的存储的实现。
 */
class SharedStorage extends JsonStorageBase implements FileHelper.ChangeListener, Storage {

    private final FileHelper.ChangeListener listener;

    SharedStorage(TeemoContext context, FileHelper.ChangeListener listener) {
        super(context.getSharePrefsFile());
        this.listener = listener;
        if (file != null) {
            // Watching starts at construction, before initialize loads the file.
            file.watch(this);
        }
    }

    @Override
    public int getInt(String key, int defVal) {
        return file != null ? super.getInt(key, defVal) : defVal;
    }

    @Override
    public long getVersion() {
        // -1 is below any saved version, so without a file StorageManager's start-up check,
        // recorded 0 < -1, is false and no merge runs.
        return file == null ? -1 : super.getVersion();
    }

    @Override
    public long getLong(String key, long defval) {
        return file != null ? super.getLong(key, defval) : defval;
    }

    @Override
    public String getString(String key, String defVal) {
        return file != null ? super.getString(key, defVal) : defVal;
    }

    @Override
    public void onFileChanged(FileHelper file) {
        TeemoLogger.info("SharedStorage", "Start reload on file changed:" + file.getPath());
        // The reload comes before the listener so the listener reads the new contents; unsaved
        // puts in this process are lost.
        load();
        if (listener != null) {
            listener.onFileChanged(file);
        }
    }

    @Override
    public boolean getBoolean(String key, boolean defaultValue) {
        return file != null ? super.getBoolean(key, defaultValue) : defaultValue;
    }

    @Override
    public Storage putInt(String key, int value) {
        return file == null ? this : super.putInt(key, value);
    }

    @Override
    public Storage putLong(String key, long value) {
        return file == null ? this : super.putLong(key, value);
    }

    @Override
    public Storage putString(String key, String value) {
        return file == null ? this : super.putString(key, value);
    }

    @Override
    public Storage putBoolean(String key, boolean value) {
        return file == null ? this : super.putBoolean(key, value);
    }

    @Override
    public void initialize() {
        if (file != null) {
            super.initialize();
        }
    }

    @Override
    public boolean isInitialized() {
        // A missing file counts as ready, so waiting on this storage cannot block.
        return file == null || super.isInitialized();
    }

}
