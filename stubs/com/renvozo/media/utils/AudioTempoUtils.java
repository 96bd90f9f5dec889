/*
 * Stand-in for the native audio tempo/pitch processor (com.renvozo.media.utils), which is not
 * served. It keeps the settings it is given and passes the PCM samples through unchanged.
 */
package com.renvozo.media.utils;

import java.util.Arrays;

public class AudioTempoUtils {

    private int channels;
    private int sampleRate;
    private int format;
    private float tempo = 1f;
    private float pitch = 1f;
    private int mode;
    private long duration;
    private float[] timeStamper;
    private float[] skipTimes;

    public void init(int channels, int sampleRate, int format) {
        this.channels = channels;
        this.sampleRate = sampleRate;
        this.format = format;
    }

    public void setTempo(float tempo) {
        this.tempo = tempo;
    }

    public void setPitch(float pitch) {
        this.pitch = pitch;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setTimeStamper(float x1, float y1, float x2, float y2, float step) {
        timeStamper = new float[]{x1, y1, x2, y2, step};
    }

    public void setSkipTimes(float[] times, int count) {
        skipTimes = Arrays.copyOf(times, count);
    }

    public void prepare() {
    }

    /** Returns the first {@code length} bytes of the input, unchanged. */
    public byte[] process(byte[] buffer, int length) {
        return Arrays.copyOf(buffer, Math.max(length, 0));
    }

    /** Nothing is held back, so nothing is left to flush. */
    public byte[] flush() {
        return new byte[0];
    }

    public void release() {
    }
}
