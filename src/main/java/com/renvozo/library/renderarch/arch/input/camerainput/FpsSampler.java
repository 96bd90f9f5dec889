package com.renvozo.library.renderarch.arch.input.camerainput;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Counts frames and, once a second, tells its callbacks how many arrived in that second together
 * with the latest analysis entries.
 */
public class FpsSampler {
    private final List<FpsCallbacks.Callback> callbacks = new ArrayList<>();
    private Map<String, AnalysisEntity> analysisEntries;
    private long windowStartMs = -1;
    private long frames;

    public synchronized void addCallback(FpsCallbacks.Callback callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public synchronized void setAnalysisEntries(Map<String, AnalysisEntity> entries) {
        // Copied, so later changes to the caller's map do not show. Every report hands out this
        // same copy.
        analysisEntries = new HashMap<>(entries);
    }

    /**
     * Counts one frame; when a second has passed since the window began, reports and restarts.
     */
    public synchronized void onFrame() {
        // With no callbacks, nothing is counted. The window starts at the first frame after a
        // callback is added.
        if (callbacks.isEmpty()) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        if (windowStartMs < 0) {
            windowStartMs = now;
        }
        frames++;
        if (now - windowStartMs >= 1000) {
            // Integer division truncates: 45 frames over 1500 ms gives 30.
            long fps = frames * 1000 / (now - windowStartMs);
            for (int i = 0, size = callbacks.size(); i < size; i++) {
                // Callbacks run under this sampler's lock, so a callback calling back into it from
                // another thread would wait.
                callbacks.get(i).onFpsUpdate(fps, analysisEntries);
            }
            windowStartMs = now;
            frames = 0;
        }
    }

    /**
     * Time one stage of the frame took, in milliseconds.
     */
    public static class AnalysisEntity {
        public final String name;
        public final long costMs;

        public AnalysisEntity(String name, long costMs) {
            this.name = name;
            this.costMs = costMs;
        }
    }
}
