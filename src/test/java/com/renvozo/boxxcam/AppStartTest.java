/*
 * Starts the program and checks four things. The Robolectric application must be AppApplication
 * and must also be what BaseApplication.getApplication returns. The launch must land on a shown
 * MainActivity. A value written to the default MMKV store before launch must still be there
 * afterwards.
 */
package com.renvozo.boxxcam;

import android.app.Activity;

import com.renvozo.library.application.BaseApplication;
import com.tencent.mmkv.MMKV;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void programStartsIntoTheLauncherActivity() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof AppApplication);
        assertSame(RuntimeEnvironment.getApplication(), BaseApplication.getApplication());
        MMKV.defaultMMKV().encode("start", true);

        Activity activity = StartProgram.launch();

        assertTrue(activity instanceof MainActivity);
        assertTrue(activity.getWindow().getDecorView().isShown());
        assertTrue(MMKV.defaultMMKV().decodeBool("start"));
    }
}
