/*
 * A GlThread whose thread and engine names are both MTResourceEngine.
 */
package com.renvozo.library.renderarch.arch.lifecycle2;

public class ResourceEngine extends GlThread {

    public ResourceEngine() {
        super("MTResourceEngine");
    }

    @Override
    public String getEngineName() {
        return "MTResourceEngine";
    }
}
