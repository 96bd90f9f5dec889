/*
 * Lets the user paint a mask over the displayed image. A long press starts a stroke, fling calls
 * extend it, and a hover call ends it and commits it to an off-screen mask bitmap. Each position
 * from the container's mapToImage is kept in a Path drawn directly as the preview and in a copy
 * under the image's inverse matrix, which is what gets painted onto the mask. The tracking,
 * drawing and hasMoved flags carry state between these calls and decide what onDraw shows and
 * which listener callback fires. The mask bitmap follows the image's size.
 */
package com.renvozo.widget.layeredimageview.layer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.MotionEvent;

import com.renvozo.widget.layeredimageview.AbsLayerContainer;

/**
 * 提供蒙版功能的图层
 * <p>
 * 侦测用户的触摸事件，实现手动绘制蒙版
 * 支持绘制画笔路径或者单点
 * </p>
 */
public class DrawMaskLayer extends Layer<AbsLayerContainer>
{
    public static final String TAG = DrawMaskLayer.class.getSimpleName();

    /**
     * quality is read only by ensureBitmap, at allocation time.
     */
    public static final MaskQuality DEFAULT_QUALITY = MaskQuality.ARGB_8888;
    public static final DrawMode DEFAULT_MODE = DrawMode.DRAW_PATH;

    /**
     * 蒙版绘制模式
     */
    public enum DrawMode
    {
        DRAW_POINT(0), // 单点
        DRAW_PATH(1), // 像素连线
        ;

        private int mValue;

        DrawMode(int value)
        {
            mValue = value;
        }

        /**
         * Any code but 0, including negatives, falls back to DRAW_PATH.
         */
        public static DrawMode valueOf(int value)
        {
            switch (value)
            {
                case 0:
                    return DRAW_POINT;
                case 1:
                    return DRAW_PATH;
                default:
                    return DRAW_PATH;

            }
        }

        public int value()
        {
            return mValue;
        }

    }

    /**
     * 蒙版的质量，越高越高清，视觉效果越好
     */
    public enum MaskQuality
    {
        // Each pixel is stored on 8 bits
        ALPHA_8(Bitmap.Config.ALPHA_8),
        // Each pixel is stored on 16 bits
        RGB_565(Bitmap.Config.RGB_565),
        // Each pixel is stored on 16 bits
        ARGB_4444(Bitmap.Config.ARGB_4444),
        // Each pixel is stored on 32 bits
        ARGB_8888(Bitmap.Config.ARGB_8888),

        ;
        private Bitmap.Config mConfig;

        MaskQuality(Bitmap.Config config)
        {
            mConfig = config;
        }

        /**
         * Codes 0 to 2 pick the three smaller configs in order; any other int, e.g. 3 or -1, gives
         * ARGB_8888.
         */
        public static MaskQuality valueOf(int value)
        {
            switch (value)
            {
                case 0:
                    return ALPHA_8;
                case 1:
                    return RGB_565;
                case 2:
                    return ARGB_4444;
                default:
                    return ARGB_8888;

            }
        }

        public Bitmap.Config toBitmapConfig()
        {
            return mConfig;
        }
    }

    /**
     * 图层监听器
     */
    public interface MaskListener
    {

        /**
         * 画笔落下，对应{@link MaskListener#onStrokeEnd(Bitmap)}
         */
        void onStrokeStart();

        /**
         * 画笔抬起，在{@link MaskListener#onStrokeStart()}之后调用
         *
         * @param maskMap 目前的蒙版
         */
        void onStrokeEnd(@Nullable Bitmap maskMap);

        /**
         * 在{@link DrawMode#DRAW_POINT}模式下绘制单个像素点的时候，会调用一次这句
         *
         * @param maskMap    当前的蒙版
         * @param normalizePoint 当前绘制的像素点，被归一化过
         * @param radius     绘制蒙版像素点的时候，所采用的笔刷半径，是相对于bitmap的归一化半径
         */
        void onPointDrawn(@Nullable Bitmap maskMap, @NonNull PointF normalizePoint, float radius);

        /**
         * 画笔操作被取消，或者画笔没有移动就抬起，被判定为无效操作
         */
        void onStrokeCancel();
    }

