/*
 * Callback taking a render frame, its session and an int; ConsumerDispatcher implements it to feed
 * RenderStage receivers.
 */
package com.renvozo.library.renderarch.arch.dispatch;

import com.renvozo.library.renderarch.arch.RenderFrame;
import com.renvozo.library.renderarch.arch.frame.snapshot.RenderSession;

public interface OutputTextureListener {
    void onOutputTexture(RenderFrame renderFrame, RenderSession renderSession, int textureHandle);
}
