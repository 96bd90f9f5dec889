/*
 * Base for timestamp remapping; by default every frame is written.
 */
package com.renvozo.library.camera.component.videorecorder.timestamp;

public abstract class TimeStamper {

    public abstract long mapTimestamp(long pts);

    public boolean shouldWrite(long pts) {
        return true;
    }
}
