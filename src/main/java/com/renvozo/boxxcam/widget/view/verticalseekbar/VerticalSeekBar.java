/*
 * Makes a standard seek bar work vertically, with two modes chosen by isRuntimeMode. In the layout
 * editor it rotates the canvas, swaps measure specs and sizes, and maps touches to progress
 * itself; at runtime it leaves drawing, measuring and touch tracking to the parent class and, on a
 * rotation change, asks an enclosing VerticalSeekBarWrapper to apply it. The angle is either 90
 * (clockwise) or 270 (counterclockwise), and it sets which D-pad key and which touch direction
 * raise progress. Key and editor-touch updates go through setProgressAnimated, which calls
 * ProgressBar's setProgress(int, boolean) reflectively through MethodAspect and
 * VerticalSeekBarInvoker, or falls back to setProgress(int).
 */
package com.renvozo.boxxcam.widget.view.verticalseekbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ProgressBar;

import com.renvozo.boxxcam.R;
import com.renvozo.boxxcam.aspect.MethodAspect;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * A custom SeekBar class that can be rotated by 90 or 270 degrees and
 * can be used in your app as a vertical SeekBar.
 */
public class VerticalSeekBar extends AppCompatSeekBar {
    /**
     * Static join point for the Method.invoke call site; the static initializer builds it once,
     * and every reflective progress update passes it to Factory.makeJP.
     */
    private static JoinPoint.StaticPart invokeJoinPoint = null;

    /**
     * Set from an editor-mode touch-down (or a synthetic start on a lone up) until the matching up
     * or cancel; ACTION_MOVE changes progress only while it is set.
     */
    private boolean touchDragging;
    /**
     * Starts at 90 (clockwise); initAttributes may replace it from XML, and setRotationAngle
     * accepts only 90 or 270.
     */
    private int rotationAngle = com.renvozo.boxxcam.widget.view.verticalseekbar.VerticalSeekBar.ROTATION_ANGLE_CW_90;
    private Drawable thumbDrawable;

    /**
     * Reflective handle to ProgressBar.setProgress(int, boolean), looked up on first use; it stays
     * null if the lookup fails, and the lookup is then retried on each call.
     */
    private Method progressMethod;

    /**
     * Each constructor runs initAttributes after the parent constructor; with null attrs only the
     * layout direction is set and the angle stays 90.
     */
    public VerticalSeekBar(Context context) {
        super(context);

        initAttributes(context, null, 0, 0);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        initAttributes(context, attrs, 0, 0);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initAttributes(context, attrs, defStyleAttr, 0);
    }

    public int getRotationAngle() {
        return rotationAngle;
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // Editor only: rotate about the origin, then translate so the parent's horizontal drawing
        // lands inside the bounds. For 90, a point (x, y) ends up at (width - y, x), so progress
        // grows downward; for 270 it ends up at (y, height - x), so progress grows upward.
        if (!isRuntimeMode()) {
            switch (rotationAngle) {
                case com.renvozo.boxxcam.widget.view.verticalseekbar.VerticalSeekBar.ROTATION_ANGLE_CW_90:
                    canvas.rotate(90);
                    canvas.translate(0, -super.getWidth());
                    break;

                case com.renvozo.boxxcam.widget.view.verticalseekbar.VerticalSeekBar.ROTATION_ANGLE_CCW_90:
                    canvas.rotate(-90);
                    canvas.translate(-super.getHeight(), 0);
                    break;
            }
        }

        super.onDraw(canvas);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (isEnabled()) {
            int progressDiff = 0;
            boolean progressChangeAllowed = false;

            // Up and down step by the key increment, with the sign chosen by the angle. Left and
            // right return false so they are not consumed. Example: progress 10, increment 5,
            // angle 90, DPAD_UP gives 10 - 5 = 5.
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    progressDiff =
                            rotationAngle == com.renvozo.boxxcam.widget.view.verticalseekbar.VerticalSeekBar.ROTATION_ANGLE_CCW_90 ? 1 : -1;
                    progressChangeAllowed = true;
                    break;

                case KeyEvent.KEYCODE_DPAD_DOWN:
                    progressDiff =
                            rotationAngle == com.renvozo.boxxcam.widget.view.verticalseekbar.VerticalSeekBar.ROTATION_ANGLE_CW_90 ? 1 : -1;
                    progressChangeAllowed = true;
                    break;

                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    return false;
            }

            if (progressChangeAllowed) {
                int keyProgressIncrement = getKeyProgressIncrement();
                int newProgress = getProgress() + (progressDiff * keyProgressIncrement);

                // A step that would leave 0..max is dropped, but the key still counts as handled;
                // from progress 3 a step of -5 gives -2, so progress stays at 3.
                if (newProgress >= 0 && newProgress <= getMax()) {
                    setProgressAnimated(newProgress, true);
                }

                return true;
            }
        }

