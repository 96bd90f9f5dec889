/*
 * Stamps a scaled logo onto photos when a persisted MMKV switch allows it. addWatermark reads the
 * switch, which is on by default, and builds a logo a quarter of the photo width with
 * createWatermark. overlayBitmap then draws it at the bottom-left corner into a new ARGB_8888
 * bitmap. Any failure along the way leaves the original bitmap as the result.
 */
package com.renvozo.boxxcam.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.NonNull;

import com.renvozo.library.application.BaseApplication;
import com.renvozo.boxxcam.R;
import com.renvozo.library.util.bitmap.BitmapUtils;
import com.tencent.mmkv.MMKV;

/**
 * 水印工具类
 * 
 * 支持：
 * - 为照片和图片添加水印功能
 * - watermark addition functionality
 * - 可配置水印开关
 * 
 */
public class WatermarkUtil {
    /** 水印缩放比例 */
    private static final float WATERMARK_ZOOM_RATIO = 0.25f;
    /** 水印配置键 */
    private static final String KEY_USE_WATERMARK = "key_use_watermark";

    /**
     * 创建水印
     * 
     * @param context 应用上下文
     * @param imageWidth 图片宽度
     * @param imageHeight 图片高度
     * @return 水印位图，失败返回 null
     */
    public static Bitmap createWatermark(@NonNull Context context, int imageWidth, int imageHeight) {
        if (imageWidth <= 0 || imageHeight <= 0) {
            return null;
        }
        // Only the width drives the size: a 4000-pixel-wide photo gets a 1000-pixel-wide logo
        // whatever its height. Below 4 pixels wide this is 0, createScaledBitmap throws, and the
        // catch returns null.
        int expectedWatermarkWidth = (int) (imageWidth * WATERMARK_ZOOM_RATIO);
        try {
            Bitmap watermarkBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_watermark);
            if (BitmapUtils.isBitmapValid(watermarkBitmap)) {
                int originalWaterMarkWith = watermarkBitmap.getWidth();
                // Height follows the same scale to keep the logo's shape: a 400x100 resource
                // scaled by 2.5 becomes 1000x250.
                float scale = expectedWatermarkWidth * 1.0f / originalWaterMarkWith;
                int expectedWatermarkHeight = (int) (watermarkBitmap.getHeight() * scale);
                watermarkBitmap = Bitmap.createScaledBitmap(watermarkBitmap, expectedWatermarkWidth, expectedWatermarkHeight, true);
                return watermarkBitmap;
            }
        } catch (Exception e) {
            Logger.error("WatermarkUtil", e);
        }
        return null;
    }

    /**
     * 添加水印到图片
     * 
     * @param bitmap 原始图片位图
     * @return 添加水印后的图片，如果失败或水印未启用，返回原始图片
     */
    public static Bitmap addWatermark(Bitmap bitmap) {
        if (WatermarkUtil.isUseWatermark()) {
            Context context = BaseApplication.getApplication();
            int targetWidth = bitmap.getWidth();
            int targetHeight = bitmap.getHeight();
            Bitmap watermarkImage = WatermarkUtil.createWatermark(context, targetWidth, targetHeight);
            // If the logo could not be built, the overlay is skipped and the input bitmap is
            // returned unchanged.
            if (watermarkImage != null && !watermarkImage.isRecycled()) {
                bitmap = WatermarkUtil.overlayBitmap(bitmap, watermarkImage);
            }
        }
        return bitmap;
    }

    /**
     * 叠加两个位图
     * 
     * 将水印位图绘制到原始图片的底部
     * 
     * @param baseBitmap 基础位图（原始图片）
     * @param overlayBitmap 叠加位图（水印）
     * @return 叠加后的位图，如果参数无效，返回基础位图
     */
    public static Bitmap overlayBitmap(Bitmap baseBitmap, Bitmap overlayBitmap) {
        if (baseBitmap == null || baseBitmap.isRecycled()) {
            return baseBitmap;
        }
        
        if (overlayBitmap == null || overlayBitmap.isRecycled()) {
            return baseBitmap;
        }
        
        // Drawing into a fresh bitmap leaves both inputs unmodified; ARGB_8888 keeps the logo's
        // transparency over the photo.
        Bitmap overlaidBitmap = Bitmap.createBitmap(baseBitmap.getWidth(), baseBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas overlaidCanvas = new Canvas(overlaidBitmap);
        Paint paint = new Paint();
        // 防止抖动
        paint.setDither(true);
        // 平滑处理
        paint.setAntiAlias(true);
        overlaidCanvas.drawBitmap(baseBitmap, 0, 0, paint);
        // x = 0 and y = base height minus logo height pin the logo to the bottom-left corner; a
        // logo taller than the base starts above the top edge and is clipped.
        overlaidCanvas.drawBitmap(overlayBitmap,
                0,
                baseBitmap.getHeight() - overlayBitmap.getHeight(),
                paint);
        return overlaidBitmap;
    }

    /**
     * 设置是否使用水印
     * 
     * @param status true 表示使用水印，false 表示不使用
     */
    public static void setUseWatermark(boolean status) {
        MMKV.defaultMMKV().encode(KEY_USE_WATERMARK, status);
    }

    /**
     * 检查是否使用水印
     * 
     * @return true 表示使用水印，false 表示不使用
     */
    public static boolean isUseWatermark() {
        // Defaults to true, so watermarking stays on until setUseWatermark(false) is stored.
        return MMKV.defaultMMKV().decodeBool(KEY_USE_WATERMARK, true);
    }
}
