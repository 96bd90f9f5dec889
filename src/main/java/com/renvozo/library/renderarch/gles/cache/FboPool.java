/*
 * Subtype of FboCache that declares no methods of its own.
 */
package com.renvozo.library.renderarch.gles.cache;

public interface FboPool extends FboCache {
}