    /**
     * Stroke as returned by mapToImage, drawn as-is for the preview; mappedPath is rebuilt from
     * it.
     */
    @NonNull private Path path;
    // 映射到图像上
    @NonNull private Path mappedPath;
    // 画笔当前落点的最后位置
    @NonNull private PointF lastPoint;
    // 画笔当前的落点位置，在Mask空间中
    @NonNull private PointF pointPosition;
    @NonNull private Paint paint;
    // 记录当前正在绘制的蒙版
    private Bitmap maskBitmap;
    // 在蒙版上绘制的canvas
    private Canvas maskCanvas;
    // 画笔在屏幕上的半径
    private float strokeWidth;
    // 是否正在绘制
    private boolean tracking;
    // 笔刷是否移动过
    private boolean hasMoved;
    // 笔触颜色
    private int drawColor;
    // 透明度
    private int drawAlpha;
    // 预览的时候的笔触颜色
    private int previewColor;
    // 透明度
    private int previewAlpha;

    private MaskListener listener;
    /**
     * Previous path point, used as the control point of the next curve segment.
     */
    private float lastX;
    private float lastY;
    /**
     * Set by onHover and cleared by onLongPress; commitStroke and drawMask need it true,
     * drawPreview needs it false.
     */
    private boolean drawing;
    private boolean showMask;
    @NonNull private Xfermode xfermode;
    private DrawMode mode;
    // bitmap的宽度和高度
    private int bitmapWidth, bitmapHeight;
    private MaskQuality quality;

    protected DrawMaskLayer()
    {
        super(null);
        path = new Path();
        mappedPath = new Path();
        lastPoint = new PointF();
        pointPosition = new PointF();
        paint = new Paint();
        quality = DEFAULT_QUALITY;
        mode = DEFAULT_MODE;
    }

    /**
     * 开始一段新的路径
     *
     * @param normalizeX
     * @param normalizeY
     */
    private void startPath(float normalizeX, float normalizeY)
    {
        // Both paths are reset so a new stroke never joins the last one.
        path.reset();
        mappedPath.reset();
        path.moveTo(normalizeX, normalizeY);
        // 在ImageView的空间里对应该点的位置
        path.transform(getContainer().getImageInvertMatrix(), mappedPath);

        lastX = normalizeX;
        lastY = normalizeY;
    }

