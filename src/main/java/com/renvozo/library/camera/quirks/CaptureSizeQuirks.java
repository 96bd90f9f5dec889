package com.renvozo.library.camera.quirks;

import android.os.Build;

import com.renvozo.library.camera.MTCamera;

import java.util.HashMap;
import java.util.Map;

public class CaptureSizeQuirks {
    private static final Map<String, MTCamera.CaptureSize> sizeByModel = new HashMap<>(16);

    static {
        sizeByModel.put("ASUS_T00F", new MTCamera.CaptureSize(640, 480));
        sizeByModel.put("ASUS_T00F", new MTCamera.CaptureSize(320, 240));
    }

    /**
     * False only when the exact Build.MODEL key (case-sensitive) maps to a size equal to the
     * argument; every other size is allowed.
     */
    public static boolean isCaptureSizeSupported(MTCamera.CaptureSize size) {
        for (Map.Entry<String, MTCamera.CaptureSize> entry : sizeByModel.entrySet()) {
            String model = entry.getKey();
            MTCamera.CaptureSize instance = entry.getValue();
            if (model.equals(Build.MODEL) && instance.equals(size)) {
                return false;
            }
        }
        return true;
    }
}
