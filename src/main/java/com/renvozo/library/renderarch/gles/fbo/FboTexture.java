package com.renvozo.library.renderarch.gles.fbo;

import android.opengl.GLES20;

import com.renvozo.library.renderarch.gles.resource.texture.GLTexture;
import com.renvozo.library.renderarch.gles.surface.GlSurface;

/**
 * A framebuffer object with a 2D texture as its color attachment.
 */
public class FboTexture extends GlSurface {
    private final GLTexture texture;
    private int frameBuffer;

    public FboTexture(GLTexture texture, int frameBuffer) {
        this.texture = texture;
        this.frameBuffer = frameBuffer;
    }

    @Override
    public int getWidth() {
        return texture.getWidth();
    }

    @Override
    public int getHeight() {
        return texture.getHeight();
    }

    public GLTexture getTexture() {
        return texture;
    }

    public int getFrameBuffer() {
        return frameBuffer;
    }

    /**
     * Deletes the framebuffer on the current GL context and zeroes the id, so a second call does
     * nothing.
     */
    public void releaseFrameBuffer() {
        if (frameBuffer != 0) {
            GLES20.glDeleteFramebuffers(1, new int[]{frameBuffer}, 0);
            frameBuffer = 0;
        }
    }

    /**
     * Releases whatever of the texture and the framebuffer is still held.
     */
    public void destroy() {
        // Both releases skip an id that is already zero, so destroy may follow releaseFrameBuffer
        // or run twice.
        texture.release();
        releaseFrameBuffer();
    }
}
