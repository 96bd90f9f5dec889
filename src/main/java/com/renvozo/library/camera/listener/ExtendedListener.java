/*
 * Distinct listener type derived from BaseListener that adds no methods.
 */
package com.renvozo.library.camera.listener;

public interface ExtendedListener extends BaseListener {
}
