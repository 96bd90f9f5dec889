package com.renvozo.library.renderarch.gles.fbo;

import android.opengl.GLES20;

import com.renvozo.library.camera.util.DebugLog;
import com.renvozo.library.renderarch.gles.resource.texture.GLTexture;
import com.renvozo.library.renderarch.util.GlUtils;

/**
 * Creates framebuffer textures on the current GL context.
 */
public class FboTextureFactory {

    /**
     * Allocates an RGBA texture of the given size and a framebuffer that draws into it; the
     * default framebuffer is bound again afterwards.
     */
    public static FboTexture create(int width, int height) {
        int[] ids = new int[1];
        GlUtils.allocateTexture2D(ids, width, height);
        GLTexture texture = new GLTexture(ids[0], width, height);
        // The one-slot array is reused for the framebuffer name; the texture id is already held by
        // the GLTexture.
        ids[0] = 0;
        GLES20.glGenFramebuffers(1, ids, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, ids[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, texture.getTextureId(), 0);
        // An incomplete framebuffer is only logged, and only with debug logging on; it is still
        // returned.
        if (GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER) != GLES20.GL_FRAMEBUFFER_COMPLETE
                && DebugLog.isEnabled()) {
            DebugLog.logErrorNow("FboTextureFactory", "framebuffer incomplete " + width + "x" + height);
        }
        // Unbinding leaves the default framebuffer bound for whatever draws next.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        return new FboTexture(texture, ids[0]);
    }
}
