/*
 * Gives out the resource and render engines; both getters are annotated as never returning null.
 */
package com.renvozo.library.renderarch.arch.lifecycle2;

import android.support.annotation.NonNull;

import com.renvozo.library.renderarch.arch.lifecycle.api.EglEngine;

public interface EngineProvider {

    @NonNull
    EglEngine getResourceEngine();

    @NonNull
    EglEngine getRenderEngine();
}
