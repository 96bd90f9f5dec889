/*
 * Empty abstract base type that BaseEglSurface extends.
 */
package com.renvozo.library.renderarch.gles;

@SuppressWarnings({"WeakerAccess", "unused"})
public abstract class EglSurfaceBase {
}
