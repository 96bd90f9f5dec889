/*
 * Frame-processing node contract. process handles each frame with its context slot, and applyData
 * applies a possibly null result to a render session. Priority and an enabled flag are exposed for
 * scheduling.
 */
package com.renvozo.library.camera.node;

import android.support.annotation.Nullable;

import com.renvozo.library.renderarch.arch.FrameContext;
import com.renvozo.library.renderarch.arch.frame.snapshot.FrameRecord;
import com.renvozo.library.renderarch.arch.frame.snapshot.RenderSession;

public interface RenderNode extends NamedNode {

    void setData(Object out);

    void process(FrameRecord record, FrameContext slot);

    void applyData(@Nullable Object processResultOut, RenderSession session);

    int getPriority();

    boolean isEnabled();
}
