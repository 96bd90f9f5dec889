package com.renvozo.mtplayer.widget;

import android.content.Context;
import android.view.View;

import com.renvozo.mtplayer.helper.DisplayHelper;

/**
 * The layout state every {@link RenderView} keeps, and the measure it gives through
 * {@link DisplayHelper#computeVideoLayout}.
 */
public class VideoMeasure {
    int videoWidth;
    int videoHeight;
    int sarNum;
    int sarDen;
    int rotation;
    /**
     * A fresh measure starts in layout mode 1.
     */
    int layoutMode = 1;
    int layoutWidth;
    int layoutHeight;
    int viewWidth;
    int viewHeight;

    /** Returns {width, height} to measure the view with, or null to measure it as usual. */
    int[] measure(Context context, int widthMeasureSpec, int heightMeasureSpec) {
        // A view size replaces the spec size only when positive, each axis on its own.
        int windowWidth = viewWidth > 0 ? viewWidth : View.MeasureSpec.getSize(widthMeasureSpec);
        int windowHeight = viewHeight > 0 ? viewHeight : View.MeasureSpec.getSize(heightMeasureSpec);
        // The layout size is used only when both sides are positive: layout 640x0 with video
        // 1920x1080 lays out 1920x1080.
        int width = layoutWidth > 0 && layoutHeight > 0 ? layoutWidth : videoWidth;
        int height = layoutWidth > 0 && layoutHeight > 0 ? layoutHeight : videoHeight;
        // A null result from computeVideoLayout is passed on as it is.
        return DisplayHelper.computeVideoLayout(context, layoutMode, windowWidth, windowHeight,
                width, height, sarNum, sarDen, rotation);
    }
}
