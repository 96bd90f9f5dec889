/*
 * Contract for running detection per frame. detectFrame passes a DetectionRunner one FrameRecord
 * along with preview and output sizes, mirroring, rotation degrees, viewport size, a selection
 * rectangle and the hasRtStages flag. A timing callback and a frame listener can be set, and the
 * controller can be stopped or released.
 */
package com.renvozo.library.renderarch.arch.detect;

import android.graphics.RectF;

import com.renvozo.library.renderarch.arch.Size2;
import com.renvozo.library.renderarch.arch.frame.TimingRecorder;
import com.renvozo.library.renderarch.arch.frame.snapshot.FrameRecord;
import com.renvozo.library.renderarch.arch.listener.FrameListener;

public interface DetectorController {

    void setDetectCallback(TimingRecorder callback);

    void setFrameListener(FrameListener listener);

    void stop();

    void release();

    void detectFrame(DetectionRunner detectionStage, FrameRecord frame,
            Size2 previewSize,
            Size2 outputSize,
            boolean shouldMirror,
            int degrees,
            int viewportWidth,
            int viewportHeight,
            RectF mSelectRect,
            boolean hasRtStages);
}
