/*
 * Callback receiving a render session with its GL texture; ConsumerDispatcher implements it and
 * chains its consumers through it.
 */
package com.renvozo.library.renderarch.arch.dispatch;

import com.renvozo.library.renderarch.arch.frame.snapshot.RenderSession;
import com.renvozo.library.renderarch.gles.resource.texture.GLTexture;

public interface TextureOutputListener {
    void outputTexture(RenderSession session, GLTexture texture);
}
