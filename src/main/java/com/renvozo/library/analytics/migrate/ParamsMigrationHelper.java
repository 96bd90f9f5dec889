/*
 * Moves settings that an older SDK kept on external storage and in its own SharedPreferences into
 * the current registry. migrateSpData drives the work. It reads the XOR-masked static.data file
 * for device identifiers, and the .data file named after the app key plus the old preferences for
 * the last upload time. It also clears the first-launch flag when old preferences exist.
 * readJsonFile unmasks either file with decodeXor before parsing it as JSON.
 */
package com.renvozo.library.analytics.migrate;

import android.content.SharedPreferences;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.renvozo.library.analytics.sdk.content.TeemoContext;
import com.renvozo.library.analytics.sdk.content.TeemoEnv;
import com.renvozo.library.analytics.sdk.device.JsonUtil;
import com.renvozo.library.analytics.sdk.device.JsonUtil.JsonWrapper;
import com.renvozo.library.analytics.sdk.device.StreamUtils;
import com.renvozo.library.analytics.sdk.logging.TeemoLogger;
import com.renvozo.library.analytics.sdk.storage.StorageKey;
import com.renvozo.library.analytics.sdk.storage.StorageManager;

import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.JSONObject;

/**
 * 迁移老的 SD/SP 参数
 */
final class ParamsMigrationHelper {

    /**
     * Returns null when the external storage path is empty, the file is missing, or the file
     * cannot be read and parsed.
     */
    @Nullable
    private static JsonWrapper readStaticDataFile() {
        String sdCardPath = TeemoEnv.StoragePaths.getExternalStorageDir();
        if (TextUtils.isEmpty(sdCardPath)) {
            return null;
        }

        File staticFile = new File(sdCardPath, ".analytics/static.data");
        if (!staticFile.exists()) {
            return null;
        }

        JSONObject jSONObject = readJsonFile(staticFile);
        return jSONObject == null ? null : JsonUtil.wrap(jSONObject);
    }

    @Nullable
    private static JsonWrapper readNamedDataFile(String appKey) {
        String sdCardPath = TeemoEnv.StoragePaths.getExternalStorageDir();
        if (TextUtils.isEmpty(sdCardPath)) {
            return null;
        }

        // The file name is the app key, so each app key has its own .analytics/<appKey>.data file.
        File staticFile = new File(sdCardPath, ".analytics/" + appKey + ".data");
        if (!staticFile.exists()) {
            return null;
        }

        JSONObject jSONObject = readJsonFile(staticFile);
        return jSONObject == null ? null : JsonUtil.wrap(jSONObject);
    }

