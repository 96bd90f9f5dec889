/*
 * Drops frames whose time falls inside a skip range and moves later timestamps earlier by the
 * total length skipped so far. shouldWrite has to be called for each frame in increasing time
 * order before mapTimestamp, because it advances rangeIndex and adds to skippedUs. The ranges are
 * walked in list order.
 */
package com.renvozo.library.camera.component.videorecorder.timestamp;

import com.renvozo.library.camera.component.videorecorder.BaseVideoRecorder;
import com.renvozo.library.camera.util.DebugLog;

import java.util.ArrayList;

public class SkipTimeStamper extends TimeStamper {
    private BaseVideoRecorder.SkipTimeValue currentRange;

    private long skippedUs;
    private int rangeIndex = 0;

    private ArrayList<BaseVideoRecorder.SkipTimeValue> ranges;

    public SkipTimeStamper(ArrayList<BaseVideoRecorder.SkipTimeValue> ranges) {
        this.ranges = ranges;
    }

    @Override
    public long mapTimestamp(long pts) {
        // Until shouldWrite has passed a range, that range's length is not subtracted here.
        return pts - skippedUs;
    }

    @Override
    public boolean shouldWrite(long pts) {
        // Range bounds are in seconds, so the microsecond pts is converted before comparing.
        float currentTime = pts / 1000000f;
        for (; rangeIndex < ranges.size(); ) {
            currentRange = ranges.get(rangeIndex);
            if (currentTime >= currentRange.getStartTime() && currentTime <= currentRange.getEndTime()) {
                if (DebugLog.isEnabled()) {
                    DebugLog.logDebug("SkipTimeStamper", "skip current time:" + currentTime);
                }
                return false;
            } else if (currentTime > currentRange.getEndTime()) {
                rangeIndex++;
                // Once a frame is past a range's end, that range's length is added and the loop
                // checks the next range. For a range from 2.0 to 3.5 s, 1,500,000 us is added, so
                // a frame at 4 s maps to 2.5 s.
                skippedUs += (currentRange.getEndTime() - currentRange.getStartTime()) * 1000000f;
                if (DebugLog.isEnabled()) {
                    DebugLog.logDebug("SkipTimeStamper", "Total Skip Time:" + skippedUs);
                }
            } else if (currentTime < currentRange.getStartTime()) {
                // The frame comes before the current range, so it is written and rangeIndex stays
                // where it is.
                break;
            }
        }
        return true;
    }
}