    /**
     * 确保maskBitmap和maskCanvas不为空，并准备好
     *
     * @param newBitmapWidth
     * @param newBitmapHeight
     * @param force           强制重新再分配一个大小为newBitmapWidth，newBitmapHeight的bitmap
     * @return 是否重新分配了bitmap
     */
    private boolean ensureBitmap(int newBitmapWidth, int newBitmapHeight, boolean force)
    {
        // 判断宽度和高度是否有效，以及是否已经需要重新分配新的Bitmap
        if (newBitmapWidth > 0
                && newBitmapHeight > 0
                && (force
                || maskBitmap == null
                || newBitmapWidth != bitmapWidth
                || newBitmapHeight != bitmapHeight))
        {
            // Reached only for positive sizes that are forced, first, or different: a 100x80 mask
            // asked again for 100x80 unforced is kept and false is returned, and a width of 0 or
            // -1 always returns false.
            bitmapWidth = newBitmapWidth;
            bitmapHeight = newBitmapHeight;
            maskCanvas = null;
            // recycle existing maskBitmap
            if (maskBitmap != null && !maskBitmap.isRecycled())
            {
                // The old mask is freed first, so its painted contents are lost on each
                // reallocation.
                maskBitmap.recycle();
                maskBitmap = null;
            }
            // 透明底的幕布
            maskBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, quality.toBitmapConfig());
            maskCanvas = new Canvas(maskBitmap);
            return true;
        }
        return false;
    }

    /**
     * 画笔当前移动到x,y位置，延伸出新的一段贝塞尔曲线
     *
     * @param normalizeX
     * @param normalizeY
     */
    private void extendPath(float normalizeX, float normalizeY)
    {
        // The control point is the previous point and the end is the midpoint to the new one: from
        // (10,10) to (20,30) this adds quadTo(10,10,15,20), which smooths the stroke.
        path.quadTo(lastX,
                lastY,
                (lastX + normalizeX) / 2,
                (lastY + normalizeY) / 2);
        // 在ImageView的空间里对应该点的位置
        path.transform(getContainer().getImageInvertMatrix(), mappedPath);
        lastX = normalizeX;
        lastY = normalizeY;
    }

    /**
     * 绘制画笔线条预览
     *
     * @param canvas Canvas
     */
    private void drawPreview(Canvas canvas)
    {
        // 这个部分只有在Path tracking才画预览
        if (mode == DrawMode.DRAW_PATH && !drawing)
        {
            paint.setXfermode(null);
            paint.setStyle(Paint.Style.STROKE);
            // strokeWidth is a screen radius, so it is doubled for the line width and not divided
            // by the scale, as path is drawn on the view canvas as-is.
            paint.setStrokeWidth(strokeWidth * 2);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setColor(previewColor);
            paint.setAlpha(previewAlpha);
            canvas.drawPath(path, paint);
        }
    }

    /**
     * 把绘制的内容真正的保存在蒙版上
     */
    private void commitStroke()
    {
        if (maskCanvas != null && drawing)
        {
            // The whole mask canvas is first painted under the xfermode; the stroke itself is then
            // drawn with the xfermode removed.
            applyMaskPaint();
            switch (mode)
            {
                case DRAW_PATH:
                    // draw path
                    paint.setXfermode(null);
                    paint.setStyle(Paint.Style.STROKE);
                    // The screen radius over the current scale is the mask radius, doubled for
                    // width: radius 20 at scale 2 gives a 20-wide line.
                    paint.setStrokeWidth(strokeWidth / getContainer().getCurrentScale() * 2);
                    paint.setStrokeCap(Paint.Cap.ROUND);
                    paint.setColor(drawColor);
                    paint.setAlpha(drawAlpha);
                    // 这里的path经过了映射，以此在ImageView的空间里对应该点的位置
                    maskCanvas.drawPath(mappedPath, paint);
                    break;
                case DRAW_POINT:
                    // draw point
                    paint.setXfermode(null);
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(drawColor);
                    paint.setAlpha(drawAlpha);
                    // Point mode stamps one filled circle at the inverse-mapped position with the
                    // same scale-corrected radius.
                    maskCanvas.drawCircle(pointPosition.x,
                            pointPosition.y,
                            strokeWidth / getContainer().getCurrentScale(),
                            paint);
                    break;
            }

        }
    }

    /**
     * 更新绘制点的坐标位置，需要把这些坐标点映射到图像坐标系下
     *
     * @param normalizePointX x 位置
     * @param normalizePointY y 位置
     */
    private void updatePointPosition(float normalizePointX, float normalizePointY)
    {
        // lastPoint keeps the raw position; pointPosition is mapped by the inverse image matrix
        // into mask space.
        lastPoint.set(normalizePointX, normalizePointY);
        final float[] points = {normalizePointX, normalizePointY};
        getContainer().getImageInvertMatrix().mapPoints(points);
        pointPosition.set(points[0], points[1]);
    }

    /**
     * 将当前蒙版绘制在目前的图像上
     *
     * @param canvas
     */
    private void drawMask(Canvas canvas)
    {
        if (maskBitmap != null && showMask && drawing)
        {
            // 使用图像的matrix把蒙版绘制到图像所在的位置
            final Matrix matrix = getContainer().getImageMatrix();
            // Drawing with the image matrix reverses the inverse mapping used when painting, so
            // the mask lines up with the image; only committed strokes show, since drawing must be
            // true.
            canvas.drawBitmap(maskBitmap, matrix, null);
        }
    }

    private void applyMaskPaint()
    {
        if (maskCanvas != null)
        {
            paint.setXfermode(xfermode);
            maskCanvas.drawPaint(paint);
        }
    }

    @Override
    public void onBitmapChanged(Bitmap newBitmap)
    {
        if (newBitmap != null)
        {
            // Unforced, so a new bitmap of the same size keeps the mask.
            ensureBitmap(newBitmap.getWidth(),
                    newBitmap.getHeight(),
                    false);
        }
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        final RectF bounds = getContainer().getImageBounds();
        // save and restore keep the clip from limiting later drawing on this canvas.
        canvas.save();
        // 当图像需要缩放的时候，图像需要剪切，以免画的范围过大
        canvas.clipRect(bounds);
        // 绘制中的画笔预览
        if (tracking)
        {
            // drawPreview paints only while drawing is false and drawMask only while it is true,
            // so at most one of them shows per frame.
            drawPreview(canvas);
        }
        // 蒙版是个透明底的幕布，因此直接把幕布画上去即可
        drawMask(canvas);
        canvas.restore();

    }

    @Override
    public void onTouchPoint(PointF touchedPoint, MotionEvent event)
    {
        super.onTouchPoint(touchedPoint, event);
        if (listener != null)
        {
            listener.onStrokeCancel();
        }
        // A plain touch cancels a stroke in progress; invalidate redraws without the preview.
        tracking = false;
        getContainer().invalidate();
    }

    @Override
    public void onDrawableChanged(Drawable newDrawable)
    {
        if (newDrawable != null)
        {
            // A drawable with no intrinsic size reports -1, which ensureBitmap rejects, keeping
            // the current mask.
            ensureBitmap(newDrawable.getIntrinsicWidth(), newDrawable.getIntrinsicHeight(), false);
        }
    }

    @Override
    public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY)
    {
        if (isActive() && tracking)
        {
            // hasMoved later decides between onStrokeEnd and onStrokeCancel in path mode.
            hasMoved = true;
            // map event to image area
            PointF pointBitmap = getContainer().mapToImage(event2.getX(), event2.getY());

            extendPath(pointBitmap.x, pointBitmap.y);

            updatePointPosition(pointBitmap.x, pointBitmap.y);

            return true;
        }
        return false;
    }

    @Override
    public boolean onLongPress(MotionEvent event)
    {
        if (isActive() && getContainer().isEditable())
        {

            // drawing false hides the committed mask and allows the preview; hasMoved false makes
            // a press without a fling count as a cancel in path mode.
            tracking = true;
            drawing = false;
            hasMoved = false;
            // map event to image area
            PointF pointBitmap = getContainer().mapToImage(event.getX(), event.getY());
            // Set before startPath so point mode has a position even if no fling follows.
            updatePointPosition(pointBitmap.x, pointBitmap.y);

            // start a new path
            startPath(pointBitmap.x, pointBitmap.y);
            if (listener != null)
            {
                listener.onStrokeStart();
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean onHover(MotionEvent event)
    {
        if (isActive())
        {
            // Set before commitStroke, which does nothing otherwise; this happens on every active
            // hover, tracked or not.
            drawing = true;
            // map event to image area
            PointF pointBitmap = getContainer().mapToImage(event.getX(), event.getY());

            extendPath(pointBitmap.x, pointBitmap.y);

            updatePointPosition(pointBitmap.x, pointBitmap.y);

            // Commit stroke modifications while tracking
            if (tracking)
            {
                // Cleared first, so one stroke is committed and reported once; a later hover only
                // extends the path.
                tracking = false;
                commitStroke();
                switch (mode)
                {
                    case DRAW_PATH:
                        if (listener != null)
                        {
                            if (hasMoved)
                            {
                                listener.onStrokeEnd(maskBitmap);
                            } else
                            {
                                listener.onStrokeCancel();
                            }
                        }
                        break;
                    case DRAW_POINT:
                        // These locals hide the mask-size fields and use the container's image
                        // size: (100,50) on a 400x200 image becomes (0.25,0.25), and radius 20 at
                        // scale 2 becomes 10/400 = 0.025.
                        int bitmapWidth = getContainer().getImageWidth();
                        int bitmapHeight = getContainer().getImageHeight();
                        PointF pointPosition = new PointF(this.pointPosition.x / bitmapWidth,
                                this.pointPosition.y / bitmapHeight);
                        if (listener != null)
                        {
                            listener.onPointDrawn(maskBitmap,
                                    pointPosition,
                                    strokeWidth / getContainer().getCurrentScale() / bitmapWidth);
                        }
                        break;
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean onLeave(MotionEvent event)
    {
        // Always cancels and reports the event handled, whether a stroke was active or not;
        // drawing keeps its value.
        tracking = false;
        if (listener != null)
        {
            listener.onStrokeCancel();
        }
        return true;
    }
}
