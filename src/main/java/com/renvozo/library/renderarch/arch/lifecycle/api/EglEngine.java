/*
 * Engine contract that adds listener registration, a name, a main and a fallback EglCore, and
 * release to state queries and handler access.
 */
package com.renvozo.library.renderarch.arch.lifecycle.api;

import android.support.annotation.NonNull;

import com.renvozo.library.renderarch.arch.lifecycle2.EglListener;
import com.renvozo.library.renderarch.gles.EglCore;

public interface EglEngine extends EngineState, HandlerHost {

    void addListener(@NonNull EglListener listener);

    void removeListener(@NonNull EglListener listener);

    String getEngineName();

    EglCore getEglCore();

    EglCore getFallbackEglCore();

    void release();
}
