package com.renvozo.library.renderarch.arch.input;

/**
 * A source that feeds frames into the render pipeline, such as CameraInput.
 */
public interface InputSource {
}
