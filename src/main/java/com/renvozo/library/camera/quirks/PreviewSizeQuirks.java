/*
 * Reports whether a preview size may be used. It returns false only when Build.MODEL exactly
 * equals a table key and the size equals that model's entry, which is 1920x1080 for each listed
 * model.
 */
package com.renvozo.library.camera.quirks;

import android.os.Build;

import com.renvozo.library.camera.MTCamera;

import java.util.HashMap;
import java.util.Map;

public class PreviewSizeQuirks {
    /**
     * A HashMap holds one size per model, so a second put for the same model would replace the
     * first, unlike the identity map in CaptureSizeQuirks.
     */
    private static final Map<String, MTCamera.PreviewSize> sizeByModel = new HashMap<>(16);

    static {
        sizeByModel.put("GT-I9192", new MTCamera.PreviewSize(1920, 1080));
        sizeByModel.put("HUAWEI MT7-TL10", new MTCamera.PreviewSize(1920, 1080));
        sizeByModel.put("MHA-AL00", new MTCamera.PreviewSize(1920, 1080));
        sizeByModel.put("PRA-AL00", new MTCamera.PreviewSize(1920, 1080));
    }

    public static boolean isPreviewSizeSupported(MTCamera.PreviewSize size) {
        for (Map.Entry<String, MTCamera.PreviewSize> entry : sizeByModel.entrySet()) {
            String model = entry.getKey();
            MTCamera.PreviewSize instance = entry.getValue();
            if (model.equals(Build.MODEL) && instance.equals(size)) {
                return false;
            }
        }
        return true;
    }
}
