/*
 * Wraps another FboCache so that only framebuffers of registered sizes go back into it for reuse.
 * Obtain and clear pass straight through to the wrapped cache. Recycle checks the texture's width
 * and height against the registered set and destroys any unmatched texture instead of pooling it.
 * Sizes must be registered before recycling, or every returned texture is destroyed.
 */
package com.renvozo.library.renderarch.gles.cache;

import android.support.annotation.NonNull;

import com.renvozo.library.camera.util.DebugLog;
import com.renvozo.library.renderarch.arch.Size2;
import com.renvozo.library.renderarch.gles.fbo.FboTexture;

import java.util.HashSet;

public class FboSizeCacheWrap implements FboPool {
    private static final String TAG = "MTFboSizeCacheWrap";
    private FboCache cache;
    private final HashSet<Size2> sizeSet = new HashSet<>();
    /**
     * Scratch key overwritten on each recycle call before the set lookup, so no Size2 is allocated
     * per call.
     */
    private final Size2 probeSize = new Size2();

    public FboSizeCacheWrap(@NonNull FboCache cache) {
        this.cache = cache;
    }

    @Override
    public FboTexture obtain(int width, int height) {
        return cache.obtain(width, height);
    }

    @Override
    public void clear() {
        cache.clear();
    }

    @Override
    public void recycle(FboTexture fbo) {
        if (fbo == null) {
            if (DebugLog.isEnabled()) {
                DebugLog.logDebug(TAG, "recycle fbo is null!");
            }
            return;
        }

        probeSize.width = fbo.getWidth();
        probeSize.height = fbo.getHeight();
        if (!sizeSet.contains(probeSize)) {
            // An unregistered size will never be pooled, so its texture, framebuffer and object
            // are released here.
            fbo.getTexture().release();
            fbo.releaseFrameBuffer();
            fbo.destroy();
            return;
        }

        cache.recycle(fbo);
    }

    public void clearSizes() {
        sizeSet.clear();
    }

    public void registerSize(int width, int height) {
        sizeSet.add(new Size2(width, height));
    }
}
