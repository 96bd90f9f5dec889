/*
 * Stores one TeemoContext; create sets it and getInstance reads it.
 */
package com.renvozo.library.analytics.sdk.content;

public interface TeemoHolder {

    public TeemoContext getTeemo();

    public void setTeemo(TeemoContext teemo);

}
