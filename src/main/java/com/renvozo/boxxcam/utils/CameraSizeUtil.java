/*
 * Chooses camera preview and picture resolutions from device traits and from the sizes a camera
 * reports. getDefaultPreviewSize picks a fixed size from a tier built from total RAM (read from
 * /proc/meminfo), API level and the screen's short side, in either a 16:9 or a 4:3 family.
 * selectPreviewSize scans the supported list for a size of the requested ratio under a 1920-pixel
 * width cap, falling back to 640x480. selectPictureSize prefers an exact-ratio size and avoids
 * sizes over 5000 pixels once any candidate exists. Ratios are width divided by height throughout.
 */
package com.renvozo.boxxcam.utils;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.camera.MTCamera;
import com.renvozo.library.camera.util.DebugLog;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;

/**
 * 相机尺寸工具类
 * 
 * 支持：
 * - 根据设备性能选择最佳预览分辨率
 * - 选择最佳拍照分辨率
 * - camera preview and picture size selection functionality
 * 
 * 说明：
 * - 根据屏幕尺寸、内存大小等设备性能选择合适的分辨率
 * - 支持 16:9 和 4:3 比例的分辨率选择
 * - 处理特殊设备的分辨率适配
 * 
 */
public class CameraSizeUtil {
    /** 日志标签 */
    public static final String TAG = CameraSizeUtil.class.getSimpleName();

    /**
     * 获取屏幕短边长度
     * @return 屏幕短边（像素）
     */
    public static int getScreenShortSide() {
        return getScreenShortSide(BaseApplication.getApplication());
    }

    /**
     * 获取屏幕短边长度（带上下文）
     * @param context 应用上下文
     * @return 屏幕短边（像素）
     */
    public static int getScreenShortSide(Context context) {
        DisplayMetrics dm = context.getApplicationContext().getResources().getDisplayMetrics();
        // Returns the smaller dimension, so the result is the same in portrait and landscape, e.g.
        // 1080 for a 1080x2340 display.
        return (dm.widthPixels > dm.heightPixels) ? dm.heightPixels : dm.widthPixels;
    }

