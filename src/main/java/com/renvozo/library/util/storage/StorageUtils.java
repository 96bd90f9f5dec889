/*
 * Queries external storage state and free space and picks cache directories.
 * getExternalAvailableSize gives free space in KB, or -1 when the card is unusable. hasEnoughSpace
 * builds on it and on a read-write mount check, and getCacheDirPath falls back to internal cache
 * when external storage is not available.
 */
package com.renvozo.library.util.storage;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import com.renvozo.library.util.Debug.Debug;

import java.io.File;

/**
 * 主要描述：
 * <p/>
 * SD卡存储辅助方法
 * 包括了查询SD卡状态，存储空间位置
 */
public class StorageUtils {


    /**
     * 获取外部存储卡的可用空间大小（单位：KB）
     *
     * @return 设备 SD 卡的空闲大小，不可用时返回 -1
     */
    public static long getExternalAvailableSize() {
        String state = Environment.getExternalStorageState();
        Debug.debug("StorageUtil", "External storage state=" + state);
        // While the card is being checked its size is unknown, so this is reported the same way as
        // an unmounted card.
        if (Environment.MEDIA_CHECKING.equals(state)) {
            return -1;
        }
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            return -1;
        }
        long sdSize = -1;

        try {

            File sdcardDir = Environment.getExternalStorageDirectory();
            StatFs sf = new StatFs(sdcardDir.getPath());
            long blockSize = sf.getBlockSize();
            long blockCount = sf.getBlockCount();
            long availCount = sf.getAvailableBlocks();
            // Free space in KB is available blocks times block size divided by 1024, e.g. 1000
            // blocks of 4096 bytes give 4000 KB. The multiplication is done in long.
            sdSize = (availCount * blockSize) / 1024;
            Debug.debug("blocks size:" + blockSize + ",blocks count:" + blockCount +
                    ",total size:" + (blockSize * blockCount / 1024) + "KB");
            Debug.debug("available blocks count:" + availCount + ",free space:" + (availCount * blockSize / 1024)
                    + "KB");
        } catch (Exception e) {
            // A StatFs failure leaves sdSize at -1, the same value as an unmounted card.
            e.printStackTrace();
        }

        return sdSize;
    }

    /**
     * 获取外部存储卡的缓存路径
     *
     * @param context 上下文
     * @return 返回路径
     */
    public static String getExternalCacheDirPath(Context context) {
        if (context == null) {
            return null;
        }
        File f = context.getExternalCacheDir();
        if (f == null) {
            // When the system gives no external cache dir, the usual
            // /Android/data/<package>/cache/ path under the external root is built by hand.
            final String cacheDirPath = "/Android/data/"
                    + context.getApplicationInfo().packageName + "/cache/";
            f = new File(Environment.getExternalStorageDirectory(),
                    cacheDirPath);
        }
        if (!f.exists()) {
            // mkdirs may fail, and the path is returned anyway.
            f.mkdirs();
        }
        return f != null ? f.getPath() : null;
    }

    /**
     * 确保SD卡中有足够的空闲空间
     *
     * @param freeKbSize 需要保证的存储空间（单位：KB，小于等于0时不检查空间大小）
     * @return true：SD卡已挂载且空间足够，false：sd卡存在问题或者空间不足。
     */
    public static boolean hasEnoughSpace(int freeKbSize) {
        // Zero or negative sizes skip the space query, leaving only the mount check.
        if (freeKbSize > 0) {
            long size = getExternalAvailableSize();
            // An unavailable card gives -1, which is below any positive request, so it fails here.
            if (size < freeKbSize) {
                return false;
            }
        }

        String state = Environment.getExternalStorageState();
        // Only a read-write mount passes, and MEDIA_MOUNTED_READ_ONLY gives false.
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            return true;
        }
        return false;
    }

    /**
     * get cache dir path.
     *
     * @param context .
     * @return .
     */
    public static String getCacheDirPath(Context context) {
        String path;
        // A read-only card counts as available here, unlike hasEnoughSpace.
        if (isExternalStorageAvailable()) {
            path = getExternalCacheDirPath(context);
        } else {
            File f = context.getCacheDir();
            path = f.getPath();
        }
        return path;
    }

    public static boolean isExternalStorageAvailable() {
        String state = Environment.getExternalStorageState();
        return state.equals(Environment.MEDIA_MOUNTED)
                || state.equals(Environment.MEDIA_MOUNTED_READ_ONLY);
    }

    /**
     * 检查 SDCard 存在且至少有 10240 KB 空闲空间
     * 若需要检测其他大小 请使用: {@link #hasEnoughSpace(int)}
     *
     * @return true：可以使用，false：sd卡不存在或者空间不足。
     * @see #hasEnoughSpace(int)
     */
    @Deprecated
    public static boolean hasMinimumSpaceForCache() {
        // 10240 KB is 10 MB of free space on a read-write mounted card.
        return hasEnoughSpace(10240);
    }

}
