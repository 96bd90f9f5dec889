package com.renvozo.library.renderarch.arch.detect;

import com.renvozo.library.renderarch.arch.DetectResult;
import com.renvozo.library.renderarch.arch.frame.snapshot.FrameRecord;

/**
 * Turns a frame into a DetectResult and reports the flags of the nodes it runs.
 */
public interface DetectionRunner {

    DetectResult detect(FrameRecord frame);

    int getFlags();
}
