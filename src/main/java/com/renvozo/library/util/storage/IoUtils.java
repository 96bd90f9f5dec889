package com.renvozo.library.util.storage;

import com.renvozo.library.util.Debug.Debug;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

/**
 * 主要描述：
 *
 * <p/>
 * 文件读取操作辅助方法
 *
 */
public class IoUtils {

    public static InputStream openFileInputStream(String fileName) throws FileNotFoundException {
        return new FileInputStream(fileName);
    }

    public static String readStreamToString(InputStream istream) throws IOException {
        // Uses the platform default charset; line terminators are dropped, so lines are joined
        // with no separator.
        BufferedReader reader = new BufferedReader(new InputStreamReader(istream));
        StringBuffer sb = new StringBuffer();
        String line = null;
        while ((line = reader.readLine()) != null) {
            sb.append(line);
        }
        return sb.toString();
    }

    public final static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
            // Only IOException is caught; runtime exceptions from close still propagate.
            Debug.error(e);
        }
    }

    /**
     * Copies the whole stream.
     *
     * @param is             Input stream
     * @param os             Output stream
     * @throws IOException Exception
     */
    public final static void copyStream(InputStream is, OutputStream os) throws IOException {
        copyStream(is, os, -1);
    }

    /**
     * Copies stream.
     *
     * @param is             Input stream
     * @param os             Output stream
     * @param copySize  Expected amount of bytes to copy from input stream, -1 copies everything (if input stream
     *                       provides less bytes than expected then copying will be stopped, so, it isn't error)
     * @throws IOException Exception
     */
    public final static void copyStream(InputStream is, OutputStream os, int copySize) throws IOException {
        if (copySize == -1) {
            final int bufferSize = 8192;
            byte bytes[] = new byte[bufferSize];

            for (; ; ) {
                int count = is.read(bytes);
                if (count == -1) {
                    break;
                }
                os.write(bytes, 0, count);
            }
        } else {
            byte bytes[] = new byte[8192];
            int count;
            // Caps each read at the buffer size; 0 results in zero-length reads, and the loop may
            // not terminate if the stream returns 0 bytes.
            int bytesToRead = Math.min(copySize, 8192);
            long bytesLeft = copySize;
            while ((count = is.read(bytes, 0, bytesToRead)) != -1) {
                // Writes only the remaining bytes of the last chunk so at most copySize bytes are
                // copied, e.g. copySize 10000 takes 8192 then 1808.
                if (bytesLeft <= count) {
                    os.write(bytes, 0, (int) bytesLeft);
                    break;
                }
                os.write(bytes, 0, count);
                bytesLeft -= count;
            }
        }

        // Flushes but does not close; closing is left to the caller.
        os.flush();
    }
}
