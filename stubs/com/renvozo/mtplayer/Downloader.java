/*
 * Stand-in for the download interceptor type of the native media player core of
 * com.renvozo.mtplayer, which is not served: it may rewrite a data source and hold preparation
 * until its download is ready.
 */
package com.renvozo.mtplayer;

import android.graphics.SurfaceTexture;

public interface Downloader {

    String intercept(String url, SurfaceListener listener);

    boolean isReady();

    void cancel();

    interface SurfaceListener {
        /** Returns whether the view may release this texture. */
        boolean onSurfaceTextureDestroying(SurfaceTexture surface);
    }
}
