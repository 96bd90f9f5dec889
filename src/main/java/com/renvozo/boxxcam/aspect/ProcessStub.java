package com.renvozo.boxxcam.aspect;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The process handed back in place of a refused Runtime.exec: no output, no errors, exit code 0.
 */
public class ProcessStub extends Process {

    /**
     * Each call returns a new stub, but the stubs hold no state.
     */
    public static ProcessStub create() {
        return new ProcessStub();
    }

    @Override
    public OutputStream getOutputStream() {
        // Anything written here is kept in memory and then dropped.
        return new ByteArrayOutputStream();
    }

    @Override
    public InputStream getInputStream() {
        return new ByteArrayInputStream(new byte[0]);
    }

    @Override
    public InputStream getErrorStream() {
        return new ByteArrayInputStream(new byte[0]);
    }

    @Override
    public int waitFor() {
        // This returns at once with success, because nothing ever runs.
        return 0;
    }

    @Override
    public int exitValue() {
        return 0;
    }

    @Override
    public void destroy() {
    }
}
