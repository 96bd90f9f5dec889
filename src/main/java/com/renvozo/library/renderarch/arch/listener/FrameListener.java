/*
 * Per-frame callback that receives the frame's FrameContext and a rectangle that may be null.
 */
package com.renvozo.library.renderarch.arch.listener;

import android.graphics.RectF;
import android.support.annotation.Nullable;

import com.renvozo.library.renderarch.arch.FrameContext;

/**
 * 用来标记每帧回调。
 */
public interface FrameListener {

    void onFrame(FrameContext result, @Nullable RectF rect);
}
