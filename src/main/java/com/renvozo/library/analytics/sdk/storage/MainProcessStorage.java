/*
 * Main-process storage that pairs the prefs file with an optional backup file. After the normal
 * load, a backup with a higher PREFS_VERSION overwrites the matching keys, version included. After
 * every save, the prefs file is copied onto the backup.
 */
package com.renvozo.library.analytics.sdk.storage;

import android.support.annotation.Nullable;

import com.renvozo.library.analytics.sdk.content.TeemoContext;
import com.renvozo.library.analytics.sdk.file.FileHelper;
import com.renvozo.library.analytics.sdk.logging.TeemoLogger;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 主进程存储
 */
class MainProcessStorage extends JsonStorageBase implements Storage {
    /**
     * 本地备份文件
     */
    @Nullable
    private final FileHelper backupFile;

    MainProcessStorage(TeemoContext context) {
        super(context.getPrefsStorage());
        this.backupFile = context.getTeemoDbFile();
    }

    @Override
    public void initialize() {
        super.initialize();
        final FileHelper backup = backupFile;
        if (backup != null) {
            try {
                String temp = backup.read();
                JSONObject backupJson = new JSONObject(temp);
                // getLong throws when the backup lacks PREFS_VERSION, and the backup is then
                // skipped. For example, prefs at 4 and backup at 7 triggers the overlay, the
                // in-memory version becomes 7 and the next save writes 8.
                if (backupJson.getLong("PREFS_VERSION") > getVersion()) {
                    overlayJson(backupJson, true);
                }
            } catch (JSONException ignored) {
                TeemoLogger.error("MainProcessStorage", "Failed with backup json:" + backup.getPath());
            } catch (IOException ignored) {
                TeemoLogger.error("MainProcessStorage", "Failed read backup file:" + backup.getPath());
            }
        }
    }

    @Override
    protected void save() {
        // Writes first so the copy picks up the freshly bumped file; the copy is attempted even if
        // that write failed.
        super.save();
        FileHelper backup = this.backupFile;
        if (backup != null) {
            try {
                backup.copyFrom(file);
            } catch (IOException ignored) {
                TeemoLogger.error("MainProcessStorage", "Failed overlay to backup file:" + backup.getPath());
            }
        }
    }
}
