/*
 * Marker base type for an EGL context handle, which Egl10Context extends.
 */
package com.renvozo.library.renderarch.gles;

@SuppressWarnings({"unused", "WeakerAccess"})
public abstract class EglContext {
}
