/*
 * Remaps presentation timestamps along a cubic Bezier easing curve over a fixed duration, speeding
 * up or slowing down time inside that window. Timestamps past the duration pass through unchanged,
 * and so does every timestamp before setCurve is called.
 */
package com.renvozo.library.camera.component.videorecorder.timestamp;

import android.support.v4.view.animation.PathInterpolatorCompat;
import android.view.animation.Interpolator;

public class InterpolatorTimeStamper extends TimeStamper {

    private final long microsPerSecond = 1000000;
    private Interpolator interpolator;
    private float durationUs;


    public InterpolatorTimeStamper(long durationSec) {
        durationUs = durationSec * microsPerSecond;
    }

    @Override
    public long mapTimestamp(long pts) {
        if (interpolator == null || pts > durationUs) {
            return pts;
        }
        // Normalises the timestamp to 0..1. With a 10 s duration, a pts of 2,500,000 gives 0.25,
        // and the result is the curve value at 0.25 times 10,000,000.
        float input = pts / durationUs;
        return (long) (interpolator.getInterpolation(input) * durationUs);
    }

    public void setCurve(float x1, float y1, float x2, float y2) {
        // 支持低版本
        interpolator = PathInterpolatorCompat.create(x1, y1, x2, y2);
    }
}
