/*
 * Callbacks that GlThread sends to every registered listener when an EGL core is created, switched
 * or released.
 */
package com.renvozo.library.renderarch.arch.lifecycle2;

import com.renvozo.library.renderarch.gles.EglCore;

public interface EglListener {

    void onEglCoreCreated();

    /**
     * The core passed may be null when prepare ended with neither its own core nor a fallback.
     */
    void onEglCoreChanged(EglCore c);

    void onEglCoreReleased();

}