    /**
     * Uses available() as the file size and does a single read. Any I/O, decoding or JSON error is
     * caught and yields null, and the stream is closed in every case.
     */
    private static JSONObject readJsonFile(File file) {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            int available = fis.available();
            if (available <= 0) {
                return null;
            }

            byte[] origin = new byte[available];
            int read = fis.read(origin);
            if (read == -1) {
                return null;
            }

            byte[] decode = decodeXor(origin);
            if (decode == null) {
                return null;
            }

            String sdCardData = new String(decode, "UTF-8");
            return new JSONObject(sdCardData);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            StreamUtils.closeQuietly(fis);
        }
        return null;
    }

    /**
     * The SharedPreferences value comes first. The SD-card value is used only when the preference
     * is absent or -1. -1 means nothing was found, and then nothing is written. A time that is
     * found is stored under lastTimeLaunchStarted.
     */
    private static void migrateLastUploadTime(@Nullable SharedPreferences sharedPref, @Nullable JsonWrapper staticData, StorageManager registry) {
        long lastUploadTimeWithOldSD = sharedPref != null ? sharedPref.getLong("last_upload_data_time", -1) : -1;
        if (lastUploadTimeWithOldSD == -1) {
            if (staticData != null) {
                lastUploadTimeWithOldSD = staticData.opt("last_upload_data_time", -1L);
                if (lastUploadTimeWithOldSD != -1) {
                    TeemoLogger.debug("ParamsMigrationHelper", "Migrated SP lastUploadTimeWithOldSD[%s]", lastUploadTimeWithOldSD);
                }
            }
        } else {
            TeemoLogger.debug("ParamsMigrationHelper", "Migrated SP lastUploadTimeWithOldSP[%s]", lastUploadTimeWithOldSD);
        }

        if (lastUploadTimeWithOldSD != -1) {
            registry.put(StorageKey.lastTimeLaunchStarted, lastUploadTimeWithOldSD);
        }
    }

    /**
     * Two checks guard this method: the registry flag migratedBefore3 returns at once, and a true
     * IsMigrated preference skips the migration body. Either way the registry flag is set at the
     * end, so every later call returns at once.
     */
    static void migrateSpData(TeemoContext teemoContext) {
        StorageManager registry = teemoContext.getRegistry();

        if (registry.get(StorageKey.migratedBefore3)) {
            return;
        }

        SharedPreferences newSharedPref = registry.getPreferences();
        boolean isMigrated = newSharedPref.getBoolean("IsMigrated", false);
        if (!isMigrated) {
            TeemoLogger.debug("ParamsMigrationHelper", "Migrated SP Start");
            SharedPreferences.Editor newEditor = newSharedPref.edit();

            // 旧版本静态数据：包括 IMEI，ICCID 等
            JsonWrapper staticData = readStaticDataFile();
            if (staticData != null) {
                migrateParams(staticData, registry);
            }

            // 根据 app key 获取 old SharedPrefs
            // 如果已经存在 old SharedPrefs，那么肯定不是第一次安装
            SharedPreferences oldSharedPref = TeemoEnv.StoragePaths.getExistingSharedPrefs(teemoContext.getContext(), teemoContext.getAppKey());

            // 1. 迁移 上报数据 beforeTime
            JsonWrapper oldSDCardConfig = readNamedDataFile(teemoContext.getAppKey());
            migrateLastUploadTime(oldSharedPref, oldSDCardConfig, registry);

            // 2. 去掉上一个版本的 首次启动检测
            if (oldSharedPref != null) {
                // An old preferences file means the app was installed before, so ApkFirstLaunch is
                // forced to false. apply() writes asynchronously.
                newEditor.putBoolean("ApkFirstLaunch", false).apply();
                TeemoLogger.debug("ParamsMigrationHelper", "Migrated SP STORE_LAUNCH_APK_FIRST is False[OldSP is Exists]");
            }
        }

        // 标记已经迁移
        registry.put(StorageKey.migratedBefore3, true);
    }

    private static void migrateParams(JsonWrapper staticData, StorageManager registry) {
        if (staticData == null) {
            return;
        }

        // Keys missing from the file are passed to registry.put as null.
        String imei = staticData.opt("static_imei", null);
        registry.put(StorageKey.oImei, imei);

        String iccid = staticData.opt("static_iccid", null);
        registry.put(StorageKey.oIccId, iccid);

        String androidId = staticData.opt("static_android_id", null);
        registry.put(StorageKey.oAndroidId, androidId);

        String ads = staticData.opt("static_advertising_id", null);
        registry.put(StorageKey.oAds, ads);

        TeemoLogger.debug("ParamsMigrationHelper", "Migrated Params imei[%s] iccid[%s] androidId[%s] ads[%s]", imei, iccid, androidId, ads);
    }

    /**
     * Unmasks the bytes in place and returns the same array. Whole 4-byte groups are read as
     * little-endian ints and XORed with val. Example: a 10-byte input has size 2 and offset 2, so
     * bytes 0-7 go through the loop and bytes 8-9 through the two-byte branch.
     */
    static byte[] decodeXor(byte[] b) {
        int val = 0x3ab9347c;

        int size = b.length / 4;
        int offset = b.length % 4;

        ByteBuffer byteBuffer = ByteBuffer.wrap(new byte[4]);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

        for (int i = 0; i < size; i++) {
            // The mark at position 0, followed by a reset, lets the same 4 bytes be written, read
            // and rewritten without calling flip.
            byteBuffer.mark();
            byteBuffer.put(b, 4 * i, 4);
            byteBuffer.reset();

            int i2 = byteBuffer.getInt() ^ val;
            byteBuffer.reset();
            byteBuffer.putInt(i2);
            System.arraycopy(byteBuffer.array(), 0, b, 4 * i, 4);
            byteBuffer.clear();
        }

        if (offset > 0) {
            byteBuffer.clear();
            int pos = size * 4;
            byteBuffer.mark();
            byteBuffer.put(b, pos, offset);
            byteBuffer.reset();
            // A single trailing byte is XORed with bits 24-31 of val. With two or three trailing
            // bytes, the little-endian short XORs the first byte with bits 16-23 and the second
            // with bits 24-31, and a third byte is XORed with bits 24-31 again.
            if (1 == offset) {
                byte i3 = (byte) ((val >> 24) ^ byteBuffer.get());
                byteBuffer.reset();
                byteBuffer.put(i3);
            } else if (2 == offset) {
                short i3 = (short) ((val >> 16) ^ byteBuffer.getShort());
                byteBuffer.reset();
                byteBuffer.putShort(i3);
            } else if (3 == offset) {
                short i4 = (short) ((val >> 16) ^ byteBuffer.getShort());
                byte i5 = (byte) ((val >> 24) ^ byteBuffer.get());
                byteBuffer.reset();
                byteBuffer.putShort(i4);
                byteBuffer.put(i5);
            }
            System.arraycopy(byteBuffer.array(), 0, b, pos, offset);
            byteBuffer.clear();
        }

        return b;
    }
}
