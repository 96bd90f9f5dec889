package com.renvozo.library.analytics.sdk.device;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers: closing without throwing, and copying one stream into another.
 */
public final class StreamUtils {

    /**
     * Closes the stream, ignoring null and any IOException.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the stream, ignoring null and any IOException.
     */
    public static void close(Closeable closeable) {
        closeQuietly(closeable);
    }

    /**
     * Closes each stream of the array in turn; one failing close does not stop the others.
     */
    public static void closeAll(Closeable[] closeables) {
        // A null array throws NullPointerException, while null elements are skipped.
        for (Closeable closeable : closeables) {
            closeQuietly(closeable);
        }
    }

    /**
     * Copies everything left in the input into the output, then flushes the output.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        // Reads in 4096-byte chunks until end of stream. Neither stream is closed here; that is
        // left to the caller.
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        out.flush();
    }
}
