package com.renvozo.boxxcam.widget.bubbleseekbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A horizontal seek bar from 0 to 100 driven by touch. Subclasses draw it; this class keeps the
 * progress, the colours and the listener.
 */
public abstract class BaseSeekBar extends View {

    protected static final int MAX = 100;

    protected ConfigBuilder config = new ConfigBuilder();
    protected int progress;
    private OnProgressChangedListener listener;

    public BaseSeekBar(Context context) {
        this(context, null);
    }

    public BaseSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A copy of the current colours, to change and pass to {@link #applyConfig(ConfigBuilder)}.
     */
    public ConfigBuilder getConfigBuilder() {
        // This is a copy, so changes take effect only when passed to applyConfig.
        return new ConfigBuilder(config);
    }

    public void applyConfig(ConfigBuilder builder) {
        // The builder is copied again, so later changes to it do not reach this bar.
        config = new ConfigBuilder(builder);
        invalidate();
    }

    /**
     * Sets the progress from code: the listener hears onProgressChanged with fromUser false.
     */
    public void setProgress(int progress) {
        updateProgress(progress, false);
    }

    public int getProgress() {
        return progress;
    }

    public void setOnProgressChangedListener(OnProgressChangedListener listener) {
        this.listener = listener;
    }

    private void updateProgress(int value, boolean fromUser) {
        // The value is clamped, so -5 gives 0 and 130 gives 100.
        progress = Math.max(0, Math.min(MAX, value));
        invalidate();
        // The listener is notified even when the value did not change, for example when
        // setProgress is called with the current value.
        if (listener != null) {
            listener.onProgressChanged(fromUser, progress, getProgressFloat());
        }
    }

    private float getProgressFloat() {
        // For example, 37 gives 0.37.
        return progress / (float) MAX;
    }

    /**
     * Left edge of the track in view coordinates.
     */
    protected abstract float getTrackStart();

    /**
     * Right edge of the track in view coordinates.
     */
    protected abstract float getTrackEnd();

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // This keeps a scrolling parent from taking over the drag; it is released on up or
                // cancel.
                getParent().requestDisallowInterceptTouchEvent(true);
                if (listener != null) {
                    listener.onTouchStart();
                }
                updateProgress(progressAt(event.getX()), true);
                return true;
            case MotionEvent.ACTION_MOVE:
                int value = progressAt(event.getX());
                // During a drag, only actual changes are reported.
                if (value != progress) {
                    updateProgress(value, true);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                getParent().requestDisallowInterceptTouchEvent(false);
                if (listener != null) {
                    // onTouchUp always comes before onProgressFinished, also when the gesture is
                    // cancelled.
                    listener.onTouchUp(progress, getProgressFloat());
                    listener.onProgressFinished(progress, getProgressFloat());
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private int progressAt(float x) {
        float start = getTrackStart();
        float length = getTrackEnd() - start;
        // A track of zero width, as before layout, keeps the current progress and avoids dividing
        // by zero.
        if (length <= 0) {
            return progress;
        }
        // Example: with a track from 20 to 220, x = 70 gives 50 / 200 * 100 = 25. Positions
        // outside the track are clamped to 0..100 by updateProgress.
        return Math.round((x - start) / length * MAX);
    }

    /**
     * Progress events of a seek bar.
     */
    public interface OnProgressChangedListener {

        /**
         * Each change of the progress; fromUser tells a drag from a call to setProgress.
         */
        void onProgressChanged(boolean fromUser, int progress, float progressFloat);

        /**
         * The finger went down on the bar.
         */
        void onTouchStart();

        /**
         * The finger left the bar, at this progress.
         */
        void onTouchUp(int progress, float progressFloat);

        /**
         * The progress a drag settled on, after onTouchUp.
         */
        void onProgressFinished(int progress, float progressFloat);
    }
}
