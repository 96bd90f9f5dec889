/*
 * Keeps named layers in insertion order and passes every call it receives on to each of them, so
 * one host can drive many layers through a single object. Lifecycle calls (size, layout, bitmap,
 * drawable, matrix and drawing) go to every non-null layer, while touch, gesture and key calls go
 * to every entry. For the boolean handlers the layers' answers are OR-ed together. The container
 * therefore reports an event as handled when any layer handled it, and every layer still sees the
 * event. Layers take part once they are added with addLayer.
 */
package com.renvozo.widget.layeredimageview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import com.renvozo.widget.layeredimageview.layer.Layer;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 存放多个{@link Layer}
 * <p>
 * 这个类负责把事件分发给各个Layer
 * </p>
 */
public class LayerContainer implements LayerEventHandler
{
    private static final String TAG = LayerContainer.class.getName();
    /**
     * Named layers. A LinkedHashMap iterates in insertion order, so the first layer added is drawn
     * first (and so lies underneath) and is also the first to receive each event.
     */
    private LinkedHashMap<String, Layer> layers;

    public LayerContainer()
    {
        layers = new LinkedHashMap<>();
    }

    public void onSizeChanged(int w, int h)
    {
        // Null values are skipped here and in the other lifecycle broadcasts, so a name mapped to
        // null stays in the map without being called.
        for (Map.Entry<String, Layer> entry : layers.entrySet())
        {
            Layer layer = entry.getValue();
            if (layer != null)
            {
                layer.onSizeChanged(w, h);
            }
        }
    }

    /**
     * 把布局边界{left, top, right, bottom}通知给layers
     * 通知layers更新自身的包围盒
     */
    public void onLayout(int left, int top, int right, int bottom)
    {
        // Each non-null layer gets the same four edges, in insertion order.
        for (Map.Entry<String, Layer> entry : layers.entrySet())
        {
            Layer layer = entry.getValue();
            if (layer != null)
            {
                layer.onLayout(left, top, right, bottom);
            }
        }
    }

    /**
     * 当bitmap改变的时候，layers更新自身的参数数据
     * @param newBitmap new bitmap
     */
    public void onBitmapChanged(Bitmap newBitmap)
    {
        for (Map.Entry<String, Layer> entry : layers.entrySet())
        {
            Layer layer = entry.getValue();
            if (layer != null)
            {
                layer.onBitmapChanged(newBitmap);
            }
        }
    }

    /**
     * 把每个layer绘制到canvas上
     * @param canvas canvas
     */
    public void onDraw(Canvas canvas)
    {
        // Each layer paints onto the same canvas in turn; with layers A then B added, B's output
        // is painted over A's.
        for (Map.Entry<String, Layer> entry : layers.entrySet())
        {
            Layer layer = entry.getValue();
            if (layer != null)
            {
                layer.onDraw(canvas);
            }
        }
    }

    /**
     * 通知layers图像的matrix已改变
     * @param matrix  new matrix
     */
    public void onMatrixChanged(Matrix matrix)
    {
        // The same Matrix object is handed to each non-null layer in turn.
        for (Map.Entry<String, Layer> entry : layers.entrySet())
        {
            Layer layer = entry.getValue();
            if (layer != null)
            {
                layer.onMatrixChanged(matrix);
            }
        }
    }

    @Override
    public void onTouchPoint(PointF touchedPoint, MotionEvent event)
    {
        // Void events are delivered to every layer in order, with nothing collected.
        for (Map.Entry<String, Layer> entry : layers.entrySet())
        {
            entry.getValue().onTouchPoint(touchedPoint, event);
        }
    }

    /**
     * 当Drawable改变的时候，Layer更新参数
     */
    public void onDrawableChanged(Drawable drawable)
    {
        // A null Drawable is still forwarded; only null layers are skipped.
        for (Map.Entry<String, Layer> entry : layers.entrySet())
        {
            Layer layer = entry.getValue();
            if (layer != null)
            {
                layer.onDrawableChanged(drawable);
            }
        }
    }

