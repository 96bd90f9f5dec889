package com.renvozo.boxxcam.bean;

import com.renvozo.library.camera.MTCamera;
import com.renvozo.library.util.bitmap.BitmapUtils;

public class PictureResultAdapter extends PictureResult {

    public PictureResultAdapter(String pictureSavePath) {
        setPath(pictureSavePath);
        float ratio = BitmapUtils.getRatio(pictureSavePath);
        setRotation(ratio >= 1f ? 90 : 0);
        MTCamera.AspectRatio mode;
        if (ratio > 1f) {
            mode = ratio >= MTCamera.AspectRatios.FULL_SCREEN.value() ? MTCamera.AspectRatios.FULL_SCREEN
                    : MTCamera.AspectRatios.STANDARD;
        } else if (!(ratio < 1f)) {
            setRotation(90);
            mode = MTCamera.AspectRatios.SQUARE;
        } else {
            mode = ratio <= 1f / MTCamera.AspectRatios.FULL_SCREEN.value() ? MTCamera.AspectRatios.FULL_SCREEN
                    : MTCamera.AspectRatios.STANDARD;
        }
        setScale(mode.value());
    }

}
