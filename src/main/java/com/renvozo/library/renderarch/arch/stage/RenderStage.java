/*
 * Base for a named render stage that can be enabled, attached to an EglCore or detached, and that
 * processes a RenderFrame with a RenderSession for a surface id, returning a boolean.
 */
package com.renvozo.library.renderarch.arch.stage;

import com.renvozo.library.renderarch.arch.RenderFrame;
import com.renvozo.library.renderarch.arch.frame.snapshot.RenderSession;
import com.renvozo.library.renderarch.gles.EglCore;

public abstract class RenderStage {

    public abstract String getName();

    public abstract void detach();

    public abstract void attach(EglCore targetCore);

    public abstract boolean process(RenderFrame frame, RenderSession snapshot, int surfaceId);

    public abstract boolean isEnabled();
}
