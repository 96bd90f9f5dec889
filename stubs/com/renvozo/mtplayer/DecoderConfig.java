/*
 * Stand-in for the decoder options of the native media player core of com.renvozo.mtplayer, which
 * is not served. Hardware codecs are flag bits; a recorded hardware-decode error turns them off.
 */
package com.renvozo.mtplayer;

public class DecoderConfig {

    private long flags;
    private int errorCode;
    private boolean configApplied;

    public DecoderConfig copyFrom(DecoderConfig other) {
        flags = other.flags;
        errorCode = other.errorCode;
        configApplied = other.configApplied;
        return this;
    }

    /** Whether the hardware codec with this flag bit is to be used. */
    public boolean isCodecEnabled(int codec) {
        return errorCode == 0 && (flags & codec) != 0;
    }

    public long getFlags() {
        return flags;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public void setConfigApplied(boolean configApplied) {
        this.configApplied = configApplied;
    }

    /** Hardware decoding renders into a surface, so it cannot prepare without one. */
    public boolean needsSurface() {
        return isCodecEnabled(1) || isCodecEnabled(2);
    }
}
