/*
 * Pools framebuffer textures in per-size first-in first-out queues keyed by a string built from
 * width and height. obtain takes the oldest pooled texture of that size or creates a new one
 * through FboTextureFactory. recycle appends a returned texture to its size's queue and creates
 * that queue on first use. keyFor caches one key string per distinct size in a small list. clear
 * releases every pooled texture and forgets the cached keys.
 */
package com.renvozo.library.renderarch.gles.cache;

import android.support.annotation.Nullable;

import com.renvozo.library.camera.util.DebugLog;
import com.renvozo.library.renderarch.gles.fbo.FboTexture;
import com.renvozo.library.renderarch.gles.fbo.FboTextureFactory;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FboTextureCache implements FboCache {
    protected static final String TAG = "MTFboTextureCache";

    private final HashMap<String, ArrayDeque<FboTexture>> pools = new HashMap<>(16);
    private ArrayList<SizeKey> keys = new ArrayList<>(4);

    /**
     * Scans the cached keys newest first and appends a new SizeKey only when none matches, so each
     * distinct size gets one key string; for example, (1280, 720) yields "1280x720".
     */
    private String keyFor(int width, int height) {
        for (int i = keys.size() - 1; i >= 0; i--) {
            SizeKey key = keys.get(i);
            if (key.width == width && key.height == height) {
                return key.key;
            }
        }
        SizeKey key = new SizeKey(width, height);
        keys.add(key);
        return key.key;
    }

    @Nullable
    @Override
    public FboTexture obtain(int width, int height) {
        // Non-positive sizes return null and are never passed to the factory.
        if (width <= 0 || height <= 0) {
            if (DebugLog.isEnabled()) {
                DebugLog.logErrorNow(TAG, "getFboTexture error! width:" + width + " height:" + height);
            }
            return null;
        }

        String key = keyFor(width, height);
        ArrayDeque<FboTexture> poolList = pools.get(key);
        if (poolList == null) {
            // A missing queue is treated like an empty one, so the branch below creates a fresh
            // texture; only recycle stores queues in pools.
            poolList = new ArrayDeque<FboTexture>(4);
        }
        if (poolList.isEmpty()) {
            return FboTextureFactory.create(width, height);
        } else {
            return poolList.removeFirst();
        }

    }

    @Override
    public void clear() {
        if (DebugLog.isEnabled()) {
            DebugLog.logDebug(TAG, "clear");
        }
        for (Map.Entry<String, ArrayDeque<FboTexture>> poolList : pools.entrySet()) {
            ArrayDeque<FboTexture> valueList = poolList.getValue();
            if (valueList == null || valueList.isEmpty()) {
                continue;
            }
            Iterator<FboTexture> value = valueList.iterator();
            while (value.hasNext()) {
                FboTexture fbo = value.next();
                fbo.getTexture().release();
                fbo.releaseFrameBuffer();
                fbo.destroy();
                // Removing through the iterator empties each queue while walking it; the emptied
                // queues stay in pools.
                value.remove();
            }
        }
        // keyFor rebuilds key strings on demand after this.
        keys.clear();
    }

    @Override
    public void recycle(FboTexture fbo) {
        if (fbo == null) {
            if (DebugLog.isEnabled()) {
                DebugLog.logDebug(TAG, "recycle fbo is null!");
            }
            return;
        }

        String key = keyFor(fbo.getWidth(), fbo.getHeight());
        ArrayDeque<FboTexture> poolList = pools.get(key);
        if (poolList == null) {
            poolList = new ArrayDeque<>();
            pools.put(key, poolList);
        }

        // recycle appends at the tail and obtain removes from the head, so the oldest returned
        // texture is reused first.
        poolList.addLast(fbo);
    }

    /**
     * Holds one size and its derived key string, built once in the constructor.
     */
    private class SizeKey {
        private int width;
        private int height;
        private String key;

        private SizeKey(int width, int height) {
            this.width = width;
            this.height = height;
            this.key = width + "x" + height;
        }
    }
}
