/*
 * Render notifications: the start and stop callbacks are deprecated, and onRenderResult hands over
 * the resulting FrameSlot.
 */
package com.renvozo.library.camera.node.listener;

import com.renvozo.library.camera.listener.BaseListener;
import com.renvozo.library.renderarch.arch.frame.snapshot.FrameSlot;

public interface RenderCallback extends BaseListener {
    @Deprecated
    void onRenderStart();

    @Deprecated
    void onRenderStop();

    /**
     * 渲染结果
     */
    void onRenderResult(FrameSlot frameSlot);
}
