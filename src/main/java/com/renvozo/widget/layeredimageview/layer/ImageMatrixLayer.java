/*
 * Drives the container's image matrix from two parts: baseMatrix fits the image centred in the
 * view, and userMatrix holds the user's zoom and pan after it. fitImage rebuilds the base on size
 * or drawable changes and clears the user part. Pinch, double tap and one-finger scroll change
 * userMatrix; keepInView then shifts it, and applyMatrix pushes base followed by user to the
 * container.
 */
package com.renvozo.widget.layeredimageview.layer;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import com.renvozo.widget.layeredimageview.AbsLayerContainer;

/**
 * Places the image in its container: fitted and centred, then zoomed and moved by the user's
 * gestures within the minimum and maximum scale. A gesture does nothing until its action is set.
 */
public class ImageMatrixLayer extends Layer<AbsLayerContainer>
{
    /**
     * 双指缩放的行为
     */
    public enum PinchAction
    {
        // 以双指中心缩放
        SCALE,
    }

    /**
     * 双击的行为
     */
    public enum DoubleTapAction
    {
        // 未放大时放大到最大倍数，已放大时还原
        SCALE_MAX_OR_RESTORE,
    }

    /**
     * 滑动的行为
     */
    public enum ScrollAction
    {
        // 单指拖动图像
        SINGLE_POINTER_DRAG,
    }

    // 图像适配容器的matrix
    private final Matrix baseMatrix = new Matrix();
    // 用户缩放与拖动，在容器坐标中作用于baseMatrix之后
    private final Matrix userMatrix = new Matrix();
    /**
     * Scratch holder for base followed by user, reused by keepInView and applyMatrix so gestures
     * allocate no matrices.
     */
    private final Matrix drawMatrix = new Matrix();
    /**
     * Scratch buffer for reading the user scale.
     */
    private final float[] values = new float[9];
    /**
     * Both limits start at 1, so every zoom clamps back to the fitted size until setMaxScale
     * raises the ceiling.
     */
    private float minScale = 1f;
    private float maxScale = 1f;
    private PinchAction pinchAction;
    private DoubleTapAction doubleTapAction;
    private ScrollAction scrollAction;

    public ImageMatrixLayer(AbsLayerContainer container)
    {
        super(container);
    }

    public void setMinScale(float minScale)
    {
        this.minScale = minScale;
    }

    public void setMaxScale(float maxScale)
    {
        this.maxScale = maxScale;
    }

    public void setPinchAction(PinchAction pinchAction)
    {
        this.pinchAction = pinchAction;
    }

    public void setDoubleTapAction(DoubleTapAction doubleTapAction)
    {
        this.doubleTapAction = doubleTapAction;
    }

    public void setScrollAction(ScrollAction scrollAction)
    {
        this.scrollAction = scrollAction;
    }

    /**
     * Back to the fitted image, without zoom.
     */
    public void reset()
    {
        userMatrix.reset();
        applyMatrix();
    }

    @Override
    public void onSizeChanged(int w, int h)
    {
        fitImage();
    }

    @Override
    public void onDrawableChanged(Drawable drawable)
    {
        fitImage();
    }

    @Override
    public boolean onPinch(MotionEvent event1, MotionEvent event2, float currentSpan, float previousSpan)
    {
        // A previousSpan of 0 would divide by zero, and a single pointer gives no pinch centre.
        if (pinchAction != PinchAction.SCALE || previousSpan <= 0 || event2.getPointerCount() < 2)
        {
            return false;
        }
        // The focus is the mean pointer position, e.g. pointers at (100,200) and (300,400) give
        // (200,300).
        float focusX = 0;
        float focusY = 0;
        int count = event2.getPointerCount();
        for (int i = 0; i < count; i++)
        {
            focusX += event2.getX(i) / count;
            focusY += event2.getY(i) / count;
        }
        // The span ratio scales the current user scale: at 2 with spans 150 over 100, the target
        // is 3 before clamping.
        scaleTo(getUserScale() * currentSpan / previousSpan, focusX, focusY);
        return true;
    }