    /**
     * 获取总内存大小（MB）
     * <p>
     * 从 /proc/meminfo 读取系统总内存信息
     * 用于根据设备内存选择合适的分辨率
     * 
     * @return 总内存大小（MB）
     */
    public static long getTotalMemoryMb() {
        String memInfoPath = "/proc/meminfo";
        String firstLine = null;
        long totalMemoryKb = 0;
        FileReader fr = null;
        BufferedReader reader = null;
        try {
            fr = new FileReader(memInfoPath);
            reader = new BufferedReader(fr, 8);
            // Only the first line is read; in /proc/meminfo that is the MemTotal entry.
            firstLine = reader.readLine();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The number lies between the colon and the first lowercase k of the unit: "MemTotal:
        // 3809472 kB" gives 3809472 kB, returned as 3720 MB. If the file cannot be read, the
        // result is 0 MB, which the tier checks treat as low memory.
        if (firstLine != null) {
            int beginIndex = firstLine.indexOf(':');
            int endIndex = firstLine.indexOf('k');
            firstLine = firstLine.substring(beginIndex + 1, endIndex).trim();
            totalMemoryKb = Integer.parseInt(firstLine);
            if (DebugLog.isEnabled()) {
                DebugLog.logDebug(TAG, ">>>total memory=" + totalMemoryKb);
            }
        }
        return totalMemoryKb / 1024;
    }

    /**
     * 获取默认预览分辨率
     * <p>
     * 根据设备内存和屏幕大小选择合适的默认分辨率
     * 
     * @param ratio 预期宽高比
     * @return 默认预览分辨率
     */
    public static MTCamera.PreviewSize getDefaultPreviewSize(float ratio) {
        long memory = getTotalMemoryMb();
        boolean isLowMemory = isLowMemory(memory);
        // A short side under 720 px forces the lowest tier even when there is plenty of memory.
        boolean isLowerResolution = isLowMemory || (getScreenShortSide() < 720);
        boolean isMiddleMemory = isMidMemory(memory);
        boolean isMiddleResolution = isMiddleMemory && (720 <= getScreenShortSide() || getScreenShortSide() < 1080);
        // Fixed override for this one model, whatever its measured memory and screen.
        if ("vivo Y17T".equalsIgnoreCase(Build.MODEL)) {
            isLowerResolution = false;
            isMiddleResolution = true;
        }
        // Between 1536 and 2048 MB none of the memory tiers holds. A high-memory device whose
        // short side is under 1080 is not high resolution either, so both cases reach the 960-wide
        // fallback.
        boolean isHighMemory = isHighMemory(memory);
        boolean isHighResolution = isHighMemory && getScreenShortSide() >= 1080;
        boolean ratioFlag = isRatioMatch(ratio, 16.0f / 9.0f);
        // Tiers are tested in order: low, middle, high, then fallback, and the first match wins.
        // E.g. 3720 MB with a 1080-pixel short side is neither low nor mid memory and lands in
        // high, giving 1280x720 for 16:9.
        if (ratioFlag) {
            if (isLowerResolution) {
                return new MTCamera.PreviewSize(640, 360);
            } else if (isMiddleResolution) {
                return new MTCamera.PreviewSize(864, 480);
            } else if (isHighResolution) {
                return new MTCamera.PreviewSize(1280, 720);
            } else {
                return new MTCamera.PreviewSize(960, 540);
            }
        } else {
            if (isLowerResolution) {
                return new MTCamera.PreviewSize(640, 480);
            } else if (isMiddleResolution) {
                return new MTCamera.PreviewSize(800, 600);
            } else if (isHighResolution) {
                return new MTCamera.PreviewSize(1280, 960);
            } else {
                return new MTCamera.PreviewSize(960, 720);
            }
        }
    }

    /**
     * 从相机支持的预览尺寸中选择合适的预览尺寸
     */
    public static MTCamera.PreviewSize selectDefaultPreviewSize(List<MTCamera.PreviewSize> supportList, float ratio) {
        return selectPreviewSize(supportList, ratio, 1920);
    }

    /**
     * 从相机支持的预览尺寸中选择合适的预览尺寸
     *
     * @param opDefinedMaxCameraSize 未使用
     */
    public static MTCamera.PreviewSize selectPreviewSize(List<MTCamera.PreviewSize> supportList, float ratio, int opDefinedMaxCameraSize) {
        if (supportList == null || supportList.isEmpty()) {
            return new MTCamera.PreviewSize(640, 480);
        }

        // On this model a 4:3 request returns 1024x768 whenever the camera offers it, skipping the
        // general scan.
        if ("ASUS_T00F".equals(Build.MODEL) && Math.abs(ratio - 4.0f / 3.0f) < 0.05) {
            for (MTCamera.PreviewSize item : supportList) {
                if (item.width == 1024 && item.height == 768) {
                    return item;
                }
            }
        }

        MTCamera.PreviewSize cameraSize = null;
        // Only the cap's width is compared in the loop; its height just keeps the cap at the
        // requested shape.
        if (isRatioMatch(ratio, 16.0f / 9.0f)) {
            // 16:9 以 1080P 作为预览分辨率上限
            cameraSize = new MTCamera.PreviewSize(1920, 1080);
        } else {
            cameraSize = new MTCamera.PreviewSize(1920, 1440);
        }

        if (DebugLog.isEnabled()) {
            DebugLog.logDebug(TAG, "getPreviewSize definedMaxCameraSize=" + cameraSize);
        }

        MTCamera.PreviewSize optPreviewSize = null;
        MTCamera.PreviewSize optPreviewSizeDiff = null;

        // Both candidates are overwritten on every qualifying item, so each ends up as the last
        // qualifying entry in list order, not the largest. E.g. for 16:9 and [1280x720, 1920x1080,
        // 2560x1440], 2560 is over the cap by more than the slack, so both candidates end as
        // 1920x1080.
        for (int index = 0; index < supportList.size(); index++) {
            MTCamera.PreviewSize item = supportList.get(index);

            float mRatio = 1.0f * item.width / item.height;
            // Exact-shape match within 0.00002, which only absorbs float rounding; the width may
            // exceed the cap by up to 10 px.
            if ((Math.abs(mRatio - ratio)) <= 0.00002f) {
                if (item.width <= cameraSize.width || Math.abs(item.width - cameraSize.width) <= 10) {
                    optPreviewSize = item;
                }
            }

            // Loose match with the same 0.05 tolerance as isRatioMatch and up to 29 px of slack
            // over the cap. E.g. 1920x1088 (ratio 1.765) qualifies here for 16:9 but not as exact.
            if ((Math.abs(mRatio - ratio)) <= 0.05f) {
                if (item.width <= cameraSize.width || Math.abs(item.width - cameraSize.width) < 30) {
                    optPreviewSizeDiff = item;
                }
            }
        }

        if (DebugLog.isEnabled()) {
            DebugLog.logDebug(TAG, "getPreviewSize optPreviewSize=" + optPreviewSize + " optPreviewSizeDiff=" + optPreviewSizeDiff);
        }

        // The exact match wins over the loose one. A winner smaller than 640x480 is replaced by
        // 640x480 rather than by the other candidate.
        if (optPreviewSize != null) {
            return isPreviewSizeValid(optPreviewSize) ? optPreviewSize : new MTCamera.PreviewSize(640, 480);
        } else if (optPreviewSizeDiff != null) {
            return isPreviewSizeValid(optPreviewSizeDiff) ? optPreviewSizeDiff : new MTCamera.PreviewSize(640, 480);
        }
        return new MTCamera.PreviewSize(640, 480);
    }


    /**
     * 选择图片输出尺寸
     * <p>
     * 选择符合期望比例的分辨率，已有候选时忽略宽或高超过 5000 的尺寸
     * 如果 optCameraSizeDiff 的宽和高都大于 optCameraSize，选 optCameraSizeDiff
     *
     * @param supportList     相机支持的输出尺寸列表
     * @param ratio           期望比例
     * @return 最终选择的拍照分辨率
     */
    public static MTCamera.PictureSize selectPictureSize(List<MTCamera.PictureSize> supportList, float ratio) {
        // A null list gives null, and so does an empty list or one with no size within 0.05 of the
        // ratio, so callers must handle null.
        if (supportList == null) {
            return null;
        }

        MTCamera.PictureSize optCameraSize = null;
        MTCamera.PictureSize optCameraSizeDiff = null;

        for (int index = 0; index < supportList.size(); index++) {
            MTCamera.PictureSize item = supportList.get(index);

            float mRatio = 1.0f * item.width / item.height;
            if (Math.abs(mRatio - ratio) < 0.00002f) {
                // The first exact match is kept even if it is oversized; later ones replace it
                // only when both sides are at most 5000. E.g. for 4:3 and [6000x4500, 4000x3000],
                // 6000x4500 is taken first and then replaced by 4000x3000; in the reverse order
                // 6000x4500 is skipped.
                if (optCameraSize == null || (item.width <= 5000 && item.height <= 5000)) {
                    optCameraSize = item;
                } else {
                    Logger.debug(TAG,"select optCameraSize, picture size is too large, ignore:" + item);
                }
            }

            if (Math.abs(mRatio - ratio) < 0.05f) {
                if (optCameraSizeDiff == null || (item.width <= 5000 && item.height <= 5000)) {
                    optCameraSizeDiff = item;
                } else {
                    Logger.debug(TAG,"select optCameraSizeDiff, picture size is too large, ignore:" + item);
                }
            }
        }

        if (DebugLog.isEnabled()) {
            DebugLog.logDebug(TAG, "getPictureSize optCameraSize = " + optCameraSize + " optCameraSizeDiff=" + optCameraSizeDiff);
        }

        // 最终选择的拍照分辨率
        // 优先选择optCameraSize
        // 如果optCameraSizeDiff分辨率大于optCameraSize则DiffSize替代optCameraSize
        if (optCameraSize != null) {
            // The loose candidate wins only if it is strictly larger in both width and height.
            // E.g. for 4:3 and [4000x3000, 4208x3120], exact is 4000x3000, loose is 4208x3120
            // (ratio 1.349), and 4208x3120 is returned.
            if (optCameraSizeDiff != null && (optCameraSizeDiff.width > optCameraSize.width && optCameraSizeDiff.height > optCameraSize.height)) {
                return optCameraSizeDiff;
            }
            return optCameraSize;
        }
        return optCameraSizeDiff;
    }

    /**
     * 比较比例是否一致
     */
    public static boolean isRatioMatch(float curPreRatio, float absoluteRatio) {
        // Uses a strict less-than with 0.05: 16:9 (1.778) and 4:3 (1.333) never match each other,
        // while 1.76 counts as 16:9.
        return Math.abs(curPreRatio - absoluteRatio) < 0.05f;
    }

    /**
     * 设备是低内存设备
     */
    private static boolean isLowMemory(long totalMemory) {
        // Devices below API 19 count as low memory regardless of RAM.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return true;
        }

        if (totalMemory < 1024) {
            return true;
        }

        return false;
    }

    /**
     * 设备是中等内存设备
     */
    private static boolean isMidMemory(long totalMemory) {
        // On API 19 and up this holds for 1024 to 1535 MB.
        if (!isLowMemory(totalMemory) && totalMemory < 1536) {
            return true;
        }

        return false;
    }

    /**
     * 设备是高内存设备
     */
    private static boolean isHighMemory(long totalMemory) {
        // Strictly above 2048 MB; unlike the other two checks, this one ignores the API level.
        if (totalMemory > 2048) {
            return true;
        }

        return false;
    }

    /**
     * 检查预览尺寸是否不小于 640x480
     */
    private static boolean isPreviewSizeValid(MTCamera.PreviewSize cameraSize) {
        if (cameraSize == null) {
            return false;
        }

        // Both sides must reach the floor; e.g. 800x450 fails on height.
        if (cameraSize.width < 640 || cameraSize.height < 480) {
            return false;
        }
        return true;
    }
}
