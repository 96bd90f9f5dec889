/*
 * Reports whether a picture size may be used. It returns false when Build.MODEL equals the model
 * key of an excluded entry and the size equals that entry's size.
 */
package com.renvozo.library.camera.quirks;

import android.os.Build;

import com.renvozo.library.camera.MTCamera;

import java.util.IdentityHashMap;
import java.util.Map;

public class CaptureSizeQuirks {
    // Keys are compared by identity so that one model may list several sizes.
    private static final Map<String, MTCamera.PictureSize> sizeByModel = new IdentityHashMap<>(16);

    static {
        // Both entries use the same model text in separate String objects, so the identity map
        // keeps both sizes where a HashMap would keep only the second.
        sizeByModel.put(new String("ASUS_T00F"), new MTCamera.PictureSize(640, 480));
        sizeByModel.put(new String("ASUS_T00F"), new MTCamera.PictureSize(320, 240));
    }

    public static boolean isCaptureSizeSupported(MTCamera.PictureSize size) {
        for (Map.Entry<String, MTCamera.PictureSize> entry : sizeByModel.entrySet()) {
            String model = entry.getKey();
            MTCamera.PictureSize instance = entry.getValue();
            // The first match returns false. No match returns true, so every size is allowed on
            // other models.
            if (model.equals(Build.MODEL) && instance.equals(size)) {
                return false;
            }
        }
        return true;
    }
}
