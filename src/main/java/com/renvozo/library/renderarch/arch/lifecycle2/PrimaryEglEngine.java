/*
 * A GlThread whose thread name and engine name are both MTPrimaryEglEngine.
 */
package com.renvozo.library.renderarch.arch.lifecycle2;

public class PrimaryEglEngine extends GlThread {

    public PrimaryEglEngine() {
        super("MTPrimaryEglEngine");
    }

    @Override
    public String getEngineName() {
        return "MTPrimaryEglEngine";
    }
}
