/*
 * Read-only engine status: a state string, plus running and prepared flags.
 */
package com.renvozo.library.renderarch.arch.lifecycle.api;

public interface EngineState {

    String getState();

    boolean isRunning();

    boolean isPrepared();
}
