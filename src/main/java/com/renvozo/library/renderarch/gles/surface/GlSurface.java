package com.renvozo.library.renderarch.gles.surface;

/**
 * A GL render target of a known size: the place a frame was drawn to.
 */
public abstract class GlSurface {

    /**
     * FboTexture reports its attached texture's size here.
     */
    public abstract int getWidth();

    public abstract int getHeight();
}
