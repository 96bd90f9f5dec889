/*
 * Classifies the device into a render grade from total RAM, read once from /proc/meminfo, and from
 * the screen's short side. getDeviceGrade computes the grade on its first call and caches it in a
 * static field. readTotalMemory caches the raw kilobyte figure and converts it to megabytes on
 * every return, and the memory helpers all take megabytes. Low wins over middle and middle over
 * high, so the order of the if-chain decides which grade a device gets when several tests pass.
 */
package com.renvozo.boxxcam.utils;

import android.os.Build;

import com.renvozo.core.MTRtEffectRender;
import com.renvozo.library.util.Debug.Debug;
import com.renvozo.library.util.device.DeviceUtils;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class DeviceGradeHelper {

    /**
     * Null until the first getDeviceGrade call; after that it is never recomputed.
     */
    private static MTRtEffectRender.DeviceGrade grade = null;
    /**
     * Holds kilobytes as read from the file, not megabytes; zero means not read yet or the read
     * failed, so a failed read is tried again on the next call.
     */
    private static long totalMemory = 0;

    /**
     * Takes megabytes; any SDK level below 19 counts as low whatever the memory.
     */
    private static boolean isLowMemory(long totalMemory) {
        return Build.VERSION.SDK_INT < 19 || totalMemory < MB_2048;
    }

    private static final int MB_2048 = 2048;
    private static final int MB_4096 = 4096;

    private static boolean isMiddleMemory(long totalMemory) {
        return !isLowMemory(totalMemory) && totalMemory < MB_4096;
    }

    private static boolean isHighMemory(long totalMemory) {
        return totalMemory >= MB_4096;
    }

    public static MTRtEffectRender.DeviceGrade getDeviceGrade() {
        if (grade == null)
            computeDeviceGrade();

        return grade;
    }

    private static void computeDeviceGrade() {
        // Megabytes here, not the kilobytes in the static field: e.g. 3887000 kB / 1024 = 3795 MB,
        // which at SDK 19 or above is neither low nor high memory, so it is middle memory.
        long totalMemory = readTotalMemory();

        boolean low = (isLowMemory(totalMemory)) || DeviceUtils.getScreenShortSide() < 720;
        boolean middle = isMiddleMemory(totalMemory) && (720 <= DeviceUtils.getScreenShortSide() || DeviceUtils.getScreenShortSide() < 1080);
        boolean high = isHighMemory(totalMemory) && DeviceUtils.getScreenShortSide() >= 1080;

        if (low) {
            grade = MTRtEffectRender.DeviceGrade.DeviceGrade_Low;
        } else if (middle) {
            grade = MTRtEffectRender.DeviceGrade.DeviceGrade_Middle;
        } else if(high){
            grade = MTRtEffectRender.DeviceGrade.DeviceGrade_Hight;
        } else if(grade==null) {
            grade = MTRtEffectRender.DeviceGrade.DeviceGrade_Unknow;
        }
    }

    // 读取 /proc/meminfo 首行的总内存（kB），以 MB 返回
    public synchronized static long readTotalMemory() {
        if (totalMemory == 0) {
            String memInfoPath = "/proc/meminfo";
            String firstLine;

            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new FileReader(memInfoPath), 8);
                firstLine = reader.readLine();
                if (firstLine != null) {
                    // Takes the text between the first ':' and the first 'k', e.g. "MemTotal:
                    // 3887000 kB" gives 3887000.
                    totalMemory = Integer.parseInt(firstLine.substring(firstLine.indexOf(':') + 1, firstLine.indexOf('k')).trim());
                    Debug.debug(">>>total memory=" + totalMemory);
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // Integer division, so the result rounds down to whole megabytes.
        return totalMemory / 1024;
    }
}
