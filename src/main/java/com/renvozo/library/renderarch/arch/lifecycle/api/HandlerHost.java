/*
 * Access to a Handler-backed thread: checks whether the caller is on it, and posts or cancels
 * Runnables.
 */
package com.renvozo.library.renderarch.arch.lifecycle.api;

import android.os.Handler;

public interface HandlerHost {

    boolean isOnThread();

    void post(Runnable runnable);

    void removeCallbacks(Runnable runnable);

    Handler getHandler();
}
