/*
 * Queues camera images from a producer until a consumer asks for one that matches a capture
 * result, blocking the consumer until a match arrives. One fair lock guards the queue, the
 * pending-timestamp list and the closed flag. addImage signals the condition that acquire waits
 * on. close closes the queued images and wakes every waiter, which then throws ClosedException. An
 * image whose timestamp is listed in pendingTimestamps is dropped instead of queued, and that
 * entry is used up.
 */
package com.renvozo.library.camera.basecamera.v2.image;

import android.hardware.camera2.CaptureResult;
import android.media.Image;
import android.os.Build;
import android.support.annotation.RequiresApi;

import com.renvozo.library.camera.util.DebugLog;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

@RequiresApi(api = Build.VERSION_CODES.KITKAT)
public class BlockingImageBuffer implements ImageBuffer {
    /**
     * Fair mode hands the lock to the longest-waiting thread.
     */
    private ReentrantLock lock = new ReentrantLock(true);
    private Condition imageAvailable = lock.newCondition();
    private LinkedList<Image> images = new LinkedList<Image>();
    private LinkedList<Long> pendingTimestamps = new LinkedList<Long>();

    private boolean closed = false;

    @Override
    public Image acquire(CaptureResult request, ImageMatcher matcher) {
        lock.lock();
        try {
            // The full rescan after every wake-up is needed because signalAll wakes all waiters,
            // and a new image may match only another caller's result.
            while (true) {
                // if this instance has been closed, abort.
                if (closed) {
                    throw new ClosedException();
                }
                // check for existing images.
                Iterator<Image> iterator = images.iterator();
                while (iterator.hasNext()) {
                    Image image = iterator.next();
                    if (matcher.matches(request, image)) {
                        // Removing the match means each image goes to exactly one caller, who then
                        // owns it and must close it.
                        iterator.remove();
                        return image;
                    }
                }
                // then wait for a new image
                try {
                    imageAvailable.await();
                } catch (InterruptedException e) {
                    // An interrupt is only printed, and the loop resumes waiting.
                    e.printStackTrace();
                }
            }
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void addImage(Image image) {
        lock.lock();
        try {
            if (closed) {
                throw new ClosedException();
            }
            for (Long timestamp : pendingTimestamps) {
                if (timestamp == image.getTimestamp()) {
                    // Returning right after the removal keeps the for-each iterator from advancing
                    // over the changed list.
                    pendingTimestamps.remove(timestamp);
                    // 不需要再加入到当前的image出口，而是直接进行
                    DebugLog.logWarningNow("BlockingImageBuffer", "abandon image: " + timestamp);
                    return;
                }
            }
            DebugLog.logDebug("BlockingImageBuffer", "Update image: " + image.getTimestamp());
            images.addLast(image);
            imageAvailable.signalAll();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void close() {
        lock.lock();
        try {
            if (!closed) {
                closed = true;
                // close all existing images.
                for (Image image : images) {
                    image.close();
                }
                images.clear();
                // wake up threads waiting in acquire().
                imageAvailable.signalAll();
            }
        } finally {
            lock.unlock();
        }

    }
}
