package com.renvozo.library.renderarch.gles.resource.texture;

import android.opengl.GLES20;

/**
 * A GL texture name with its size. release deletes the texture on the current context.
 */
public class GLTexture {
    private int textureId;
    private final int width;
    private final int height;

    public GLTexture(int textureId, int width, int height) {
        this.textureId = textureId;
        this.width = width;
        this.height = height;
    }

    public int getTextureId() {
        return textureId;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Deletes on whichever GL context is current and zeroes the id, so later calls do nothing and
     * getTextureId returns 0.
     */
    public void release() {
        if (textureId != 0) {
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
            textureId = 0;
        }
    }
}
