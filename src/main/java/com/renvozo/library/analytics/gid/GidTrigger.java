/*
 * Starts a gid update when the lifecycle starts and again on each event it receives. On an event
 * in an internal build, it first copies any gid record that GidStorage finds into the registry
 * under StorageKey.gid, so the update that follows sees that gid.
 */
package com.renvozo.library.analytics.gid;

import com.renvozo.library.analytics.sdk.content.TeemoContext;
import com.renvozo.library.analytics.sdk.observer.Event;
import com.renvozo.library.analytics.sdk.observer.EventListener;
import com.renvozo.library.analytics.sdk.observer.Lifecycle;
import com.renvozo.library.analytics.sdk.logging.TeemoLogger;
import com.renvozo.library.analytics.sdk.storage.StorageKey;

/**
 * 触发{@link GidUpdater}获取GID
 */
public class GidTrigger implements Lifecycle, EventListener {
    @Override
    public void stop() {
    }


    @Override
    public void start() {
        final TeemoContext teemoContext = TeemoContext.getInstance();
        GidUpdater.requestGidUpdate(teemoContext);

    }

    /**
     * The event payload is never read, so every event triggers the same migration check and update
     * request.
     */
    @Override
    public void onEvent(Event<String> event) {
        TeemoContext teemoContext = TeemoContext.getInstance();
        //迁移老的 gid 到新的存储空间,不需要上传
        if (teemoContext.isInternal()) {
            GidInfo info = GidStorage.loadGidInfo(teemoContext.getContext(), teemoContext.getAppKey());
            if (null != info) {
                String gidInfoStr = info.encode();
                teemoContext.getRegistry().put(StorageKey.gid, gidInfoStr);
                TeemoLogger.info("GidTrigger", "Discover old gid, MigrateGidInfo:%s", info);
            }
        }
        GidUpdater.requestGidUpdate(TeemoContext.getInstance());
    }
}
