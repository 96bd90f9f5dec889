/*
 * Mutable holder for one output result: an index, a Bitmap and an optional target Size2. Each is
 * set and read through plain accessors with no checks.
 */
package com.renvozo.library.renderarch.arch.frame;

import android.graphics.Bitmap;

import com.renvozo.library.renderarch.arch.Size2;

public class FrameOutput {
    private int index = 0;
    private Bitmap bitmap;
    /**
     * Stays null until setTarget is called, so callers of getTarget must handle null.
     */
    private Size2 target = null;

    public void setIndex(int index) {
        this.index = index;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }


    public Size2 getTarget() {
        return target;
    }

    public void setTarget(Size2 target) {
        this.target = target;
    }

    public int getIndex() {
        return index;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
