/*
 * Contract for buffers that hold camera images until a capture result claims one, with a pluggable
 * rule for pairing results with images.
 */
package com.renvozo.library.camera.basecamera.v2.image;

import android.hardware.camera2.CaptureResult;
import android.media.Image;
import android.os.Build;
import android.support.annotation.RequiresApi;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public interface ImageBuffer {

    public interface ImageMatcher {

        public boolean matches(CaptureResult metadata, Image image);
    }

    class TimestampMatcher implements ImageMatcher {

        @Override
        public boolean matches(CaptureResult metadata, Image image) {
            Long timestamp = metadata.get(CaptureResult.SENSOR_TIMESTAMP);
            // Pairs when SENSOR_TIMESTAMP equals Image.getTimestamp; a result without that key
            // never matches.
            return timestamp != null && timestamp == image.getTimestamp();
        }
    }

    public Image acquire(CaptureResult request, ImageMatcher matcher);

    public void addImage(Image image);

    public void close();

    /**
     * Thrown by BlockingImageBuffer's acquire and addImage after close.
     */
    class ClosedException extends RuntimeException {

        public ClosedException() {
            super("ImageBuffer has been closed.");
        }
    }
}
