package com.renvozo.library.renderarch.arch.consumer.detect;

import com.renvozo.library.renderarch.arch.dispatch.TextureOutputListener;
import com.renvozo.library.renderarch.arch.frame.snapshot.RenderSession;
import com.renvozo.library.renderarch.gles.resource.texture.GLTexture;

/**
 * First consumer of a rendered frame: hands the frame's session, with its detection data, to the
 * callback.
 */
public class DetectConsumer implements TextureOutputListener {
    private Callback callback;

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    public void outputTexture(RenderSession session, GLTexture texture) {
        // The texture is not used; only the session, which carries the detection data, is passed
        // on. Without a callback the frame is ignored.
        if (callback != null) {
            callback.onDetected(session);
        }
    }

    public interface Callback {
        void onDetected(RenderSession renderSession);
    }
}
