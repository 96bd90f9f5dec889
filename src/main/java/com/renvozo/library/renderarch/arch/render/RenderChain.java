package com.renvozo.library.renderarch.arch.render;

import android.opengl.GLES20;

import com.renvozo.library.renderarch.arch.ArchConstants;
import com.renvozo.library.renderarch.arch.TextureDrawer;
import com.renvozo.library.renderarch.gles.cache.FboCache;
import com.renvozo.library.renderarch.gles.fbo.FboTexture;

/**
 * Runs the effect renderers in the order given on the render thread, each reading the previous
 * one's output, between two framebuffer textures of the frame's size.
 */
public class RenderChain {
    /**
     * Only ever replaced whole, never changed in place, so one render call sees one consistent
     * array.
     */
    private volatile Renderer[] renderers = new Renderer[0];
    private final int[] textureIds = new int[1];

    public void setRenderers(Renderer[] renderers) {
        // Null means no renderers. The array is cloned, so later changes to the caller's array do
        // not reach the chain.
        this.renderers = renderers == null ? new Renderer[0] : renderers.clone();
    }

    /**
     * Renders input through every enabled renderer and returns the texture that holds the result:
     * input itself, or one obtained from cache. The other one goes back to cache, except input,
     * which stays the caller's.
     */
    public FboTexture render(FboTexture input, FboCache cache, TextureDrawer drawer) {
        // Read once: a setRenderers call during a frame takes effect on the next frame.
        Renderer[] chain = renderers;
        FboTexture src = input;
        FboTexture dst = null;
        for (Renderer renderer : chain) {
            if (renderer == null || !renderer.isEnabled()) {
                continue;
            }
            // The second texture is obtained only when some renderer is enabled. With none, input
            // comes back and the cache is untouched.
            if (dst == null) {
                dst = cache.obtain(input.getWidth(), input.getHeight());
            }
            int srcTexture = src.getTexture().getTextureId();
            int dstTexture = dst.getTexture().getTextureId();
            int result = renderer.render(src.getFrameBuffer(), dst.getFrameBuffer(), srcTexture, dstTexture,
                    input.getWidth(), input.getHeight());
            // Zero counts as pass-through, the same as srcTexture.
            if (result == srcTexture || result == 0) {
                // Passed through: the source still holds the frame.
                continue;
            }
            if (result != dstTexture) {
                // A renderer that answers with a texture of its own is copied into the target.
                GLES20.glViewport(0, 0, input.getWidth(), input.getHeight());
                textureIds[0] = result;
                drawer.draw(ArchConstants.VERTEX_BUFFER, ArchConstants.TEXTURE_BUFFER, textureIds,
                        GLES20.GL_TEXTURE_2D, dst.getFrameBuffer(), ArchConstants.DEFAULT_MVP_MATRIX,
                        ArchConstants.DEFAULT_TEX_MATRIX);
            }
            // Ping-pong: the texture just drawn becomes the next source, and the old source
            // becomes the next target.
            FboTexture drawn = dst;
            dst = src;
            src = drawn;
        }
        // After one draw, dst is input and nothing goes back. After two draws, src is input again
        // and the obtained texture is recycled.
        if (dst != null && dst != input) {
            cache.recycle(dst);
        }
        return src;
    }

    /**
     * An effect that draws a source texture into a target framebuffer texture.
     */
    public interface Renderer {
        String getName();

        boolean isEnabled();

        /**
         * @return the texture that holds the result: dstTexture when drawn there, srcTexture when
         * the frame passed through unchanged, or a texture of the renderer's own
         */
        int render(int srcFbo, int dstFbo, int srcTexture, int dstTexture, int width, int height);
    }
}
