package com.renvozo.library.camera.component.videorecorder.util;

public class AudioUtils {

    /**
     * Playing time of a PCM buffer: e.g. 3528 bytes of 16-bit mono at 44100 Hz last 40000 µs.
     *
     * @param byteCount      buffer length in bytes
     * @param bytesPerSample bytes of one sample of one channel
     * @param sampleRate     samples per second
     * @param channelCount   number of channels
     */
    public static long getDurationUs(int byteCount, int bytesPerSample, int sampleRate, int channelCount) {
        // Multiplying by 1000000L first keeps precision, as in 3528 * 1000000 / 88200 = 40000. Any
        // argument of zero in the divisor gives a division by zero.
        return byteCount * 1000000L / ((long) bytesPerSample * sampleRate * channelCount);
    }
}
