/*
 * A GlThread whose thread and engine names are both MTRenderEglEngine.
 */
package com.renvozo.library.renderarch.arch.lifecycle2;

public class RenderEglEngine extends GlThread {

    public RenderEglEngine() {
        super("MTRenderEglEngine");
    }

    @Override
    public String getEngineName() {
        return "MTRenderEglEngine";
    }
}
