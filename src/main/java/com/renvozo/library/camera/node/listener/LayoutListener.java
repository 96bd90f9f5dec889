package com.renvozo.library.camera.node.listener;

import android.graphics.Rect;

import com.renvozo.library.camera.MTCameraLayout;
import com.renvozo.library.camera.listener.BaseListener;

/**
 * Told when the layout or its preview and picture rects change.
 */
public interface LayoutListener extends BaseListener {
    /**
     * 场景界面变换
     */
    void onLayoutChanged(MTCameraLayout layout);

    /**
     * 预览区域变换
     *
     * @param layout        场景布局
     * @param previewRect   预览区域占 SurfaceView 的位置
     * @param pictureRect   照片区域占 SurfaceView 的位置
     */
    void onLayoutRectChanged(MTCameraLayout layout, Rect previewRect, Rect pictureRect);
}
