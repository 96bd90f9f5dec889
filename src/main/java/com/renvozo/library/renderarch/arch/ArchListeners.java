package com.renvozo.library.renderarch.arch;

/**
 * Listener types of the render architecture.
 */
public class ArchListeners {

    /**
     * Common type of the listeners the pipeline calls back.
     */
    public interface Listener {
    }
}
