/*
 * Reads and writes camera preferences in the private "setting_config" SharedPreferences file: a
 * saved image orientation per facing, the supported picture and preview sizes per facing, and the
 * auto-mirror flag. Every facing-based method treats "FRONT_FACING" as front and any other string
 * as back. Each preference method does nothing, or returns its fallback, when the context is null.
 * The antibanding choice depends only on the default locale.
 */
package com.renvozo.library.camera.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.annotation.Nullable;

import com.renvozo.library.camera.MTCamera;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class CameraSettings {
    public static int getSavedOrientation(Context context, String facing) {
        SharedPreferences sp = getPreferences(context);
        if (sp != null) {
            String key = "FRONT_FACING".equals(facing) ? "NEW_FRONT_IMAGE_ORITATION_NEW" : "NEW_REAR_IMAGE_ORITATION_NEW";
            // The stored value is returned raw; ExifUtils.getPhotoRotation turns 1 to 3 into
            // degrees.
            return sp.getInt(key, 0);
        }
        return 0;
    }

    public static void saveSupportedPictureSizes(Context context, String facing, List<MTCamera.PictureSize> sizes) {
        SharedPreferences sp = getPreferences(context);
        if (sp != null) {
            String key = "FRONT_FACING".equals(facing) ? "supported_picture_sizes_of_front" : "supported_picture_sizes_of_back";
            // The TreeSet drops repeated sizes and sorts the "WxH" strings as text, so "1280x720"
            // comes before "640x480".
            Set<String> set = new TreeSet<>();
            for (MTCamera.Size size : sizes) {
                set.add(size.width + "x" + size.height);
            }
            // apply writes asynchronously, and the set replaces whatever was stored under the key.
            sp.edit().putStringSet(key, set).apply();
        }
    }

    public static boolean isAutoMirror(Context context) {
        // On that one model the default flips to false; a stored "auto_mirror" value wins either
        // way, and a null context gives false.
        boolean defaultBothMirror = "M032".equals(Build.MODEL);
        SharedPreferences sp = getPreferences(context);
        if (sp != null) {
            return sp.getBoolean("auto_mirror", !defaultBothMirror);
        }
        return false;
    }

    @Nullable
    private static SharedPreferences getPreferences(Context context) {
        SharedPreferences sp = null;
        if (context != null) {
            // Mode 0 is the private mode.
            sp = context.getSharedPreferences("setting_config", 0);
        }
        return sp;
    }

    public static void saveSupportedPreviewSizes(Context context, String facing, List<MTCamera.PreviewSize> sizes) {
        SharedPreferences sp = getPreferences(context);
        if (sp != null) {
            String key = "FRONT_FACING".equals(facing) ? "supported_preview_sizes_of_front" : "supported_preview_sizes_of_back";
            Set<String> set = new TreeSet<>();
            for (MTCamera.PreviewSize size : sizes) {
                set.add(size.width + "x" + size.height);
            }
            sp.edit().putStringSet(key, set).apply();
        }
    }

    /**
     * Mains power runs at 60 Hz in the Americas (most), Korea, Taiwan, the Philippines and Saudi
     * Arabia; elsewhere at 50 Hz, where lights flicker unless the camera uses 50 Hz antibanding.
     */
    public static boolean shouldUse50HzAntibanding() {
        String country = java.util.Locale.getDefault().getCountry();
        // Any country code outside this list, including a locale with no country, yields true.
        return !java.util.Arrays.asList("US", "CA", "MX", "BR", "CO", "VE", "KR", "TW", "PH", "SA")
                .contains(country);
    }
}
