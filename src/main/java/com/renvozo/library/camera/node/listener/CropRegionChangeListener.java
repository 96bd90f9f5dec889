package com.renvozo.library.camera.node.listener;

import android.graphics.Rect;
import android.graphics.RectF;

import com.renvozo.library.camera.listener.BaseListener;

/**
 * The flags say which of the crop and preview values are new.
 */
public interface CropRegionChangeListener extends BaseListener {
    /**
     * @param cropRegionChanged 是否为新的裁切比例
     * @param newCropRegion     新的裁切比例
     * @param previewChanged    是否为新的预览区域
     * @param newPreview        新的预览区域
     * @param pictureRect       预览框偏移量==照片区域占预览SurfaceView的区域
     */
    void onCropChanged(RectF newCropRegion,
                       boolean cropRegionChanged,
                       Rect newPreview,
                       boolean previewChanged,
                       Rect pictureRect);
}
