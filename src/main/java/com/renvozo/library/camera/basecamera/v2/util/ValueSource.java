package com.renvozo.library.camera.basecamera.v2.util;

/**
 * Single-method source of a value that is read again each time a request is built.
 */
public interface ValueSource<T> {
    /**
     * Called again for every request built, so a change shows in the next request.
     */
    T getValue();
}
