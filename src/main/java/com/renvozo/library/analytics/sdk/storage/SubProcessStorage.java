/*
 * Gives a read-only view of the prefs storage file. The constructor registers this object as the
 * file's change listener, and each change triggers a reload. Each put method ignores its
 * arguments, so nothing written here reaches the file.
 */
package com.renvozo.library.analytics.sdk.storage;

import com.renvozo.library.analytics.sdk.content.TeemoContext;
import com.renvozo.library.analytics.sdk.file.FileHelper;
import com.renvozo.library.analytics.sdk.logging.TeemoLogger;

/**
 * 跨进程存储
 */
/*package*/ class SubProcessStorage extends JsonStorageBase implements FileHelper.ChangeListener, Storage {
    private static final String TAG = "SubProcessStorage";

    SubProcessStorage(TeemoContext context) {
        super(context.getPrefsStorage());
        // Registered in the constructor, so reloads can arrive from the first file change onward.
        file.watch(this);
    }

    @Override
    public void onFileChanged(FileHelper fileHelper) {
        TeemoLogger.info(TAG, "Start reload on file changed:" + fileHelper.getPath());
        // Reloads the whole file each time, so changes made elsewhere show up here.
        load();
    }

    @Override
    public Storage putInt(String key, int value) {
        // Discards the value and returns this so chained calls still work.
        return this;
    }

    @Override
    public Storage putLong(String key, long value) {
        return this;
    }

    @Override
    public Storage putString(String key, String value) {
        return this;
    }

    @Override
    public Storage putBoolean(String key, boolean value) {
        return this;
    }

}
