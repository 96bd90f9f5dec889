/*
 * Callback that receives an Exception reported through onError.
 */
package com.renvozo.library.renderarch.arch.listener;

public interface ErrorListener {

    void onError(Exception e);
}
