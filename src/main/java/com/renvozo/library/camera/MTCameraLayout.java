/*
 * Sizes a preview rectangle inside a frame layout, reports it to listeners, and dispatches touches
 * to camera nodes. The preview rectangle is computed from the preview params and the view size
 * whenever either changes. It goes to the NodesServer's layout listeners and, as a fractional crop
 * region, to camera nodes that implement CropRegionChangeListener. Each touch event passes through
 * a scale detector, a gesture detector and a raw down/move/up/cancel switch. The firstDown, scaled
 * and moved fields are shared by these three paths. Nothing reaches listeners until setNodesServer
 * has been called.
 */
package com.renvozo.library.camera;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.renvozo.library.camera.component.preview.MTSurfaceView;
import com.renvozo.library.camera.node.NodesServer;
import com.renvozo.library.camera.node.NodesServerAware;
import com.renvozo.library.camera.node.listener.CropRegionChangeListener;
import com.renvozo.library.camera.node.listener.LayoutListener;
import com.renvozo.library.camera.node.listener.TouchListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The view that holds the preview surface. It places the preview by the aspect ratio of the
 * preview params, tells the layout and crop listeners where the preview is, and turns touches
 * into the TouchListener calls.
 */
public class MTCameraLayout extends FrameLayout implements NodesServerAware {

    private NodesServer nodesServer;
    private MTCamera.PreviewParams previewParams;
    /**
     * Last computed preview rectangle in this view's pixels; updatePreviewRect compares against it
     * to skip repeat notifications, and tap points are measured from its top-left corner.
     */
    private final Rect previewRect = new Rect();
    private boolean autoCorrectPreviewOrientation;
    private TextView fpsView;
    /**
     * Both rates are kept because showFps prints them together, so either setter refreshes the
     * whole line.
     */
    private long inputFps;
    private long outputFps;

    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;
    /**
     * Listeners picked at pinch start; onScale and onTouchReset use this same set even if a
     * listener's isTouchEnabled changes mid-pinch.
     */
    private final List<TouchListener> scalingListeners = new ArrayList<>();
    /**
     * Private copy of the latest ACTION_DOWN, taken with MotionEvent.obtain; it is recycled and
     * cleared on ACTION_UP.
     */
    private MotionEvent firstDown;
    /**
     * True from a pinch's start until the next ACTION_DOWN; it blocks scroll, fling and the tap
     * path.
     */
    private boolean scaled;
    private boolean moved;
    /**
     * Pixel distance a finger must pass on either axis before the gesture counts as moved.
     */
    private final int touchSlop;

    public MTCameraLayout(Context context) {
        this(context, null);
    }