    @Override
    public void onPointerStart(MotionEvent event1, MotionEvent event2)
    {
        for (Map.Entry<String, Layer> entry : layers.entrySet())
        {
            entry.getValue().onPointerStart(event1, event2);
        }
    }

    /**
     * 添加新的图层
     * @param name 图层名称
     * @param layer 图层
     */
    public void addLayer(String name, Layer layer)
    {
        // Putting an existing name replaces its layer but keeps the name's original position in
        // the order, since re-inserting a key does not move it in a LinkedHashMap; the replaced
        // layer is no longer called.
        layers.put(name, layer);
    }

    public boolean onKeyEvent(int keyCode)
    {
        // Starts false, so an empty container reports the key as unhandled.
        boolean result = false;
        for (Map.Entry<String, Layer> entry : layers.entrySet())
        {
            // The non-short-circuit |= calls every layer even after one has returned true; with
            // three layers answering false, true, false, all three run and the result is true.
            result |= entry.getValue().onKeyEvent(keyCode);
        }
        return result;
    }

    @Override
    public boolean onDown(MotionEvent event)
    {
        // Same OR pattern as onKeyEvent: a down is reported handled if any layer claims it, and no
        // layer is skipped because an earlier one did.
        boolean result = false;
        for (Map.Entry<String, Layer> entry : layers.entrySet())
        {
            result |= entry.getValue().onDown(event);
        }
        return result;
    }

    @Override
    public boolean onScroll(MotionEvent firstDown, MotionEvent current,
                            float distanceX, float distanceY)
    {
        boolean result = false;
        for (Map.Entry<String, Layer> entry : layers.entrySet())
        {
            // distanceX and distanceY are passed unchanged to each layer, so every layer sees the
            // same deltas whatever earlier layers did with the event.
            result |= entry.getValue().onScroll(firstDown, current, distanceX, distanceY);
        }
        return result;
    }

    @Override
    public boolean onMultiTouch(MotionEvent event, MotionEvent event1, MotionEvent event2)
    {
        boolean result = false;
        for (Map.Entry<String, Layer> entry : layers.entrySet())
        {
            result |= entry.getValue().onMultiTouch(event, event1, event2);
        }
        return result;
    }

    @Override
    public boolean onLayerStart(MultiTouchDetector detector)
    {
        boolean result = false;
        for (Map.Entry<String, Layer> entry : layers.entrySet())
        {
            // A layer returning false here does not stop later layers from starting; the combined
            // result only tells the caller whether at least one layer took the gesture.
            result |= entry.getValue().onLayerStart(detector);
        }
        return result;
    }

    @Override
    public void onUp(MotionEvent event)
    {
        // onUp returns nothing, so the caller cannot learn whether any layer acted on the release.
        for (Map.Entry<String, Layer> entry : layers.entrySet())
        {
            entry.getValue().onUp(event);
        }
    }

    public boolean onKeyUp(int keyCode)
    {
        boolean result = false;
        for (Map.Entry<String, Layer> entry : layers.entrySet())
        {
            result |= entry.getValue().onKeyUp(keyCode);
        }
        return result;
    }

    @Override
    public boolean onPointerEnd(MotionEvent event1, MotionEvent event2)
    {
        boolean result = false;
        for (Map.Entry<String, Layer> entry : layers.entrySet())
        {
            result |= entry.getValue().onPointerEnd(event1, event2);
        }
        return result;
    }

    @Override
    public boolean onFling(MotionEvent event1, MotionEvent event2,
                           float velocityX, float velocityY)
    {
        boolean result = false;
        for (Map.Entry<String, Layer> entry : layers.entrySet())
        {
            result |= entry.getValue().onFling(event1, event2, velocityX, velocityY);
        }
        return result;
    }

