/*
 * Builds a PictureResult for a saved image path, reading the image's aspect ratio and choosing the
 * rotation and one of the full-screen, 4:3 or 1:1 modes.
 */
package com.renvozo.boxxcam.bean;

import com.renvozo.library.camera.MTCamera;
import com.renvozo.library.util.bitmap.BitmapUtils;

public class PictureResultAdapter extends PictureResult {

    public PictureResultAdapter(String pictureSavePath) {
        setPath(pictureSavePath);
        float ratio = BitmapUtils.getAspectRatio(pictureSavePath);
        setRotation(ratio >= 1f ? 90 : 0);
        MTCamera.AspectRatio mode;
        if (ratio > 1f) {
            mode = ratio >= MTCamera.AspectRatios.FULL_SCREEN.value() ? MTCamera.AspectRatios.FULL_SCREEN
                    : MTCamera.AspectRatios.RATIO_4_3;
        } else if (!(ratio < 1f)) {
            setRotation(90);
            mode = MTCamera.AspectRatios.RATIO_1_1;
        } else {
            // Ratios below 1 are tested against the reciprocal of the full-screen value, so a
            // ratio r here is classified the same way as 1/r in the first branch.
            mode = ratio <= 1f / MTCamera.AspectRatios.FULL_SCREEN.value() ? MTCamera.AspectRatios.FULL_SCREEN
                    : MTCamera.AspectRatios.RATIO_4_3;
        }
        setAspectRatio(mode.value());
    }

}
