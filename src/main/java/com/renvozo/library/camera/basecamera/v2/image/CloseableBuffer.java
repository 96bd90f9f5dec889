/*
 * Marks a buffer that holds resources and can be closed.
 */
package com.renvozo.library.camera.basecamera.v2.image;

import java.io.Closeable;

public interface CloseableBuffer extends Closeable {
}
