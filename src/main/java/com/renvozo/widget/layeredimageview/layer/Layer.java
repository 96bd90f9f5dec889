/*
 * Gives every layer of a layered image view a common base. A layer is built around the container
 * it works on. It exposes view hooks for size, layout, bitmap, drawing, matrix, drawable and keys,
 * plus the touch and gesture callbacks it overrides from LayerEventHandler. The container is fixed
 * at construction and reached by all callbacks through getContainer. Each hook is empty and each
 * boolean callback answers false, so a subclass changes behaviour only for the callbacks it
 * overrides and leaves the rest inert.
 */
package com.renvozo.widget.layeredimageview.layer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import com.renvozo.widget.layeredimageview.AbsLayerContainer;
import com.renvozo.widget.layeredimageview.LayerEventHandler;
import com.renvozo.widget.layeredimageview.MultiTouchDetector;

/**
 * One layer of a layered image view. Every callback does nothing and leaves the event unhandled;
 * a layer overrides the ones it needs.
 *
 * @param <T> the container the layer works on
 */
public abstract class Layer<T extends AbsLayerContainer> implements LayerEventHandler
{
    /**
     * Set once in the constructor and never changed; null is accepted, and isActive then reports
     * the layer as not working.
     */
    private final T container;

    public Layer(T container)
    {
        this.container = container;
    }

    /**
     * Returned as the type parameter T, so a subclass bound to a specific container type can call
     * that type's methods without a cast.
     */
    public T getContainer()
    {
        return container;
    }

    /**
     * A layer works only once it belongs to a container.
     */
    public boolean isActive()
    {
        return container != null;
    }

    public void onSizeChanged(int w, int h)
    {
    }

    public void onLayout(int left, int top, int right, int bottom)
    {
    }

    public void onBitmapChanged(Bitmap newBitmap)
    {
    }

    /**
     * Draws nothing by default, so a layer that only reacts to gestures adds nothing to the
     * canvas.
     */
    public void onDraw(Canvas canvas)
    {
    }

    public void onMatrixChanged(Matrix matrix)
    {
    }

    public void onDrawableChanged(Drawable drawable)
    {
    }

    public boolean onKeyEvent(int keyCode)
    {
        return false;
    }

    public boolean onKeyUp(int keyCode)
    {
        return false;
    }

    /**
     * The void callbacks, such as this one, onPointerStart, onUp, onLayerUpdate and onTouchStart,
     * have no result to report; only the boolean ones can claim an event, by returning true in an
     * override.
     */
    @Override
    public void onTouchPoint(PointF touchedPoint, MotionEvent event)
    {
    }

    @Override
    public void onPointerStart(MotionEvent event1, MotionEvent event2)
    {
    }

    @Override
    public boolean onDown(MotionEvent event)
    {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent firstDown, MotionEvent current, float distanceX, float distanceY)
    {
        return false;
    }

    @Override
    public boolean onMultiTouch(MotionEvent event, MotionEvent event1, MotionEvent event2)
    {
        return false;
    }

    /**
     * onLayerStart and onLayerEnd receive the MultiTouchDetector itself rather than MotionEvent
     * objects; both answer false here.
     */
    @Override
    public boolean onLayerStart(MultiTouchDetector detector)
    {
        return false;
    }

    @Override
    public void onUp(MotionEvent event)
    {
    }

    @Override
    public boolean onPointerEnd(MotionEvent event1, MotionEvent event2)
    {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY)
    {
        return false;
    }

    @Override
    public boolean onLayerEnd(MultiTouchDetector detector)
    {
        return false;
    }

    @Override
    public void onLayerUpdate(MultiTouchDetector detector)
    {
    }

    @Override
    public boolean onLongPress(MotionEvent event)
    {
        return false;
    }

    @Override
    public boolean onScaleGesture(MotionEvent event1, MotionEvent event2, float currentScale, float deltaScale)
    {
        return false;
    }

    @Override
    public boolean onHover(MotionEvent event)
    {
        return false;
    }

    @Override
    public boolean onShowPress(MotionEvent firstDown, MotionEvent current, float totalX, float totalY)
    {
        return false;
    }

    @Override
    public boolean onLeave(MotionEvent event)
    {
        return false;
    }

    @Override
    public boolean onRotate(MotionEvent event1, MotionEvent event2, float currentRotation, float deltaRotation)
    {
        return false;
    }

    @Override
    public boolean onTouchCancel(MotionEvent event)
    {
        return false;
    }

    @Override
    public boolean onPinch(MotionEvent event1, MotionEvent event2, float currentSpan, float previousSpan)
    {
        return false;
    }

    @Override
    public void onTouchStart(MotionEvent event)
    {
    }

    @Override
    public boolean onDrag(MotionEvent firstDown, MotionEvent current, float totalX, float totalY)
    {
        return false;
    }

    @Override
    public boolean onTouchEnd(MotionEvent event)
    {
        return false;
    }
}
