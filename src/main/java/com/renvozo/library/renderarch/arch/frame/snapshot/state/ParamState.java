/*
 * Holds a frame's rendering parameters: input and output source descriptors, a mode and three
 * switches. copyFrom takes all six fields and shares the descriptor references. reset nulls both
 * descriptors and clears enabled and mode, but leaves mirrored and inverted as they were.
 */
package com.renvozo.library.renderarch.arch.frame.snapshot.state;

import android.support.annotation.NonNull;

import com.renvozo.library.renderarch.arch.input.source.SourceDescriptor;

public class ParamState {
    public SourceDescriptor inputSource;
    public SourceDescriptor outputSource;

    public int mode;

    public boolean enabled;
    public boolean mirrored;
    public boolean inverted;

    public void reset() {
        enabled = false;
        inputSource = null;
        outputSource = null;
        mode = 0;
    }

    public void copyFrom(@NonNull ParamState state) {
        inputSource = state.inputSource;
        outputSource = state.outputSource;
        mode = state.mode;
        enabled = state.enabled;
        mirrored = state.mirrored;
        inverted = state.inverted;
    }
}
