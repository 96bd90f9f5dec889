package com.renvozo.library.camera.util;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Tells horizontal flings by their direction and single taps from a stream of touch events.
 */
public class MTGestureDetector {

    private final GestureDetector detector;

    public MTGestureDetector(Context context, final SimpleOnGestureListener listener) {
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            // A copy made with obtain, because the event passed to onDown may be reused after it
            // returns. It is recycled when replaced.
            private MotionEvent downEvent;

            @Override
            public boolean onDown(MotionEvent e) {
                // Taking the down event lets the rest of the gesture arrive.
                if (downEvent != null) {
                    downEvent.recycle();
                }
                downEvent = MotionEvent.obtain(e);
                // Returning true for the down event is what lets taps and flings be reported.
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // downEvent is the copy from the matching onDown, which always comes before a tap.
                listener.onSingleTap(downEvent, e);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // The framework may pass a null start event; such a fling is not reported.
                if (e1 == null || e2 == null) {
                    return false;
                }
                float dx = e2.getX() - e1.getX();
                float dy = e2.getY() - e1.getY();
                // Only mostly horizontal flings count: dx 120 with dy -40 goes right, and an exact
                // diagonal is rejected.
                if (Math.abs(dx) <= Math.abs(dy)) {
                    return false;
                }
                // dx cannot be 0 here, since |dx| > |dy| >= 0.
                if (dx > 0) {
                    return listener.onFlingFromLeftToRight(e1, e2, velocityX, velocityY);
                }
                return listener.onFlingFromRightToLeft(e1, e2, velocityX, velocityY);
            }
        });
    }

    public boolean onTouchEvent(MotionEvent event) {
        return detector.onTouchEvent(event);
    }

    /**
     * Gestures reported by MTGestureDetector; override the ones wanted.
     */
    public static class SimpleOnGestureListener {

        /**
         * A horizontal fling towards the right.
         */
        public boolean onFlingFromLeftToRight(MotionEvent downEvent, MotionEvent upEvent, float velocityX, float velocityY) {
            return false;
        }

        /**
         * A horizontal fling towards the left.
         */
        public boolean onFlingFromRightToLeft(MotionEvent downEvent, MotionEvent upEvent, float velocityX, float velocityY) {
            return false;
        }

        /**
         * A tap: the down event and the up event.
         */
        public void onSingleTap(MotionEvent downEvent, MotionEvent upEvent) {
        }
    }
}
