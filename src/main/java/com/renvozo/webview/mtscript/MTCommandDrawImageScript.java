/*
 * Builds a collage for whitelisted pages. It creates a blank canvas of the requested size and, in
 * list order, draws a cropped region of each listed local image into that entry's target
 * rectangle. It saves the result as a JPEG temp file and replies with its path, or with code 110
 * if saving fails. Later entries paint over earlier ones where rectangles overlap.
 */
package com.renvozo.webview.mtscript;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;

import com.renvozo.library.util.bitmap.BitmapUtils;
import com.renvozo.library.util.storage.FileUtils;
import com.renvozo.webview.core.CommonWebView;
import com.renvozo.webview.utils.UnProguard;
import com.renvozo.webview.utils.WebFileUtils;
import com.renvozo.webview.utils.WebUtils;

import java.util.List;

/**
 * <p>
 * 获取拼图图片
 */
public class MTCommandDrawImageScript extends MTCommandScript {

    public MTCommandDrawImageScript(Activity activity, CommonWebView webView, Uri uri) {
        super(activity, webView, uri);
    }

    @Override
    public boolean isNeedProcessInterval() {
        return false;
    }

    @Override
    public boolean execute() {
        // Pages off the whitelist are only logged; no reply is posted.
        if (!isWhiteListHost()) {
            WebUtils.logError("MTScript", "current url is not in WHITE LIST.");
            return true;
        }

        requestParams(new ParamModelCallback<Model>(Model.class) {
            @Override
            protected void onModelReady(Model model) {
                // 根据data绘制图片并压缩保存，获取本地URL再通过JS_Post回调给H5
                drawImage(model);
            }
        });
        return true;
    }

    protected void drawImage(Model model) {
        // Width and height must both be positive, since Bitmap.createBitmap rejects zero or
        // negative sizes.
        Bitmap bitmap = Bitmap.createBitmap(model.width, model.height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        List<Model.DrawImageModel> drawList = model.data;

        Paint paint = new Paint();
        if (drawList == null || drawList.isEmpty()) {
            // do nothing ...
        } else {
            for (Model.DrawImageModel drawImage : drawList) {
                String path = drawImage.url;
                // Entries whose file is missing or fails to decode are skipped and do not affect
                // the reply.
                if (!FileUtils.fileExists(path)) {
                    continue;
                }
                Bitmap temp = BitmapUtils.decodeFileFull(path);
                if (temp == null) {
                    continue;
                }

                // Both rectangles are built as corner pairs from origin plus size. For example, sx
                // 10, swidth 100, sy 0, sheight 50 gives source (10,0)-(110,50); with dx 0, dwidth
                // 50, dy 0, dheight 25, that crop is drawn at half scale into (0,0)-(50,25).
                float sxRatio = drawImage.sx;
                float syRatio = drawImage.sy;
                float swRatio = drawImage.sx + drawImage.swidth;
                float shRatio = drawImage.sy + drawImage.sheight;

                RectF src = new RectF(sxRatio, syRatio, swRatio, shRatio);
                RectF dst = new RectF(drawImage.dx, drawImage.dy,
                        drawImage.dx + drawImage.dwidth,
                        drawImage.dy + drawImage.dheight);

                // drawBitmap takes the source as an integer Rect, so the float rectangle is
                // truncated back to ints.
                Rect srcRect = new Rect((int) src.left, (int) src.top, (int) src.right, (int) src.bottom);

                canvas.drawBitmap(temp, srcRect, dst, paint);
                // Each decoded image is recycled right after drawing, so only one source bitmap is
                // alive at a time.
                BitmapUtils.recycleBitmap(temp);
            }
        }

        boolean success = false;
        String imgPath = WebFileUtils.createTempImagePath();
        // An empty draw list still saves and returns the blank canvas.
        success = BitmapUtils.saveBitmap(bitmap, imgPath, Bitmap.CompressFormat.JPEG);
        BitmapUtils.recycleBitmap(bitmap);

        if (success) {
            String data = "{code: 0, img:'" + imgPath + "'}";
            doJsPostMessage(MTJavaScriptFactory.buildPostMessage(getHandlerCode(), data));
        } else {
            doJsPostMessage(MTJavaScriptFactory.buildPostCodeMessage(getHandlerCode(), 110));
        }
    }

    public static class Model implements UnProguard {
        //画布宽
        public int width;
        //画布高
        public int height;
        //绘图数据
        public List<DrawImageModel> data;

        public static class DrawImageModel implements UnProguard {
            //图片本地URL
            public String url;
            //绘制源图开始点X坐标
            public int sx;
            //绘制源图开始点Y坐标
            public int sy;
            //要绘制的源图的宽度
            public int swidth;
            //要绘制的源图的高度
            public int sheight;
            //绘制的目标开始点X坐标
            public int dx;
            //绘制的目标开始点Y坐标
            public int dy;
            //绘制的目标宽度
            public int dwidth;
            //绘制的目标高度
            public int dheight;
        }
    }

}
