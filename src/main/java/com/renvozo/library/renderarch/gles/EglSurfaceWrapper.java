/*
 * Abstract handle for an EGL surface that can report and reset an empty state.
 */
package com.renvozo.library.renderarch.gles;

@SuppressWarnings({"WeakerAccess", "unused"})
public abstract class EglSurfaceWrapper {
    public abstract boolean isNull();

    public abstract void clear();
}
