/*
 * Turns raw device angles from OrientationEventListener into the nearest quarter turn and reports
 * it to a callback. Every known angle is also passed on raw, while the rounded value is reported
 * only when it changes. The last rounded value is kept between events and starts at 0.
 */
package com.renvozo.library.camera.util;

import android.content.Context;
import android.view.OrientationEventListener;

public class OrientationListener extends OrientationEventListener {
    private int lastOrientation;
    private OrientationCallback callback;

    public interface OrientationCallback {
        void onRotationChanged(int i);

        void onRawOrientationChanged(int i);
    }

    public OrientationListener(Context context, OrientationCallback ocb) {
        super(context);
        this.callback = ocb;
    }

    /**
     * Angles in the gaps 41-49, 131-139, 221-229 and 311-319 return defValue, the current
     * orientation, so small wobbles near a boundary cause no switch: with a last value of 0, 45
     * stays 0 and 60 gives 90.
     */
    private int mapOrientation(int im, int defValue) {
        if (im >= 0 && im <= 40) {
            defValue = 0;
        } else if (im < 360 && im >= 320) {
            defValue = 0;
        } else if (im >= 50 && im <= 130) {
            defValue = 90;
        } else if (im >= 140 && im <= 220) {
            defValue = 180;
        } else if (im >= 230 && im <= 310) {
            defValue = 270;
        }
        return defValue;
    }

    @Override
    public void onOrientationChanged(int orientation) {
        // -1 means the angle is unknown, and the event is ignored entirely.
        if (orientation != -1) {
            int mappedOrientation = mapOrientation(orientation, this.lastOrientation);
            if (this.lastOrientation != mappedOrientation) {
                this.lastOrientation = mappedOrientation;
                if (this.callback != null) {
                    this.callback.onRotationChanged(mappedOrientation);
                }
            }
            if (this.callback != null) {
                this.callback.onRawOrientationChanged(orientation);
            }
        }
    }
}
