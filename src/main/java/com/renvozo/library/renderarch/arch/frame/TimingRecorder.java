/*
 * Measures named durations in wall-clock milliseconds. markStart stores the current time under a
 * key, and markEnd turns that time into a duration and drops the start. Every method except
 * getDurations does nothing while the static enabled flag is false.
 */
package com.renvozo.library.renderarch.arch.frame;

import java.util.HashMap;
import java.util.Map;

public class TimingRecorder {
    private Map<String, Long> durations = new HashMap<>(16);
    private Map<String, Long> startTimes = new HashMap<>(16);

    public void markStart(String key) {
        if (enabled) {
            // Calling markStart again for the same key before markEnd replaces the earlier start
            // time.
            startTimes.put(key, System.currentTimeMillis());
        }
    }

    public void markEnd(String key) {
        if (enabled) {
            Long start = startTimes.get(key);
            if (start != null) {
                // Example: a start at 1000 and an end at 1016 store 16. A markEnd with no matching
                // start is ignored.
                durations.put(key, System.currentTimeMillis() - start);
                startTimes.remove(key);
            }
        }
    }

    public void reset() {
        if (enabled) {
            durations.clear();
            startTimes.clear();
        }
    }

    /**
     * Returns the live map, not a copy, so a later reset also empties what the caller holds.
     */
    public Map<String, Long> getDurations() {
        return durations;
    }

    /**
     * Static, so one switch turns recording on or off for every recorder at once. It starts off.
     */
    public static boolean enabled = false;
}
