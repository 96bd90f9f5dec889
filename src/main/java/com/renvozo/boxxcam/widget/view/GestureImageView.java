/*
 * Shows a picture in a layer container with two layers. An ImageMatrixLayer applies zoom and drag
 * to the picture, and a second layer forwards the touch points it is given to the OnTapListener.
 * The setters pass scale limits and gesture actions straight to the matrix layer, and reset() goes
 * there as well.
 */
package com.renvozo.boxxcam.widget.view;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.renvozo.widget.layeredimageview.AbsLayerContainer;
import com.renvozo.widget.layeredimageview.layer.ImageMatrixLayer;
import com.renvozo.widget.layeredimageview.layer.Layer;

/**
 * The result page's picture: fitted to the view, zoomed by pinch and double tap, moved by drag,
 * and reporting single taps.
 */
public class GestureImageView extends AbsLayerContainer {

    /**
     * A single tap on the picture.
     */
    public interface OnTapListener {
        void onTap();
    }

    /**
     * The matrix layer is kept after being added to the container so the setters and reset() can
     * reach it.
     */
    private final ImageMatrixLayer imageMatrixLayer;
    private OnTapListener onTapListener;

    public GestureImageView(Context context) {
        this(context, null);
    }

    public GestureImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        imageMatrixLayer = new ImageMatrixLayer(this);
        addLayer("ImageMatrixLayer", imageMatrixLayer);
        // This anonymous layer overrides only onTouchPoint and calls onTap each time it runs. The
        // listener is read at every touch, so setOnTapListener may be called at any time, and null
        // turns the callback off.
        addLayer("TapLayer", new Layer<GestureImageView>(this) {
            @Override
            public void onTouchPoint(PointF touchedPoint, MotionEvent event) {
                if (onTapListener != null) {
                    onTapListener.onTap();
                }
            }
        });
    }

    @Override
    public boolean isEditable() {
        // Always returns false for this view, whatever the layers hold.
        return false;
    }

    public void setMaxScale(float maxScale) {
        imageMatrixLayer.setMaxScale(maxScale);
    }

    public void setMinScale(float minScale) {
        imageMatrixLayer.setMinScale(minScale);
    }

    /**
     * Each of these three setters hands the action straight to the matrix layer. The view keeps no
     * copy of the actions.
     */
    public void setPinchAction(ImageMatrixLayer.PinchAction action) {
        imageMatrixLayer.setPinchAction(action);
    }

    public void setDoubleTapAction(ImageMatrixLayer.DoubleTapAction action) {
        imageMatrixLayer.setDoubleTapAction(action);
    }

    public void setScrollAction(ImageMatrixLayer.ScrollAction action) {
        imageMatrixLayer.setScrollAction(action);
    }

    public void setOnTapListener(OnTapListener listener) {
        this.onTapListener = listener;
    }

    /**
     * Undoes the user's zoom and drag.
     */
    public void reset() {
        imageMatrixLayer.reset();
    }
}
