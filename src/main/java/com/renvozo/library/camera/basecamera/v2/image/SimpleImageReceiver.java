/*
 * Turns a completed still-capture result into bytes. It waits for the image with the matching
 * timestamp, copies its first plane and posts the copy to a consumer on the given handler.
 */
package com.renvozo.library.camera.basecamera.v2.image;

import android.hardware.camera2.CaptureResult;
import android.media.Image;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;

import com.renvozo.library.camera.util.DebugLog;

import java.nio.ByteBuffer;

@RequiresApi(21)
public class SimpleImageReceiver implements CaptureResultListener {
    public interface ByteArrayConsumer {
        public void onImageReceived(byte[] data);
    }

    private  ImageBuffer imageBuffer;
    private  ByteArrayConsumer listener;
    private  Handler handler;

    public SimpleImageReceiver(Handler handler, @NonNull ImageBuffer imageBuffer, @NonNull ByteArrayConsumer listener) {
        this.imageBuffer = imageBuffer;
        this.listener = listener;
        this.handler = handler;
    }

    @Override
    public void onCaptureResult(CaptureResult result) {
        DebugLog.logDebug("SimpleImageReceiver", "receive captureResult");
        // Blocks until the buffer holds an image with this result's timestamp, or throws
        // ClosedException if the buffer closes. This call must not run on the thread that feeds
        // the buffer, or the image can never arrive.
        Image image = imageBuffer.acquire(result, new ImageBuffer.TimestampMatcher());
        DebugLog.logDebug("SimpleImageReceiver", "image get success");
        ByteBuffer buffer = image.getPlanes()[0].getBuffer();
        final byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        image.close();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onImageReceived(bytes);
            }
        });
    }
}