        // Disabled bars and other keys fall through to the parent handling.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (isRuntimeMode()) {
            // Do nothing; the parent class handles everything.

            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            // Editor only: the parent measures with width and height specs swapped, and the result
            // is swapped back so the view reports a tall box.
            super.onMeasure(heightMeasureSpec, widthMeasureSpec);

            ViewGroup.LayoutParams layoutParams = getLayoutParams();

            // An exact height in the layout params (>= 0) wins over the measured one; match_parent
            // and wrap_content are negative constants and take the else branch.
            if (isInEditMode() && layoutParams != null && layoutParams.height >= 0) {
                // Handle exact size attribute.

                setMeasuredDimension(super.getMeasuredHeight(), layoutParams.height);
            } else {
                // Handle match parent and wrap content attributes.

                setMeasuredDimension(super.getMeasuredHeight(), super.getMeasuredWidth());
            }
        }
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        if (isRuntimeMode()) {
            super.onSizeChanged(width, height, oldWidth, oldHeight);
        } else {
            // Editor only: the parent sees width and height swapped, so it lays out its track
            // along the view's height.
            super.onSizeChanged(height, width, oldHeight, oldWidth);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return isRuntimeMode() ? handleHorizontalTouch(event) : handleVerticalTouch(event);
    }

    /**
     * In the editor the size is replayed after each change so the parent re-runs its size handling
     * with the swapped dimensions.
     */
    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);

        if (!isRuntimeMode()) {
            notifySizeChanged();
        }
    }

    /**
     * Throws for any angle other than 90 or 270 and does nothing when the angle is unchanged. At
     * runtime only a direct VerticalSeekBarWrapper parent is told; in the editor a new layout pass
     * picks up the angle.
     */
    public void setRotationAngle(int degrees) {
        if (!isValidRotation(degrees)) {
            throw new IllegalArgumentException("Invalid angle specified :" + degrees);
        }

        if (rotationAngle == degrees) {
            return;
        }

        rotationAngle = degrees;

        if (isRuntimeMode()) {
            com.renvozo.boxxcam.widget.view.verticalseekbar.VerticalSeekBarWrapper wrapper = getWrapper();

            if (wrapper != null) {
                wrapper.applyRotation();
            }
        } else {
            requestLayout();
        }
    }

    @Override
    public void setThumb(Drawable thumb) {
        thumbDrawable = thumb;

        super.setThumb(thumb);
    }

    /**
     * Body of the advised Method.invoke call; VerticalSeekBarInvoker.run unpacks its state array
     * into these parameters. Only method, target and args take part in the call.
     */
    static final Object invokeMethod(com.renvozo.boxxcam.widget.view.verticalseekbar.VerticalSeekBar bar, Method method, Object target, Object[] args,
                                     JoinPoint joinPoint) throws IllegalAccessException, InvocationTargetException {
        return method.invoke(target, args);
    }

    /**
     * Angles are in degrees; 270 is the counterclockwise quarter turn.
     */
    private static final int ROTATION_ANGLE_CW_90 = 90;

    private static final int ROTATION_ANGLE_CCW_90 = 270;

    /**
     * Sets progress with the fromUser flag, then replays the size in both modes. If the reflective
     * call throws, the exception is swallowed and progress is left unchanged, but the size is
     * still replayed.
     */
    private synchronized void setProgressAnimated(int progress, boolean fromUser) {
        if (progressMethod == null) {
            try {
                // getDeclaredMethod is used because the two-argument overload is not public;
                // setAccessible allows calling it.
                Method method =
                        ProgressBar.class.getDeclaredMethod("setProgress", Integer.TYPE, Boolean.TYPE);

                method.setAccessible(true);

                progressMethod = method;
            } catch (NoSuchMethodException ex) {
                // Falls back to setProgress(int) below.
            }
        }

        if (progressMethod != null) {
            try {
                // Never thrown here; keeps the checked exceptions below catchable.
                if (false) {
                    throw (IllegalAccessException) null;
                }
                if (false) {
                    throw (InvocationTargetException) null;
                }
                // The reflective call is routed through the method aspect.
                Method method = progressMethod;
                // Boxed in the order of setProgress(int, boolean).
                Object[] args = new Object[]{progress, fromUser};
                JoinPoint joinPoint = Factory.makeJP(com.renvozo.boxxcam.widget.view.verticalseekbar.VerticalSeekBar.invokeJoinPoint, this, method, this, args);
                MethodAspect aspect = MethodAspect.getInstance();
                // The state array order, bar, method, target, args and join point, must match the
                // indices read in VerticalSeekBarInvoker.run.
                aspect.hookMethodInvoke(new VerticalSeekBarInvoker(new Object[]
                        {this, method, this, args, joinPoint}).linkClosureAndJoinPoint(4112));
            } catch (IllegalArgumentException ex) {
            } catch (IllegalAccessException ex) {
            } catch (InvocationTargetException ex) {
            }
        } else {
            super.setProgress(progress);
        }

        notifySizeChanged();
    }

    /**
     * Describes the call to Method.invoke(Object, Object[]) with its declared exceptions and
     * Object return; it runs once, from the static initializer.
     */
    private static void initJoinPoints() {
        Factory factory = new Factory("VerticalSeekBar.java", com.renvozo.boxxcam.widget.view.verticalseekbar.VerticalSeekBar.class);

        invokeJoinPoint = factory.makeSJP("method-call", factory.makeMethodSig("181", "invoke", "java.lang.reflect" +
                ".Method", "java.lang.Object:[Ljava.lang.Object;", "arg0:arg1", "java.lang.IllegalAccessException:java" +
                ".lang.IllegalArgumentException:java.lang.reflect.InvocationTargetException", "java.lang.Object"),
                302);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyleAttr, int
            defStyleRes) {
        // Forces left-to-right layout direction (0).
        ViewCompat.setLayoutDirection(this, 0);

        if (attrs != null) {
            TypedArray a =
                    context.obtainStyledAttributes(attrs, R.styleable.VerticalSeekBar, defStyleAttr, defStyleRes);

            // Reads the first attribute of the styleable with default 0; 0, like any other value
            // except 90 or 270, fails the check and keeps the default angle.
            int rotation = a.getInteger(0, 0);

            if (isValidRotation(rotation)) {
                rotationAngle = rotation;
            }

            // The TypedArray goes back to the pool and must not be read after this.
            a.recycle();
        }
    }

    /**
     * Does nothing when the view is not attached to a parent.
     */
    private void requestParentDisallowIntercept(boolean disallowIntercept) {
        ViewParent parent = getParent();

        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(disallowIntercept);
        }
    }

    private static boolean isValidRotation(int angle) {
        return (angle == ROTATION_ANGLE_CW_90) || (angle == ROTATION_ANGLE_CCW_90);
    }

    private VerticalSeekBarWrapper getWrapper() {
        ViewParent parent = getParent();

        return parent instanceof VerticalSeekBarWrapper ? (VerticalSeekBarWrapper) parent : null;
    }

    /**
     * Runtime: the parent class tracks the touch. If it consumed the event, a down stops ancestors
     * from intercepting the rest of the gesture, and an up or cancel lifts that block; other
     * actions leave it as it is.
     */
    private boolean handleHorizontalTouch(MotionEvent event) {
        boolean result = super.onTouchEvent(event);

        if (result) {
            boolean disallowIntercept;

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    disallowIntercept = true;

                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    disallowIntercept = false;

                    break;

                default:
                    return result;
            }

            requestParentDisallowIntercept(disallowIntercept);
        }

        return result;
    }

    private boolean handleVerticalTouch(MotionEvent event) {
        // Disabled: the event is not consumed.
        if (!isEnabled()) {
            return false;
        }

        switch (event.getAction()) {
            // A down jumps progress to the touch point and keeps ancestors from taking the
            // gesture.
            case MotionEvent.ACTION_DOWN:
                setPressed(true);

                startDragging();
                updateProgressFromTouch(event);

                requestParentDisallowIntercept(true);

                break;

            case MotionEvent.ACTION_MOVE:
                if (touchDragging) {
                    updateProgressFromTouch(event);
                }

                // Returns before invalidate, so a move only redraws through the progress update.
                return true;

            case MotionEvent.ACTION_UP:
                if (touchDragging) {
                    updateProgressFromTouch(event);

                    stopDragging();

                    setPressed(false);
                } else {
                    startDragging();
                    updateProgressFromTouch(event);

                    stopDragging();

                    requestParentDisallowIntercept(false);
                }

                break;

            // A cancel ends a drag without changing progress.
            case MotionEvent.ACTION_CANCEL:
                if (touchDragging) {
                    stopDragging();

                    setPressed(false);
                }

                break;

            default:
                // Other actions are consumed without a redraw.
                return true;
        }

        invalidate();

        return true;
    }

    /**
     * True outside the layout editor; every mode check in this class goes through it.
     */
    boolean isRuntimeMode() {
        return !isInEditMode();
    }

    private void notifySizeChanged() {
        // Old size 0,0 with the current size; in the editor onSizeChanged swaps the pair again
        // before the parent sees it.
        onSizeChanged(super.getWidth(), super.getHeight(), 0, 0);
    }

    private void startDragging() {
        touchDragging = true;
    }

    private void stopDragging() {
        touchDragging = false;
    }

    /**
     * Maps the touch y to a fraction of the track. Left and right padding are taken as the padding
     * along the height, since the drawing is rotated. Example: height 220, padding 10 and 10, so
     * height = 210 and the track is 200. At angle 90, y = 110 gives 100 / 200 = 0.5; at angle 270,
     * 210 - 110 = 100 also gives 0.5.
     */
    private void updateProgressFromTouch(MotionEvent event) {
        int paddingLeft = super.getPaddingLeft();
        int paddingRight = super.getPaddingRight();

        int height = getHeight() - paddingLeft;
        int scrapHeight = height - paddingRight;
        int y = (int) event.getY();

        float scale;

        switch (rotationAngle) {
            case ROTATION_ANGLE_CW_90:
                scale = y - paddingLeft;

                break;

            case ROTATION_ANGLE_CCW_90:
                scale = height - y;

                break;

            default:
                scale = 0.0f;
        }

        // Clamps to 0..1: a negative offset or a zero-length track gives 0, and an offset past the
        // track gives 1 (y = 300 at angle 90 gives 290 > 200, so 1).
        if ((scale < 0) || (scrapHeight == 0)) {
            scale = 0.0f;
        } else if (scale > scrapHeight) {
            scale = 1.0f;
        } else {
            scale /= scrapHeight;
        }

        // The cast truncates, so 0.5 with max 99 gives 49.
        setProgressAnimated((int) (scale * getMax()), true);
    }

    static {
        initJoinPoints();
    }
}
