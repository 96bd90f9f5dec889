package com.renvozo.widget.layeredimageview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.renvozo.widget.layeredimageview.layer.Layer;

/**
 * An ImageView drawn and driven by {@link Layer}s: it hands its size, layout, drawing, image and
 * image matrix changes to the layers, and its touches through a {@link MultiTouchDetector}. The
 * image is placed by the image matrix alone (scale type MATRIX), which a layer sets.
 */
public abstract class AbsLayerContainer extends ImageView
{
    private LayerContainer layerContainer;
    private MultiTouchDetector detector;
    private final Matrix imageInvertMatrix = new Matrix();

    public AbsLayerContainer(Context context)
    {
        // Chains to the two-argument constructor so the layers and detector are set up in one
        // place.
        this(context, null);
    }

    public AbsLayerContainer(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // The layers are created after super, so calls made by ImageView's constructor find
        // layerContainer still null.
        layerContainer = new LayerContainer();
        detector = new MultiTouchDetector(context, layerContainer);
        // ImageView applies the image matrix only with scale type MATRIX; any other scale type
        // would override the layers' placement.
        setScaleType(ScaleType.MATRIX);
    }

    /**
     * 添加图层，先添加的图层先绘制，先收到事件
     */
    protected void addLayer(String name, Layer layer)
    {
        layerContainer.addLayer(name, layer);
    }

    /**
     * Whether the user may draw on the image.
     */
    public abstract boolean isEditable();

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        // Runs after super so the layers see the new size through getWidth and getHeight.
        layerContainer.onSizeChanged(w, h);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
        layerContainer.onLayout(left, top, right, bottom);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // Layers draw after the image, so they paint on top of it.
        super.onDraw(canvas);
        layerContainer.onDraw(canvas);
    }

    @Override
    public void setImageDrawable(Drawable drawable)
    {
        super.setImageDrawable(drawable);
        // ImageView's constructor sets a src drawable before the layers exist.
        if (layerContainer != null)
        {
            layerContainer.onDrawableChanged(drawable);
        }
    }

    @Override
    public void setImageBitmap(Bitmap bm)
    {
        super.setImageBitmap(bm);
        layerContainer.onBitmapChanged(bm);
    }

    @Override
    public void setImageMatrix(Matrix matrix)
    {
        super.setImageMatrix(matrix);
        if (layerContainer != null)
        {
            // Layers receive the matrix the view reports after the change, not the argument
            // itself.
            layerContainer.onMatrixChanged(getImageMatrix());
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        detector.onTouchEvent(event);
        // Every event is consumed; returning false on ACTION_DOWN would stop the rest of the
        // gesture from reaching this view.
        return true;
    }

    /**
     * Maps view coordinates to image pixels.
     */
    public Matrix getImageInvertMatrix()
    {
        // One matrix is reused, so a caller that keeps it sees it change on the next call.
        getImageMatrix().invert(imageInvertMatrix);
        return imageInvertMatrix;
    }

    /**
     * Image pixels to view pixels, along x.
     */
    public float getCurrentScale()
    {
        float[] values = new float[9];
        getImageMatrix().getValues(values);
        // Reads only the x scale entry; for example an image shown at half size gives 0.5.
        return values[Matrix.MSCALE_X];
    }

    /**
     * Where the image stands in the view.
     */
    public RectF getImageBounds()
    {
        // With no drawable this is an empty rect at the mapped origin.
        RectF bounds = new RectF(0, 0, getImageWidth(), getImageHeight());
        getImageMatrix().mapRect(bounds);
        return bounds;
    }

    /**
     * The image pixel under a point of the view.
     */
    public PointF mapToImage(float x, float y)
    {
        float[] point = {x, y};
        // For example, when the image matrix scales by 2, the view point (100, 50) maps to pixel
        // (50, 25).
        getImageInvertMatrix().mapPoints(point);
        return new PointF(point[0], point[1]);
    }

    public int getImageWidth()
    {
        Drawable drawable = getDrawable();
        // A drawable with no intrinsic size reports -1, which is passed on as it is.
        return drawable == null ? 0 : drawable.getIntrinsicWidth();
    }

    public int getImageHeight()
    {
        Drawable drawable = getDrawable();
        return drawable == null ? 0 : drawable.getIntrinsicHeight();
    }
}
