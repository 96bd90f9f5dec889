/*
 * Connects an ImageReader to a BlockingImageBuffer. Each image the reader delivers on the given
 * handler is pulled and queued, and acquire hands callers the one that matches their capture
 * result. getSurface exposes the reader's surface as a capture target. close shuts the reader,
 * then the buffer.
 */
package com.renvozo.library.camera.basecamera.v2.image;

import android.hardware.camera2.CaptureResult;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.view.Surface;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class ReaderImageBuffer implements ImageReader.OnImageAvailableListener, ImageBuffer, CloseableBuffer {
    private ImageBuffer buffer = new BlockingImageBuffer();
    private ImageReader reader;

    public ReaderImageBuffer(ImageReader reader, Handler handler) {
        this.reader = reader;
        reader.setOnImageAvailableListener(this, handler);
    }

    @Override
    public Image acquire(CaptureResult request, ImageMatcher matcher) {
        return buffer.acquire(request, matcher);
    }

    @NonNull
    public Surface getSurface() {
        return reader.getSurface();
    }

    @Override
    public void addImage(Image image) {
        buffer.addImage(image);
    }

    @Override
    public void close() {
        reader.close();
        buffer.close();
    }

    @Override
    public void onImageAvailable(ImageReader reader) {
        Image image = reader.acquireNextImage();
        // acquireNextImage can return null when no image is ready, so only real images are queued.
        if (image != null) {
            buffer.addImage(image);
        }
    }
}
