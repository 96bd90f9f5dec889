/*
 * Sizes and places the wrapper's first child when it is a VerticalSeekBar, so that the bar stands
 * vertically. The mode comes from the bar's isRuntimeMode. In runtime mode, the bar is measured as
 * a horizontal bar as long as the inner height, then rotated 90 or 270 degrees about a top corner
 * and translated back into the padded area. Otherwise the bar is given the inner height directly
 * and centred with a left margin. onMeasure swaps width and height in rotation mode so the wrapper
 * fits the turned bar, and applyRotation() lets the bar rerun the rotation after its angle
 * changes.
 */
package com.renvozo.boxxcam.widget.view.verticalseekbar;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Parent of a VerticalSeekBar: at run time it lays the bar out horizontally, as long as this
 * wrapper is high, and turns it by the bar's rotation angle (90 or 270) so it stands upright.
 */
public class VerticalSeekBarWrapper extends FrameLayout {

    public VerticalSeekBarWrapper(Context context) {
        this(context, null, 0);
    }

    public VerticalSeekBarWrapper(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VerticalSeekBarWrapper(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The mode is checked on each size change, so switching the bar's runtime mode takes effect at
     * the next resize.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (useViewRotation()) {
            onSizeChangedUseViewRotation(w, h, oldw, oldh);
        } else {
            onSizeChangedTraditionalRotation(w, h, oldw, oldh);
        }
    }

    /**
     * In this mode the bar keeps its own orientation: it is as tall as the inner height and
     * centred across the inner width.
     */
    private void onSizeChangedTraditionalRotation(int w, int h, int oldw, int oldh) {
        final VerticalSeekBar seekBar = getChildSeekBar();

        if (seekBar != null) {
            final int hPadding = getPaddingLeft() + getPaddingRight();
            final int vPadding = getPaddingTop() + getPaddingBottom();
            final LayoutParams lp = (LayoutParams) seekBar.getLayoutParams();

            lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            lp.height = Math.max(0, h - vPadding);
            seekBar.setLayoutParams(lp);

            // A spec of 0 means UNSPECIFIED with size 0, so this pass yields the bar's natural
            // width, which the margin below uses for centring.
            seekBar.measure(0, 0);

            final int seekBarMeasuredWidth = seekBar.getMeasuredWidth();

            seekBar.measure(
                    MeasureSpec.makeMeasureSpec(Math.max(0, w - hPadding), MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(Math.max(0, h - vPadding), MeasureSpec.EXACTLY));

            lp.gravity = Gravity.TOP | Gravity.LEFT;
            // The left margin centres the bar. For example, an inner width of 100 and a bar width
            // of 40 give a margin of 30.
            lp.leftMargin = (Math.max(0, w - hPadding) - seekBarMeasuredWidth) / 2;
            seekBar.setLayoutParams(lp);
        }

        super.onSizeChanged(w, h, oldw, oldh);
    }

    private void onSizeChangedUseViewRotation(int w, int h, int oldw, int oldh) {
        final VerticalSeekBar seekBar = getChildSeekBar();

        if (seekBar != null) {
            final int hPadding = getPaddingLeft() + getPaddingRight();
            final int vPadding = getPaddingTop() + getPaddingBottom();
            // The specs are swapped on purpose. The bar's width is exactly the inner height and
            // its height is at most the inner width, because the bar is laid out lying down before
            // it is turned.
            seekBar.measure(
                    MeasureSpec.makeMeasureSpec(Math.max(0, h - vPadding), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.max(0, w - hPadding), MeasureSpec.AT_MOST));
        }

        // applyRotation reads the measured size from the measure just above, so that measure has
        // to come first.
        applyRotation(w, h);
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final VerticalSeekBar seekBar = getChildSeekBar();
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // The wrapper's size is derived from the bar only when a bar is present and the width is
        // not EXACTLY. A fixed width falls back to FrameLayout's own measuring.
        if ((seekBar != null) && (widthMode != MeasureSpec.EXACTLY)) {
            final int seekBarWidth;
            final int seekBarHeight;
            final int hPadding = getPaddingLeft() + getPaddingRight();
            final int vPadding = getPaddingTop() + getPaddingBottom();
            final int innerContentWidthMeasureSpec =
                    MeasureSpec.makeMeasureSpec(Math.max(0, widthSize - hPadding), widthMode);
            final int innerContentHeightMeasureSpec =
                    MeasureSpec.makeMeasureSpec(Math.max(0, heightSize - vPadding), heightMode);

            if (useViewRotation()) {
                // In rotation mode the bar is measured lying down, so its measured height becomes
                // the wrapper's content width. For example, a bar measured at 300 × 48 gives a
                // content area 48 wide and 300 high.
                seekBar.measure(innerContentHeightMeasureSpec, innerContentWidthMeasureSpec);
                seekBarWidth = seekBar.getMeasuredHeight();
                seekBarHeight = seekBar.getMeasuredWidth();
            } else {
                seekBar.measure(innerContentWidthMeasureSpec, innerContentHeightMeasureSpec);
                seekBarWidth = seekBar.getMeasuredWidth();
                seekBarHeight = seekBar.getMeasuredHeight();
            }

            // The padding is added back, and resolveSizeAndState then clamps the result to the
            // parent's specs without passing on any child state.
            final int measuredWidth = View.resolveSizeAndState(seekBarWidth + hPadding, widthMeasureSpec, 0);
            final int measuredHeight = View.resolveSizeAndState(seekBarHeight + vPadding, heightMeasureSpec, 0);

            setMeasuredDimension(measuredWidth, measuredHeight);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Turns the child bar again for the current size, after its rotation angle changed.
     */
    void applyRotation() {
        // Uses the current width and height together with the bar's measured size from its last
        // measure.
        applyRotation(getWidth(), getHeight());
    }

    private void applyRotation(int w, int h) {
        final VerticalSeekBar seekBar = getChildSeekBar();

        if (seekBar != null) {
            final boolean isLTR = ViewCompat.getLayoutDirection(this) == ViewCompat.LAYOUT_DIRECTION_LTR;
            final int rotationAngle = seekBar.getRotationAngle();
            final int seekBarMeasuredWidth = seekBar.getMeasuredWidth();
            final int seekBarMeasuredHeight = seekBar.getMeasuredHeight();
            final int hPadding = getPaddingLeft() + getPaddingRight();
            final int vPadding = getPaddingTop() + getPaddingBottom();
            // hOffset centres the turned bar across the inner width, where its thickness is now
            // its measured height. For example, an inner width of 100 and a thickness of 40 give
            // an offset of 30.
            final float hOffset = (Math.max(0, w - hPadding) - seekBarMeasuredHeight) * 0.5f;
            final ViewGroup.LayoutParams lp = seekBar.getLayoutParams();

            // The bar is laid out lying down, as long as the inner height and as thick as it wraps
            // to, before the rotation stands it up.
            lp.width = Math.max(0, h - vPadding);
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;

            seekBar.setLayoutParams(lp);

            // The pivot is the bar's top-left corner in LTR and its top-right corner in RTL,
            // because the x used there equals the bar's length set above.
            seekBar.setPivotX((isLTR) ? 0 : Math.max(0, h - vPadding));
            seekBar.setPivotY(0);

            // Only 90 and 270 are handled. Any other angle changes just the layout params and the
            // pivot.
            switch (rotationAngle) {
                case 90:
                    // A clockwise turn of 90 about the top-left corner moves the bar to the left
                    // of the pivot by its thickness. Shifting x by the thickness plus hOffset
                    // brings it back into the padded area.
                    seekBar.setRotation(90);
                    if (isLTR) {
                        seekBar.setTranslationX(seekBarMeasuredHeight + hOffset);
                        seekBar.setTranslationY(0);
                    } else {
                        seekBar.setTranslationX(-hOffset);
                        seekBar.setTranslationY(seekBarMeasuredWidth);
                    }
                    break;
                case 270:
                    // A turn of 270 about the top-left corner lifts the bar above the pivot by its
                    // length. Shifting y by the measured width brings it down into view, and
                    // hOffset centres it across the width.
                    seekBar.setRotation(270);
                    if (isLTR) {
                        seekBar.setTranslationX(hOffset);
                        seekBar.setTranslationY(seekBarMeasuredWidth);
                    } else {
                        seekBar.setTranslationX(-(seekBarMeasuredHeight + hOffset));
                        seekBar.setTranslationY(0);
                    }
                    break;
            }
        }
    }

    private VerticalSeekBar getChildSeekBar() {
        // Only the first child counts, and only when it is a VerticalSeekBar. Otherwise this
        // returns null and all handling of the bar is skipped.
        final View child = (getChildCount() > 0) ? getChildAt(0) : null;
        return (child instanceof VerticalSeekBar) ? (VerticalSeekBar) child : null;
    }

    private boolean useViewRotation() {
        final VerticalSeekBar seekBar = getChildSeekBar();
        // With no bar this is false, so the traditional branch runs, and that branch also does
        // nothing without a bar.
        return seekBar != null && seekBar.isRuntimeMode();
    }
}
