package com.renvozo.library.renderarch.arch.input.source;

/**
 * Describes where a frame's pixels come from or go to in a render parameter state.
 */
public class SourceDescriptor {
}
