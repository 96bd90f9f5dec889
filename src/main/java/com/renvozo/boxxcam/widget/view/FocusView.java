/*
 * Implements the focus manager's callbacks. Each state copies the reported rectangle into its own
 * field, picks a stroke colour and invalidates the view, and onDraw then outlines that rectangle.
 * After a cancel, the stored rectangle is empty and nothing is drawn.
 */
package com.renvozo.boxxcam.widget.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;

import com.renvozo.library.camera.component.focusmanager.FocusManager;

/**
 * The focus frame over the preview (fragment_camera's focus_view): a white square while focusing,
 * green when focus succeeded, red when it failed; gone when cancelled.
 */
public class FocusView extends View implements FocusManager.FocusCallback {

    /**
     * This is a stroke-only paint, 2 dp wide, set up in the constructor. Its colour is the only
     * thing that shows which focus state the frame is in.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect focusRect = new Rect();

    public FocusView(Context context) {
        this(context, null);
    }

    public FocusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    /**
     * Rect.set copies the coordinates, so later changes the caller makes to its rect do not move
     * the frame until the next callback.
     */
    private void showFrame(Rect rect, int color) {
        focusRect.set(rect);
        paint.setColor(color);
        invalidate();
    }

    @Override
    public void onFocusStart(@NonNull Rect focusRect) {
        showFrame(focusRect, Color.WHITE);
    }

    @Override
    public void onFocusSuccess(@NonNull Rect focusRect) {
        showFrame(focusRect, 0xFFA2BD26);
    }

    @Override
    public void onFocusFailed(@NonNull Rect focusRect) {
        showFrame(focusRect, 0xFFE53935);
    }

    @Override
    public void onFocusCanceled() {
        focusRect.setEmpty();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // An empty rect draws nothing. That covers one cleared by onFocusCanceled, one never set,
        // and any rect with zero width or height.
        if (!focusRect.isEmpty()) {
            canvas.drawRect(focusRect, paint);
        }
    }
}
