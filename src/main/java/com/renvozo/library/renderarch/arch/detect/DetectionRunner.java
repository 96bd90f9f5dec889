/*
 * Contract for a detection stage: detect turns one FrameRecord into a FrameContext, and getFlags
 * reports an int.
 */
package com.renvozo.library.renderarch.arch.detect;

import com.renvozo.library.renderarch.arch.FrameContext;
import com.renvozo.library.renderarch.arch.frame.snapshot.FrameRecord;

public interface DetectionRunner {

    FrameContext detect(FrameRecord frame);

    int getFlags();
}
