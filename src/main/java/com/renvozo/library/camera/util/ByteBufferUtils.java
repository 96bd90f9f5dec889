/*
 * Makes a direct copy of a ByteBuffer's contents from position 0 up to its limit, leaving the
 * source at position 0 and the copy ready to read.
 */
package com.renvozo.library.camera.util;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class ByteBufferUtils {
    public static ByteBuffer cloneBuffer(ByteBuffer buffer) {
        if (buffer != null && DebugLog.isEnabled()) {
            DebugLog.logDebug("MtBitmapUtils", "copyRgba orinalData this:" + buffer);
        }
        ByteBuffer clone = ByteBuffer.allocateDirect(buffer.capacity());
        ((Buffer) buffer).rewind();
        // The source is rewound before and after the put, so the copy starts at index 0 and the
        // caller's buffer ends at position 0; flip then sets the clone's limit to the bytes
        // copied, e.g. capacity 16 with limit 12 gives a clone whose limit is 12.
        clone.put(buffer);
        ((Buffer) buffer).rewind();
        ((Buffer) clone).flip();
        if (DebugLog.isEnabled()) {
            DebugLog.logDebug("MtBitmapUtils", "copyRgba clone this:" + clone);
        }
        return clone;
    }
}
