package com.renvozo.library.renderarch.gles.exception;

/**
 * Thrown when an EGL check finds an error the core cannot go on from, such as EGL_BAD_ALLOC.
 */
public class MTEglCheckRuntimeException extends RuntimeException {
    /**
     * The EGL error code the failed check reported, kept apart from the message text.
     */
    private final int eglError;

    public MTEglCheckRuntimeException(int eglError, String message) {
        super(message);
        this.eglError = eglError;
    }

    public int getEglError() {
        return eglError;
    }
}
