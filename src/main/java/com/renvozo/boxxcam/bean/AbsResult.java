/*
 * Parcelable base holding a preview top margin, an aspect ratio and a rotation, and deriving
 * layout answers from them: whether the background is dark, and which top margin to use.
 */
package com.renvozo.boxxcam.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.renvozo.boxxcam.utils.DeviceUtil;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.camera.MTCamera;

public abstract class AbsResult implements Parcelable {
    private int size;
    private float scale = MTCamera.AspectRatios.FULL_SCREEN.value();
    private int rotation = 0;

    public AbsResult() {
    }

    public void setAspectRatio(float scale) {
        this.scale = scale;
    }

    public void setPreviewMarginTop(int size) {
        this.size = size;
    }

    public boolean isDarkBackground() {
        return (scale >= MTCamera.AspectRatios.FULL_SCREEN.value() && isUpright());
    }

    public int getTopMargin() {
        if (isUpright()) {
            return size;
        }
        // When upright, or when the ratio is exactly 1, the stored margin is returned; otherwise
        // the result is half the long screen side minus half of shortSide/scale. Example: long
        // 1920, short 1080 and scale 4/3 give 960 - 405 = 555.
        return scale == (float) 1 ? size
                : (int) ((float) DeviceUtil.getLongSide(BaseApplication.getApplication()) * 0.5f
                        - (float) DeviceUtil.getShortSide(BaseApplication.getApplication()) * 1f / scale / 2);
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public float getAspectRatio() {
        return scale;
    }

    /**
     * Only 0 and 180 count as upright; 90, 270 or any other value is treated as turned.
     */
    public boolean isUpright() {
        return rotation == 0 || rotation == 180;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order size, scale, rotation must match the read order in the Parcel
        // constructor below.
        dest.writeInt(size);
        dest.writeFloat(scale);
        dest.writeInt(rotation);
    }

    protected AbsResult(Parcel in) {
        this.size = in.readInt();
        this.scale = in.readFloat();
        this.rotation = in.readInt();
    }

}
