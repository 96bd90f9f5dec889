package com.renvozo.boxxcam;

import com.renvozo.library.application.BaseApplication;
import com.tencent.mmkv.MMKV;

/**
 * The program's Application: runs the start-up work every screen relies on.
 */
public class AppApplication extends BaseApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        MMKV.initialize(this);
    }
}
