package com.renvozo.boxxcam;

import com.renvozo.boxxcam.config.ApplicationConfigure;
import com.renvozo.boxxcam.share.ShareManager;
import com.renvozo.boxxcam.utils.PrivacyPolicyUtil;
import com.renvozo.library.analytics.Teemo;
import com.renvozo.library.application.BaseApplication;
import com.tencent.mmkv.MMKV;

/**
 * The program's Application: runs the start-up work every screen relies on.
 */
public class AppApplication extends BaseApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        // MMKV must be initialised before any defaultMMKV() call; MainActivity reads its stored
        // settings through it.
        MMKV.initialize(this);
        // Before Teemo, because the event below reads the channel from this configuration.
        ApplicationConfigure.getInstance().init(this);
        Teemo.newBuilder(this).start();
        // The events carry the app's channel.
        Teemo.recordEvent(ApplicationConfigure.getInstance().getChannelId());
        ShareManager.initSdk(this);
    }

    /**
     * Whether calls that read device or user identifiers may run: only once the user has accepted
     * the privacy policy of this version.
     */
    public static boolean isSensitiveAccessAllowed() {
        return PrivacyPolicyUtil.hasAcceptedPolicy(getApplication());
    }
}
