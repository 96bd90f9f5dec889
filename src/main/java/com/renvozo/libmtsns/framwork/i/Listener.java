/*
 * Receives handler outcomes on the UI thread via PlatformHandler; only onFailure must be
 * implemented, while onResult and onStatus default to doing nothing.
 */
package com.renvozo.libmtsns.framwork.i;

import com.renvozo.libmtsns.framwork.result.ShareResult;

public abstract class Listener {

    public void onResult(PlatformHandler handler, int requestType, int status) {
    }

    public void onStatus(PlatformHandler handler, int code) {
    }

    public abstract void onFailure(PlatformHandler handler, int requestType, ShareResult result, Object... params);
}