    @Override
    public boolean onLayerEnd(MultiTouchDetector detector)
    {
        boolean result = false;

        for (Map.Entry<String, Layer> entry : layers.entrySet())
        {
            result |= entry.getValue().onLayerEnd(detector);
        }
        return result;
    }

    @Override
    public void onLayerUpdate(MultiTouchDetector detector)
    {
        for (Map.Entry<String, Layer> entry : layers.entrySet())
        {
            entry.getValue().onLayerUpdate(detector);
        }
    }

    @Override
    public boolean onLongPress(MotionEvent event)
    {
        boolean result = false;
        for (Map.Entry<String, Layer> entry : layers.entrySet())
        {
            result |= entry.getValue().onLongPress(event);
        }
        return result;
    }

    @Override
    public boolean onScaleGesture(MotionEvent event1, MotionEvent event2,
                                  float currentScale, float deltaScale)
    {
        boolean result = false;
        for (Map.Entry<String, Layer> entry : layers.entrySet())
        {
            // currentScale and deltaScale reach every layer as given; no layer's result changes
            // what the next one receives.
            result |= entry.getValue().onScaleGesture(event1, event2, currentScale, deltaScale);
        }
        return result;
    }

    @Override
    public boolean onHover(MotionEvent event)
    {
        boolean result = false;
        for (Map.Entry<String, Layer> entry : layers.entrySet())
        {
            result |= entry.getValue().onHover(event);
        }
        return result;
    }

    @Override
    public boolean onShowPress(MotionEvent firstDown, MotionEvent current,
                               float totalX, float totalY)
    {
        boolean result = false;
        for (Map.Entry<String, Layer> entry : layers.entrySet())
        {
            result |= entry.getValue().onShowPress(firstDown, current, totalX, totalY);
        }
        return result;
    }

    @Override
    public boolean onLeave(MotionEvent event)
    {
        boolean result = false;
        for (Map.Entry<String, Layer> entry : layers.entrySet())
        {
            result |= entry.getValue().onLeave(event);
        }
        return result;
    }

    @Override
    public boolean onRotate(MotionEvent event1, MotionEvent event2,
                            float currentRotation, float deltaRotation)
    {
        boolean result = false;
        for (Map.Entry<String, Layer> entry : layers.entrySet())
        {
            result |= entry.getValue().onRotate(event1, event2, currentRotation, deltaRotation);
        }
        return result;
    }

    @Override
    public boolean onTouchCancel(MotionEvent event)
    {
        boolean result = false;
        for (Map.Entry<String, Layer> entry : layers.entrySet())
        {
            result |= entry.getValue().onTouchCancel(event);
        }
        return result;
    }

    @Override
    public boolean onPinch(MotionEvent event1, MotionEvent event2,
                           float currentSpan, float previousSpan)
    {
        boolean result = false;
        for (Map.Entry<String, Layer> entry : layers.entrySet())
        {
            result |= entry.getValue().onPinch(event1, event2, currentSpan, previousSpan);
        }
        return result;
    }

    @Override
    public void onTouchStart(MotionEvent event)
    {
        for (Map.Entry<String, Layer> entry : layers.entrySet())
        {
            // Touch start is broadcast without a result, so every layer is told a touch began even
            // if none later handles it.
            entry.getValue().onTouchStart(event);
        }
    }

    @Override
    public boolean onDrag(MotionEvent firstDown, MotionEvent current,
                          float totalX, float totalY)
    {
        boolean result = false;
        for (Map.Entry<String, Layer> entry : layers.entrySet())
        {
            result |= entry.getValue().onDrag(firstDown, current, totalX, totalY);
        }
        return result;
    }

    @Override
    public boolean onTouchEnd(MotionEvent event)
    {
        boolean result = false;
        for (Map.Entry<String, Layer> entry : layers.entrySet())
        {
            // True if any layer consumed the end of the touch.
            result |= entry.getValue().onTouchEnd(event);
        }
        return result;
    }
}
