/*
 * Empty generic base; FrameInfo extends it with itself as the type argument.
 */
package com.renvozo.library.renderarch.arch.frame.snapshot;

public abstract class FrameStateBase<T> {
}
