package com.renvozo.library.renderarch.arch;

import android.opengl.GLES20;

/**
 * A GL viewport rectangle in window pixels, origin bottom-left.
 */
public class Viewport {
    public int x;
    public int y;
    public int width;
    public int height;

    /**
     * Sets state on the current GL context; call it before drawing.
     */
    public void apply() {
        GLES20.glViewport(x, y, width, height);
    }
}
