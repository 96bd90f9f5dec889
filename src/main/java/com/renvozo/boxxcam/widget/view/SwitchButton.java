/*
 * Draws the switch entirely from isChecked(). onMeasure asks for a 44 × 24 dp box plus padding.
 * onDraw fills the padded area with a pill-shaped track in the on or off colour, then puts a white
 * circle at the right end when checked or the left end when not.
 */
package com.renvozo.boxxcam.widget.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.CompoundButton;

/**
 * On/off switch: a rounded track with a round thumb, green with the thumb on the right when
 * checked, grey with the thumb on the left when not. A tap toggles it (CompoundButton).
 */
public class SwitchButton extends CompoundButton {

    private static final int COLOR_TRACK_ON = 0xFFA2BD26;
    private static final int COLOR_TRACK_OFF = 0xFFB6B6B6;
    private static final int COLOR_THUMB = 0xFFFFFFFF;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF track = new RectF();

    public SwitchButton(Context context) {
        this(context, null);
    }

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Clickable and focusable, so taps reach performClick, which in CompoundButton toggles the
        // checked state and redraws.
        setClickable(true);
        setFocusable(true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // resolveSize keeps the 44 dp width plus padding unless the parent's spec limits it or
        // fixes it.
        int width = resolveSize((int) (44 * density) + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        int height = resolveSize((int) (24 * density) + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        track.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(),
                getHeight() - getPaddingBottom());
        // The corner radius is half the track height, so both ends are full semicircles. For
        // example, a 24 px tall track gives a radius of 12.
        float radius = track.height() / 2f;
        paint.setColor(isChecked() ? COLOR_TRACK_ON : COLOR_TRACK_OFF);
        canvas.drawRoundRect(track, radius, radius, paint);
        // The thumb is 15% smaller than the end circle. With radius 12, the inset is 1.8 and the
        // thumb radius is 10.2, which leaves a rim of track colour around it.
        float inset = radius * 0.15f;
        // The centre sits one radius in from the chosen end, so the thumb is concentric with that
        // rounded end of the track.
        float cx = isChecked() ? track.right - radius : track.left + radius;
        paint.setColor(COLOR_THUMB);
        canvas.drawCircle(cx, track.centerY(), radius - inset, paint);
    }
}
