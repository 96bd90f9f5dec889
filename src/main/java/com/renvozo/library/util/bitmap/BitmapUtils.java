/*
 * Decodes, orients, crops, measures and saves Android bitmaps. Decoding first reads only the image
 * bounds, then derives an inSampleSize from a pixel budget or a minimum side, then decodes the
 * pixels in ARGB_8888. The file-path decoder also reads the EXIF orientation tag and rotates or
 * mirrors the result. Stream decoding marks and rewinds the stream so the bounds pass and the
 * pixel pass read the same data. Smaller helpers crop to a centered square, check or recycle
 * bitmaps, and compress a bitmap to a file.
 */
package com.renvozo.library.util.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ExifInterface;

import com.renvozo.library.util.Debug.Debug;
import com.renvozo.library.util.storage.FileUtils;
import com.renvozo.library.util.storage.IoUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class BitmapUtils
{
    public static float getAspectRatio(String fileName)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only decode fills outWidth and outHeight without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(fileName, options);
        int width = options.outWidth;
        int height = options.outHeight;
        float aspectRatio;
        // Yields 0 when the height is not positive, for example when the file could not be
        // decoded.
        if (height > 0)
        {
            aspectRatio = (float)width / ((float)height);
        }
        else
        {
            aspectRatio = 0;
        }
        return aspectRatio;
    }

    /**
     * Rounds computeSampleSize up to a power of two when it is at most 8, and up to a multiple of
     * 8 above that; for example, 3 becomes 4, 5 becomes 8 and 10 becomes 16.
     */
    public static int calculateInSampleSize(
        BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
        int initialSize = computeSampleSize(options, minSideLength, maxNumOfPixels);
        int roundedSize;
        if (initialSize <= 8) {
            roundedSize = 1;
            while (roundedSize < initialSize) {
                roundedSize <<= 1;
            }
        } else {
            roundedSize = (initialSize + 7) / 8 * 8;
        }
        return roundedSize;
    }


    /**
     * Returns null for ORIENTATION_NORMAL, so callers must check first or keep the input.
     * Otherwise it returns a transformed copy and, when recycle is set, recycles the source if a
     * new bitmap was made.
     */
    public static Bitmap applyExifOrientation(Bitmap bm, int orientation, boolean recycle) {
        Bitmap returnedBitmap = null;

        if (orientation != ExifInterface.ORIENTATION_NORMAL) {
            Matrix m = new Matrix();
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_180:
                    m.preRotate(180);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    m.preRotate(270);
                    break;
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                    m.preScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    m.preScale(1, -1);
                    break;
                case ExifInterface.ORIENTATION_TRANSPOSE:
                    m.preRotate(90);
                    m.preScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_TRANSVERSE:
                    // No break here: TRANSVERSE mirrors horizontally, then falls into the
                    // 90-degree rotation below.
                    m.preScale(-1, 1);
                case ExifInterface.ORIENTATION_ROTATE_90:
                    m.preRotate(90);
                    break;
            }
            // An orientation not listed above leaves the matrix as identity, so a plain copy is
            // made without filtering.
            if (m.isIdentity()) {
                returnedBitmap = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), null, false);
            } else {
                returnedBitmap = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, true);
            }

            // createBitmap can hand back the source object itself, which must then not be
            // recycled.
            if (recycle && returnedBitmap != bm) {
                bm.recycle();
            }
        }
        return returnedBitmap;
    }

    /**
     * Center-crops to a square whose side is the shorter edge; an already square bitmap is
     * returned as is and is not recycled.
     */
    public static Bitmap cropToSquare(Bitmap bitmap, boolean recycle)
    {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (width == height)
        {
            return bitmap;
        }
        else
        {
            int squareEdgeSize = Math.min(width, height);
            Bitmap result = Bitmap.createBitmap(squareEdgeSize, squareEdgeSize, getSafeConfig(bitmap));
            Canvas canvas = new Canvas(result);
            // The negative offset centers the source: 400x300 gives a side of 300 and a shift of
            // (-50, 0), cutting 50 pixels off each side.
            canvas.translate((squareEdgeSize - width) / 2, (squareEdgeSize - height) / 2);
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            canvas.drawBitmap(bitmap, 0, 0, paint);
            if (recycle)
            {
                bitmap.recycle();
            }
            return result;
        }
    }

    public static Bitmap decodeFileSimple(String filename)
    {
        return decodeFile(filename, -1, -1);
    }

    /**
     * Returns null if the file is missing or reading throws an IOException; the stream is closed
     * in every case.
     */
    public static Bitmap decodeFile(String filename, int maxSideLength, int maxNumOfPixels)
    {
        if(!FileUtils.fileExists(filename)){
            return null;
        }
        Bitmap bm = null;
        InputStream is = null;
        try
        {
            is = IoUtils.openFileInputStream(filename);
            // Sampled decoding is used only when both limits are given; -1 in either decodes at
            // full size.
            if(maxSideLength != -1 && maxNumOfPixels != -1){
               // The two limits become reqWidth and reqHeight, and their product becomes the pixel
               // budget.
               bm = decodeSampledStream(is, maxSideLength, maxNumOfPixels);
            }else{
                bm = decodeStream(is);
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (is != null)
            {
                try
                {
                    is.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        return bm;
    }

    /**
     * All -1 arguments give a sample size of 1, so the image is decoded at full resolution and
     * then EXIF-oriented.
     */
    public static Bitmap decodeFileFull(String filename)
    {
        return decodeFileWithSampleSize(filename, -1,-1,-1);
    }

    /**
     * lowerBound is the smallest factor that brings the pixel count under maxNumOfPixels, and
     * upperBound is the largest that keeps both sides at least minSideLength; -1 disables either
     * bound. For example, 4000x3000 with a budget of 1,000,000 gives lowerBound ceil(sqrt(12)) =
     * 4, and with no side limit upperBound is 128, so the result is 4.
     */
    private static int computeSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
        int initialSize;
        double w = options.outWidth;
        double h = options.outHeight;
        int lowerBound = (maxNumOfPixels == -1) ? 1 : (int)Math.ceil(Math.sqrt(w * h /maxNumOfPixels));
        int upperBound = (minSideLength == -1) ? 128 : (int)Math.min(Math.floor(w / minSideLength), Math.floor(h / minSideLength));
        // When the pixel budget needs more shrinking than the side limit allows, the budget wins.
        if (upperBound < lowerBound) {
            return lowerBound;
        }
        if ((maxNumOfPixels == -1) && (minSideLength == -1)) {
            initialSize = 1;
        } else if (minSideLength == -1) {
            initialSize = lowerBound;
        } else {
            // When both limits are set and compatible, the side limit's upperBound is used.
            initialSize = upperBound;
        }
        return initialSize;
    }
    private static Bitmap decodeFileWithSampleSize(String pathName, int minSideLength, int maxNumOfPixels, int inSampleSize)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(pathName, options);
        // A positive explicit sample size overrides the computed one.
        if (inSampleSize > 0) {
            options.inSampleSize = inSampleSize;
        } else {
            options.inSampleSize = calculateInSampleSize(options, minSideLength, maxNumOfPixels);
        }
        options.inJustDecodeBounds = false;
        options.inPurgeable = true;
        options.inInputShareable = true;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bm = null;
        try
        {
            bm = BitmapFactory.decodeFile(pathName, options);
        }
        catch(Exception e)
        {
            return null;
        }

        int orientation = getExifOrientation(pathName);
        Bitmap oriented = bm;
        if (orientation != ExifInterface.ORIENTATION_NORMAL) {
            // Passing true recycles the unrotated decode once the oriented copy exists.
            oriented = applyExifOrientation(bm, orientation, true);
        }
        return oriented;
    }

    public static Bitmap decodeFileByArea(String pathName, int minSideLength,  int maxNumOfPixels) {
        return decodeFileWithSampleSize(pathName, -1, minSideLength*maxNumOfPixels, -1);
    }


    public static Bitmap decodeStream(InputStream is)
    {
        // A null stream yields null; an OutOfMemoryError is logged and also yields null.
        if(is == null){
            return null;
        }
        Bitmap bm = null;
        try
        {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = false;
            opts.inPurgeable = true;
            opts.inScaled = false;
            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
            bm = BitmapFactory.decodeStream(is, new Rect(), opts);
        }
        catch(OutOfMemoryError e)
        {
            Debug.error(e);
        }
        return bm;
    }
    public static Bitmap decodeSampledStream(InputStream is, int reqWidth, int reqHeight)
    {
        BitmapFactory.Options op = new BitmapFactory.Options();
        op.inScaled = false;
        op.inPreferredConfig = Bitmap.Config.ARGB_8888;
        op.inJustDecodeBounds = true;
        Rect rect = new Rect();
        // Wrapping in a BufferedInputStream adds mark/reset support so the stream can be read
        // twice.
        if (!is.markSupported()) {
            is = new BufferedInputStream(is);
        }
        // The mark has no read limit, so reset still works after the bounds pass has read the
        // header.
        is.mark(Integer.MAX_VALUE);
        BitmapFactory.decodeStream(is, rect, op);

        try {
            is.reset();
        } catch (IOException e1) {
            Debug.error(e1);
        }
        // Width times height becomes a pixel budget with no side limit; for example, 1000 x 1000
        // against a 4000x3000 image gives a sample size of 4.
        op.inSampleSize = calculateInSampleSize(op,-1,reqWidth * reqHeight);
        Debug.error("BitmapUtil", "options.inSampleSize = " + op.inSampleSize);
        op.inJustDecodeBounds = false;
        op.inPurgeable = true;
        Bitmap bm = null;
        try
        {
            bm = BitmapFactory.decodeStream(is, rect, op);
        }
        catch(OutOfMemoryError e)
        {
            Debug.error(e);
        }

        return bm;
    }

    public static  boolean isBitmapValid(Bitmap bitmap){
        // True only for a bitmap that is not null and has not been recycled.
        return (bitmap == null || bitmap.isRecycled()) ? false : true;
    }

    public static void recycleBitmap(Bitmap bitmap){
        if(isBitmapValid(bitmap)){
            bitmap.recycle();
        }
    }

    /**
     * 获取图片大小
     * @param pathName 图片路径
     * @return 数组分别是 [width,height]
     */
    public static int[] getImageSize(String pathName){
        // Both entries stay -1 when the path is null.
        int[] imageSize = new int[2];
        Arrays.fill(imageSize,-1);
        if(pathName == null){
            return imageSize;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(pathName, options);
        imageSize[0] = options.outWidth;
        imageSize[1] = options.outHeight;
        return imageSize;
    }

    /**
     * Writes at quality 100, which lossless formats ignore. An existing file is overwritten,
     * because createNewFile leaves it in place and the stream truncates it. Returns false only
     * when creating, opening, flushing or closing the file throws.
     */
    public static boolean saveBitmap(Bitmap bitmap, String savePath, Bitmap.CompressFormat compressFormat){
        File file = new File(savePath);
        try {
            file.createNewFile();
        } catch (IOException e) {
            Debug.errorNoTag(e);
            return false;
        }
        FileOutputStream fos =null;
        try {
            fos = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            Debug.errorNoTag(e);
            return false;
        }

        bitmap.compress(compressFormat, 100, fos);

        try {
            fos.flush();
            fos.close();
        } catch (IOException e) {
            Debug.errorNoTag(e);
            return false;
        }

        return true;
    }

    /**
     * Falls back to ORIENTATION_NORMAL when the tag is missing or unparsable, since the parse
     * exception is caught, and also when the tag reads 0.
     */
    public static int getExifOrientation(String pathname){
        int orientation = ExifInterface.ORIENTATION_NORMAL;
        try {
            ExifInterface exif = new ExifInterface(pathname);
            String exifStr = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
            orientation = Integer.parseInt(exifStr);
            if (orientation == 0) {
                orientation = ExifInterface.ORIENTATION_NORMAL;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return orientation;
    }

    /**
     * A bitmap with no reported config falls back to ARGB_8888, so createBitmap always receives a
     * config.
     */
    private static Bitmap.Config getSafeConfig(Bitmap bitmap) {
        return bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888;
    }

}
