package com.renvozo.widget.layeredimageview;

import android.content.Context;
import android.graphics.PointF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * Turns the touch events of a view into the gestures of {@link LayerEventHandler}: down, drag,
 * single tap, double tap and two-finger pinch. The platform's GestureDetector and
 * ScaleGestureDetector do the detection.
 */
public class MultiTouchDetector
{
    private final LayerEventHandler handler;
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;
    // 手势开始时的按下事件
    private MotionEvent firstDown;
    // 上一次抬起事件，双击时需要
    private MotionEvent lastUp;
    // 正在处理的事件
    private MotionEvent currentEvent;

    public MultiTouchDetector(Context context, LayerEventHandler handler)
    {
        this.handler = handler;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
        {
            @Override
            public boolean onDown(MotionEvent e)
            {
                if (firstDown != null)
                {
                    // The previous copy is released first, so only one obtained down is held at a
                    // time.
                    firstDown.recycle();
                }
                // Copied because the platform reuses the event after dispatch, while onPinch later
                // passes this copy as the gesture's start.
                firstDown = MotionEvent.obtain(e);
                return MultiTouchDetector.this.handler.onDown(e);
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
            {
                return MultiTouchDetector.this.handler.onScroll(e1, e2, distanceX, distanceY);
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e)
            {
                // Only called once the double-tap timeout has passed without a second tap.
                MultiTouchDetector.this.handler.onTouchPoint(new PointF(e.getX(), e.getY()), e);
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e)
            {
                // e is the first down; the second down is the event being handled.
                return MultiTouchDetector.this.handler.onMultiTouch(e, lastUp, currentEvent);
            }
        });
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener()
        {
            @Override
            public boolean onScale(ScaleGestureDetector detector)
            {
                return MultiTouchDetector.this.handler.onPinch(firstDown, currentEvent,
                        detector.getCurrentSpan(), detector.getPreviousSpan());
            }
        });
        // A double tap is a gesture of its own here, not the start of a one-finger zoom.
        scaleDetector.setQuickScaleEnabled(false);
    }

    /**
     * Feeds one touch event of the view.
     *
     * @return whether a gesture handled it
     */
    public boolean onTouchEvent(MotionEvent event)
    {
        // Set only for the length of this call, so onDoubleTap and onScale, which run inside the
        // detectors, can pass the live event; outside this call it is null.
        currentEvent = event;
        // The scale detector runs first; both detectors see every event, because the second call
        // is a separate statement and is never skipped.
        boolean handled = scaleDetector.onTouchEvent(event);
        handled |= gestureDetector.onTouchEvent(event);
        // Stored after the detectors run, so during a double tap lastUp still holds the first
        // tap's up.
        if (event.getActionMasked() == MotionEvent.ACTION_UP)
        {
            if (lastUp != null)
            {
                lastUp.recycle();
            }
            lastUp = MotionEvent.obtain(event);
        }
        currentEvent = null;
        return handled;
    }
}
