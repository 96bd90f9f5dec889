/*
 * Single-method callback that receives one value per call.
 */
package com.renvozo.library.camera.basecamera.v2.util;

public interface Consumer<T> {
    void accept(T data);
}
