package com.renvozo.boxxcam.widget.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * Rule-of-thirds grid drawn over the camera preview. The grid fills the crop region the camera
 * reports, or the whole view until one is set.
 */
public class GridLineView extends View {

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Empty means no region is set, and the grid then spans the whole view.
     */
    private final Rect cropRegion = new Rect();

    public GridLineView(Context context) {
        this(context, null);
    }

    public GridLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setColor(Color.argb(0x99, 0xFF, 0xFF, 0xFF));
        // At least 1 px, so lines stay visible on screens with a density below 1.
        linePaint.setStrokeWidth(Math.max(1f, getResources().getDisplayMetrics().density));
    }

    /**
     * Sets the part of the view the preview occupies, in this view's coordinates.
     */
    public void setCropRegion(Rect region) {
        // Null clears the region, which brings back the full-view grid. A given rect's values are
        // copied.
        if (region == null) {
            cropRegion.setEmpty();
        } else {
            cropRegion.set(region);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Without a region, the bounds are rebuilt on each draw so they follow the current size.
        Rect area = cropRegion.isEmpty() ? new Rect(0, 0, getWidth(), getHeight()) : cropRegion;
        for (int i = 1; i < 3; i++) {
            // i = 1 and 2 give the two inner lines. Example: left 0 and width 300 give x 100 and
            // 200.
            float x = area.left + area.width() * i / 3f;
            float y = area.top + area.height() * i / 3f;
            canvas.drawLine(x, area.top, x, area.bottom, linePaint);
            canvas.drawLine(area.left, y, area.right, y, linePaint);
        }
    }
}