    public MTCameraLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        gestureDetector = new GestureDetector(context, new GestureForwarder());
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                // Set here rather than on pinch end so it holds for the remaining events of this
                // gesture.
                scaled = true;
                scalingListeners.clear();
                for (TouchListener listener : touchListeners()) {
                    if (listener.isTouchEnabled()) {
                        scalingListeners.add(listener);
                    }
                }
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                for (TouchListener listener : scalingListeners) {
                    // getScaleFactor is the change since the previous scale event, so listeners
                    // get step factors such as 1.05 then 1.04, not a running total.
                    listener.onScale(detector.getScaleFactor());
                }
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                for (TouchListener listener : scalingListeners) {
                    listener.onTouchReset();
                }
                scalingListeners.clear();
            }
        });
    }

    /**
     * Taps, presses, scrolls and flings go to the touch listeners in order until one consumes them;
     * scroll and fling go along the axis they mostly move on.
     */
    private class GestureForwarder extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Listeners are tried in camera node order; the first that returns true stops the
            // rest.
            for (TouchListener listener : touchListeners()) {
                if (listener.onSingleTap(e)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            for (TouchListener listener : touchListeners()) {
                // firstDown is replaced before the gesture detector sees the second press, so this
                // passes a copy of the second press, not of the first.
                if (listener.onDoubleTap(firstDown, e)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            for (TouchListener listener : touchListeners()) {
                if (listener.onLongPress(e)) {
                    return;
                }
            }
        }

        @Override
        public void onShowPress(MotionEvent e) {
            for (TouchListener listener : touchListeners()) {
                if (listener.onShowPress(e)) {
                    return;
                }
            }
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Scroll is dropped during or after a pinch, and whenever there is no start event.
            if (scaled || e1 == null) {
                return false;
            }
            // The axis comes from total travel since the press, with ties going to X; for example
            // a travel of 30 in x and -40 in y picks onScrollY.
            boolean horizontal = Math.abs(e2.getX() - e1.getX()) >= Math.abs(e2.getY() - e1.getY());
            for (TouchListener listener : touchListeners()) {
                // distanceX or distanceY is the step since the previous scroll callback; the last
                // argument is the total offset from the press.
                if (horizontal ? listener.onScrollX(e1, e2, distanceX, e2.getX() - e1.getX())
                        : listener.onScrollY(e1, e2, distanceY, e2.getY() - e1.getY())) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (scaled || e1 == null) {
                return false;
            }
            // Unlike scroll, fling picks the axis by velocity; both velocities are still passed
            // on.
            boolean horizontal = Math.abs(velocityX) >= Math.abs(velocityY);
            for (TouchListener listener : touchListeners()) {
                if (horizontal ? listener.onFlingX(e1, e2, velocityX, velocityY)
                        : listener.onFlingY(e1, e2, velocityX, velocityY)) {
                    return true;
                }
            }
            return false;
        }
    }

    @Override
    public void setNodesServer(NodesServer server) {
        nodesServer = server;
    }

    public void setEnableAutoCorrectPreviewOrientation(boolean enabled) {
        autoCorrectPreviewOrientation = enabled;
    }

    public void addSurfaceView(MTSurfaceView surfaceView, ViewGroup.LayoutParams layoutParams) {
        // Index 0 keeps the surface beneath later children such as the fps text.
        addView(surfaceView, 0, layoutParams);
    }

    /**
     * Shows the camera input and render output frame rates over the preview.
     */
    public void setFpsEnabled(boolean enabled) {
        // Repeated calls with the same value do nothing, so at most one fps view exists.
        if (enabled && fpsView == null) {
            fpsView = new TextView(getContext());
            fpsView.setTextColor(Color.YELLOW);
            addView(fpsView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            showFps();
        } else if (!enabled && fpsView != null) {
            removeView(fpsView);
            fpsView = null;
        }
    }

    public void setInputFps(long fps) {
        inputFps = fps;
        showFps();
    }

    public void setOutputFps(long fps) {
        outputFps = fps;
        showFps();
    }

    private void showFps() {
        if (fpsView != null) {
            // Posting moves the setText onto the UI thread.
            post(new Runnable() {
                @Override
                public void run() {
                    // Checked again because the view may be removed before the posted runnable
                    // runs.
                    if (fpsView != null) {
                        fpsView.setText("input " + inputFps + " fps, output " + outputFps + " fps");
                    }
                }
            });
        }
    }

    /**
     * Where the preview of the given size goes: the full layout for FULL_SCREEN, otherwise the
     * layout's width at the ratio's height, at the top margin (align 1) or centred.
     */
    void setPreviewParams(MTCamera.PreviewParams params) {
        previewParams = params;
        updatePreviewRect();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updatePreviewRect();
    }

    private void updatePreviewRect() {
        int width = getWidth();
        int height = getHeight();
        // Stays a no-op until params are set and the view has a size; onSizeChanged retries once
        // layout gives one.
        if (previewParams == null || width == 0 || height == 0) {
            return;
        }
        Rect rect = new Rect();
        float ratio = previewParams.aspectRatio.value();
        if (previewParams.aspectRatio == MTCamera.AspectRatios.FULL_SCREEN) {
            rect.set(0, 0, width, height);
        } else {
            // The ratio scales the width into a height, capped at the view height; for example,
            // width 1080, height 2000 and a ratio value of 1.333 give min(2000, 1440) = 1440.
            int previewHeight = Math.min(height, (int) (width * ratio));
            // Centred, that example gives top = (2000 - 1440) / 2 = 280 and rect (0, 280, 1080,
            // 1720).
            int top = previewParams.previewAlign == 1 ? previewParams.previewMarginTop : (height - previewHeight) / 2;
            rect.set(0, top, width, top + previewHeight);
        }
        // Unchanged rects notify no one, so a resize that keeps the same preview sends nothing.
        if (rect.equals(previewRect)) {
            return;
        }
        // Stored before the server check, so a later call yielding the same rect returns at the
        // equality check and sends nothing.
        previewRect.set(rect);
        // Fractions of the view size; the example rect becomes (0, 0.14, 1, 0.86).
        RectF cropRegion = new RectF((float) rect.left / width, (float) rect.top / height,
                (float) rect.right / width, (float) rect.bottom / height);
        if (nodesServer == null) {
            return;
        }
        for (LayoutListener listener : nodesServer.getListeners().layoutListeners) {
            // Each argument is a fresh Rect copy, so listeners cannot change previewRect or each
            // other's values.
            listener.onLayoutRectChanged(this, new Rect(rect), new Rect(rect));
        }
        for (NodesServerAware node : nodesServer.getCameraNodes()) {
            // Crop listeners are found among the camera nodes, not in the listener registry used
            // for layout listeners.
            if (node instanceof CropRegionChangeListener) {
                ((CropRegionChangeListener) node).onCropChanged(cropRegion, true, new Rect(rect), true, new Rect(rect));
            }
        }
    }

    public Rect getPreviewRect() {
        // Returns a copy so callers cannot alter the stored rectangle.
        return new Rect(previewRect);
    }

    /**
     * Built fresh on every call in camera node order, which sets dispatch priority; empty when no
     * server is set.
     */
    private List<TouchListener> touchListeners() {
        List<TouchListener> listeners = new ArrayList<>();
        if (nodesServer != null) {
            for (NodesServerAware node : nodesServer.getCameraNodes()) {
                if (node instanceof TouchListener) {
                    listeners.add((TouchListener) node);
                }
            }
        }
        return listeners;
    }

    /**
     * A tap ends with onTouchMoveEnd(down, up, true) and onPointClick; a pinch goes to the
     * listeners that take touch (isTouchEnabled) as onScale calls, ended by onTouchReset; other
     * gestures go through the GestureForwarder.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The scale detector runs first so scaled is already set when the gesture detector handles
        // the same event.
        scaleDetector.onTouchEvent(event);
        List<TouchListener> listeners = touchListeners();
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Taken before the gesture detector runs so its callbacks can read firstDown for this
            // press.
            firstDown = MotionEvent.obtain(event);
        }
        gestureDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Reset after both detectors have seen the down.
                scaled = false;
                moved = false;
                for (TouchListener listener : listeners) {
                    listener.onTouchDown(event);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Compares against the press point, not the previous move; with slop 16, a drift
                // of 10 in x and 20 in y counts as moved.
                if (firstDown != null && (Math.abs(event.getX() - firstDown.getX()) > touchSlop
                        || Math.abs(event.getY() - firstDown.getY()) > touchSlop)) {
                    moved = true;
                }
                for (TouchListener listener : listeners) {
                    listener.onTouchMove(event);
                }
                break;
            case MotionEvent.ACTION_UP:
                for (TouchListener listener : listeners) {
                    listener.onTouchUp(event);
                }
                if (firstDown != null) {
                    // A tap is an up with no pinch and no drift past the slop.
                    boolean tap = !scaled && !moved;
                    for (TouchListener listener : listeners) {
                        listener.onTouchMoveEnd(firstDown, event, tap);
                    }
                    if (tap) {
                        // Made relative to the preview's top-left; with the rect at top 280, a
                        // press at (540, 900) gives (540, 620).
                        PointF point = new PointF(firstDown.getX() - previewRect.left, firstDown.getY() - previewRect.top);
                        for (TouchListener listener : listeners) {
                            listener.onPointClick(point, firstDown);
                        }
                    }
                    // Recycled because it was obtained as a copy on the down.
                    firstDown.recycle();
                    firstDown = null;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                for (TouchListener listener : listeners) {
                    listener.onTouchCancel(event);
                }
                break;
            default:
                break;
        }
        // Always true, so this view keeps receiving every event of the gesture after the down.
        return true;
    }
}
