package com.renvozo.library.renderarch.arch.frame;

import android.graphics.Bitmap;

import com.renvozo.library.renderarch.arch.Size2;

/**
 * A watermark picture, the size it is drawn at and its corner: 0 top-left, 1 top-right,
 * 2 bottom-left, 3 bottom-right.
 */
public class WaterMarkInfo {
    private final Bitmap waterMarkSrc;
    private final Size2 displaySize;
    private final int position;

    /**
     * Position is stored as given, with no check against 0..3. The bitmap and size are kept by
     * reference, not copied.
     */
    public WaterMarkInfo(Bitmap waterMarkSrc, Size2 displaySize, int position) {
        this.waterMarkSrc = waterMarkSrc;
        this.displaySize = displaySize;
        this.position = position;
    }

    public Bitmap getWaterMarkSrc() {
        return waterMarkSrc;
    }

    public Size2 getDisplaySize() {
        return displaySize;
    }

    public int getPosition() {
        return position;
    }
}
