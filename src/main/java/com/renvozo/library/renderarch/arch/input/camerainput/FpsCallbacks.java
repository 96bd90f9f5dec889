package com.renvozo.library.renderarch.arch.input.camerainput;

import android.support.annotation.Nullable;

import java.util.Map;

/**
 * Frame-rate callbacks of the camera input.
 */
public class FpsCallbacks {

    /**
     * Called on the thread that calls FpsSampler.onFrame, with the sampler's lock held.
     */
    public interface Callback {
        /**
         * @param fps frames counted in the last second
         * @param map per-stage analysis of that second, or null
         */
        void onFpsUpdate(long fps, @Nullable Map<String, FpsSampler.AnalysisEntity> map);
    }
}
