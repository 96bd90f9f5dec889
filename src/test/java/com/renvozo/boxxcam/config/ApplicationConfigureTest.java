/*
 * Checks how ApplicationConfigure picks the channel id. By default it comes from the APK config;
 * when init finds ConfigForTest_BoxxCam.xml on external storage, that file is used instead. A
 * well-formed file sets the test-config flag and overrides the channel, while a malformed one
 * still sets the flag but keeps the APK channel. The instance is shared across tests, so each test
 * resets it afterwards.
 */
package com.renvozo.boxxcam.config;

import android.os.Environment;

import com.renvozo.library.application.BaseApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ApplicationConfigureTest {

    /**
     * The file that init is expected to find. Only the tests that call write() create it.
     */
    private final File configFile = new File(Environment.getExternalStorageDirectory(), "ConfigForTest_BoxxCam.xml");

    @After
    public void dropTestConfig() throws Exception {
        configFile.delete();
        // The flag is process-wide and only ever switched on; later tests must not see it.
        Field testConfig = ApplicationConfigure.class.getDeclaredField("testConfig");
        testConfig.setAccessible(true);
        testConfig.setBoolean(ApplicationConfigure.getInstance(), false);
    }

    @Test
    public void startTakesTheChannelFromTheApkConfig() {
        assertEquals("official", ApplicationConfigure.getInstance().getChannelId());
        assertFalse(ApplicationConfigure.getInstance().isTestConfig());
    }

    @Test
    public void testConfigFileOverridesTheChannel() throws Exception {
        // A well-formed resources file whose channel_id string is qa_channel.
        write("<resources><string name=\"channel_id\">qa_channel</string></resources>");

        ApplicationConfigure.getInstance().init(BaseApplication.getApplication());

        assertTrue(ApplicationConfigure.getInstance().isTestConfig());
        assertEquals("qa_channel", ApplicationConfigure.getInstance().getChannelId());
    }

    @Test
    public void malformedTestConfigKeepsTheApkChannel() throws Exception {
        // The string element is never closed, so this XML does not parse.
        write("<resources><string name=\"channel_id\">qa_channel</resources>");

        ApplicationConfigure.getInstance().init(BaseApplication.getApplication());

        assertTrue(ApplicationConfigure.getInstance().isTestConfig());
        assertEquals("official", ApplicationConfigure.getInstance().getChannelId());
    }

    private void write(String xml) throws Exception {
        // Creates the external storage directory first in case it does not yet exist on the host.
        configFile.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(configFile)) {
            writer.write(xml);
        }
    }
}
