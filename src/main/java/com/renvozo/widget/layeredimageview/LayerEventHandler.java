package com.renvozo.widget.layeredimageview;

import android.graphics.PointF;
import android.view.MotionEvent;

/**
 * Receives the touch gestures of a layered image view. {@link MultiTouchDetector} reports them,
 * {@link LayerContainer} hands them on to each layer. A boolean result tells whether the event
 * was handled.
 */
public interface LayerEventHandler
{
    /**
     * A single tap, confirmed as no double tap.
     *
     * @param touchedPoint the tap in view coordinates
     */
    void onTouchPoint(PointF touchedPoint, MotionEvent event);

    void onPointerStart(MotionEvent event1, MotionEvent event2);

    /**
     * Called on each first finger down, before the scroll, tap or pinch that follows. The platform
     * recycles the event after dispatch, so copy it with MotionEvent.obtain before keeping it.
     */
    boolean onDown(MotionEvent event);

    /**
     * A move of the pointers; the distances are since the last call, as in
     * {@link android.view.GestureDetector.OnGestureListener#onScroll}.
     */
    boolean onScroll(MotionEvent firstDown, MotionEvent current, float distanceX, float distanceY);

    /**
     * A double tap: the first down, the first up and the second down.
     */
    boolean onMultiTouch(MotionEvent event, MotionEvent event1, MotionEvent event2);

    boolean onLayerStart(MultiTouchDetector detector);

    void onUp(MotionEvent event);

    boolean onPointerEnd(MotionEvent event1, MotionEvent event2);

    boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY);

    boolean onLayerEnd(MultiTouchDetector detector);

    void onLayerUpdate(MultiTouchDetector detector);

    boolean onLongPress(MotionEvent event);

    boolean onScaleGesture(MotionEvent event1, MotionEvent event2, float currentScale, float deltaScale);

    boolean onHover(MotionEvent event);

    boolean onShowPress(MotionEvent firstDown, MotionEvent current, float totalX, float totalY);

    boolean onLeave(MotionEvent event);

    boolean onRotate(MotionEvent event1, MotionEvent event2, float currentRotation, float deltaRotation);

    boolean onTouchCancel(MotionEvent event);

    /**
     * Two pointers move apart or together.
     *
     * @param event1       the down that started the gesture
     * @param event2       the current event, holding both pointers
     * @param currentSpan  distance between the pointers now
     * @param previousSpan distance between the pointers at the last call
     */
    boolean onPinch(MotionEvent event1, MotionEvent event2, float currentSpan, float previousSpan);

    void onTouchStart(MotionEvent event);

    boolean onDrag(MotionEvent firstDown, MotionEvent current, float totalX, float totalY);

    boolean onTouchEnd(MotionEvent event);
}
