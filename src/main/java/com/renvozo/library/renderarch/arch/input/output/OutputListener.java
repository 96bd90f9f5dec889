package com.renvozo.library.renderarch.arch.input.output;

/**
 * Told when the screen output has drawn its first frame after being armed.
 */
public interface OutputListener {
    /**
     * Takes no arguments, so a listener on several outputs cannot tell which one drew.
     */
    void onFirstFrameRendered();
}