    @Override
    public boolean onMultiTouch(MotionEvent event, MotionEvent event1, MotionEvent event2)
    {
        if (doubleTapAction != DoubleTapAction.SCALE_MAX_OR_RESTORE)
        {
            return false;
        }
        // Any zoom above the fitted size restores it; otherwise the tap zooms to maxScale around
        // the second down, which MultiTouchDetector passes as event2.
        if (getUserScale() > 1f)
        {
            reset();
        } else
        {
            scaleTo(maxScale, event2.getX(), event2.getY());
        }
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent firstDown, MotionEvent current, float distanceX, float distanceY)
    {
        // Only one-pointer moves pan, so a two-finger pinch does not also drag the image.
        if (scrollAction != ScrollAction.SINGLE_POINTER_DRAG || current.getPointerCount() != 1)
        {
            return false;
        }
        // The scroll distances are the previous position minus the current one, so they are
        // negated to move the image with the finger.
        userMatrix.postTranslate(-distanceX, -distanceY);
        keepInView();
        applyMatrix();
        return true;
    }

    private void fitImage()
    {
        AbsLayerContainer container = getContainer();
        int viewWidth = container.getWidth();
        int viewHeight = container.getHeight();
        int imageWidth = container.getImageWidth();
        int imageHeight = container.getImageHeight();
        baseMatrix.reset();
        // With an unmeasured view or no drawable the base stays identity, placing the image at its
        // own pixel size at the top-left.
        if (viewWidth > 0 && viewHeight > 0 && imageWidth > 0 && imageHeight > 0)
        {
            baseMatrix.setRectToRect(new RectF(0, 0, imageWidth, imageHeight),
                    new RectF(0, 0, viewWidth, viewHeight), Matrix.ScaleToFit.CENTER);
        }
        // Refitting clears any user zoom and pan, so a size or drawable change shows the fitted
        // image again.
        reset();
    }

    private float getUserScale()
    {
        // Only x is read: userMatrix is only scaled uniformly and translated, so its x and y
        // scales agree.
        userMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    /**
     * Zooms to the given scale, kept within the limits, around a point of the container.
     */
    private void scaleTo(float scale, float focusX, float focusY)
    {
        float target = Math.max(minScale, Math.min(maxScale, scale));
        // postScale multiplies the existing scale, so the factor is target over current; from 2 to
        // a target of 3 it is 1.5.
        float factor = target / getUserScale();
        userMatrix.postScale(factor, factor, focusX, focusY);
        keepInView();
        applyMatrix();
    }

    /**
     * An image smaller than the container stays centred; a larger one leaves no gap at its edges.
     */
    private void keepInView()
    {
        AbsLayerContainer container = getContainer();
        RectF bounds = new RectF(0, 0, container.getImageWidth(), container.getImageHeight());
        // Bounds are measured through base and user together, and the correction is appended to
        // userMatrix as a final translation.
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(userMatrix);
        drawMatrix.mapRect(bounds);
        userMatrix.postTranslate(shift(bounds.left, bounds.right, container.getWidth()),
                shift(bounds.top, bounds.bottom, container.getHeight()));
    }

    private static float shift(float start, float end, int size)
    {
        // If the image fits along this axis, it is centred: size 1000 with the image at 100..700
        // shifts by (1000-600)/2-100 = 100, to 200..800.
        if (end - start <= size)
        {
            return (size - (end - start)) / 2 - start;
        }
        // If the image is larger than the view, a gap at the start pulls it back: start 50, end
        // 1550, size 1000 shifts by -50.
        if (start > 0)
        {
            return -start;
        }
        // A gap at the end pushes it out to the edge: start -600, end 900, size 1000 shifts by
        // 100.
        if (end < size)
        {
            return size - end;
        }
        return 0;
    }

    private void applyMatrix()
    {
        // Base comes first and user second, so user translations and focus points act in view
        // coordinates.
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(userMatrix);
        getContainer().setImageMatrix(drawMatrix);
    }
}
