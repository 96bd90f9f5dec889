/*
 * Draws a horizontal strength bar from the progress and colours that BaseSeekBar holds. The track
 * runs between two ends inset by the thumb radius, so a thumb at either end stays inside the
 * padding. onMeasure asks for a fixed 40 dp height, and onDraw places the thumb linearly between
 * getTrackStart and getTrackEnd, then paints track, progress, thumb and label in that order.
 */
package com.renvozo.boxxcam.widget.bubbleseekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

/**
 * The panels' strength bar: a thin track, the progress part from the start to the thumb, a round
 * thumb and the progress number above it.
 */
public class TwoDirSeekBar extends BaseSeekBar {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;

    public TwoDirSeekBar(Context context) {
        this(context, null);
    }

    public TwoDirSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(11 * density);
    }

    /**
     * The thumb radius is 8 dp. Both track ends are inset by it so that the full circle fits at
     * progress 0 and at MAX.
     */
    private float getThumbRadius() {
        return 8 * density;
    }

    @Override
    protected float getTrackStart() {
        return getPaddingLeft() + getThumbRadius();
    }

    @Override
    protected float getTrackEnd() {
        return getWidth() - getPaddingRight() - getThumbRadius();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height is 40 dp plus the vertical padding, which leaves room for the thumb and the
        // label above it. The width simply follows the parent's spec.
        int height = resolveSize((int) (40 * density) + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float start = getTrackStart();
        float end = getTrackEnd();
        // The centre line sits one thumb radius plus 2 dp above the bottom padding, so the thumb
        // rests near the bottom and the label has the space above it.
        float centerY = getHeight() - getPaddingBottom() - getThumbRadius() - 2 * density;
        // This is a linear map from progress to x. For example, with start 16, end 216 and
        // progress at half of MAX, thumbX = 16 + 200 × 0.5 = 116.
        float thumbX = start + (end - start) * progress / MAX;

        paint.setStrokeWidth(2 * density);
        paint.setColor(config.trackColor);
        canvas.drawLine(start, centerY, end, centerY, paint);
        paint.setColor(config.progressColor);
        // The progress line is drawn after the full track, so it covers the track from the start
        // to the thumb.
        canvas.drawLine(start, centerY, thumbX, centerY, paint);
        paint.setColor(config.thumbColor);
        canvas.drawCircle(thumbX, centerY, getThumbRadius(), paint);
        paint.setColor(config.labelColor);
        // The label is centred on the thumb's x, since the constructor sets Align.CENTER. Its
        // baseline sits 4 dp above the top of the thumb.
        canvas.drawText(String.valueOf(progress), thumbX, centerY - getThumbRadius() - 4 * density, paint);
    }
}
