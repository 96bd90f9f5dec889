/*
 * Contract for handing out framebuffer textures by size, taking them back, and releasing all
 * pooled ones.
 */
package com.renvozo.library.renderarch.gles.cache;

import com.renvozo.library.renderarch.gles.fbo.FboTexture;

public interface FboCache {
    FboTexture obtain(int width, int height);

    void clear();

    void recycle(FboTexture fbo);
}
