/*
 * Extends EglListener with callbacks that GlThread sends when its handler becomes ready or its
 * thread quits, plus prepare and release hooks.
 */
package com.renvozo.library.renderarch.arch.lifecycle2;

import android.os.Handler;
import android.support.annotation.RestrictTo;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public interface EglLifecycleListener extends EglListener{

    //创建Handler后的回调
    void onHandlerReady(Handler handler);

    //线程退出的回调
    void onThreadQuit();

    /**
     * GlThread calls this when building its own EGL core throws, before it checks for a fallback
     * core.
     */
    void onPrepare();

    /**
     * Sent after releaseEglCoreAsync has run its release step on the handler thread.
     */
    void onRelease();

}
