/*
 * Process-wide holder of the channel id and a test-configuration flag. init first reads the
 * channel from ChannelManager, then looks for ConfigForTest_BoxxCam.xml at the external storage
 * root. If that file is present, init sets the flag and streams the file through an XML pull
 * parser. Each start tag whose first attribute names a ConfigRegistry item has its text applied by
 * that item. Because the file is read second, a channel_id in it replaces the value from
 * ChannelManager.
 */
package com.renvozo.boxxcam.config;

import android.content.Context;
import android.os.Environment;
import android.util.Xml;

import com.renvozo.boxxcam.config.ConfigRegistry.ParsedConfigItem;
import com.renvozo.boxxcam.utils.Logger;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.eva.ChannelManager;
import com.renvozo.library.util.Debug.Debug;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

public class ApplicationConfigure {

    /**
     * Package-private so that ConfigRegistry's channel_id item can write it during parsing.
     */
    String channelId;
    private boolean testConfig = false;

    /**
     * 持有者模式、饿汉式单例模式实现
     */
    private static class SingletonHolder {
        /**
         * Created when getInstance first touches SingletonHolder; JVM class initialization makes
         * that creation happen once, even across threads.
         */
        static final ApplicationConfigure INSTANCE = new ApplicationConfigure();
    }

    public static ApplicationConfigure getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * 解析配置文件
     */
    private static void parseConfig(XmlPullParser xmlPullParser) {
        try {
            int eventType = xmlPullParser.getEventType();
            HashMap<String, ParsedConfigItem> configItems = ConfigRegistry.getItems();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                case XmlPullParser.START_TAG:
                    if (xmlPullParser.getAttributeCount() > 0) {

                        // Only the first attribute is used, whatever its name; for example <item
                        // key="channel_id">abc</item> sets channelId to abc.
                        String attributeValue1 = xmlPullParser.getAttributeValue(0);

                        if (null != configItems) {
                            ParsedConfigItem configItem = configItems.get(attributeValue1);
                            // 应用配置
                            if (null != configItem) {
                                // nextText leaves the parser on the element's end tag, and the
                                // next call below moves past it.
                                String xmlItemContent = xmlPullParser.nextText();
                                configItem.apply(xmlItemContent);
                            }
                        }
                    }
                    break;
                }
                eventType = xmlPullParser.next();
            }
        } catch (Exception e) {
            // An exception stops parsing, and items applied before it keep their new values.
            Debug.debug("ApplicationConfigure", e.getMessage());
            e.printStackTrace();
        }
    }

    private void loadChannelId() {
        channelId = ChannelManager.getChannel(BaseApplication.getApplication());
    }


    private void loadTestConfig() {

        String xmlFileName = "ConfigForTest_BoxxCam.xml";
        String filePath = (Environment.getExternalStorageDirectory() + "/" + xmlFileName);

        File configFile = new File(filePath);
        if(!configFile.exists()){
            return;
        }
        // Set before parsing, so the flag is true even if opening or parsing the file fails
        // afterwards.
        testConfig = true;
        FileInputStream fis = null;
        BufferedInputStream bis = null;

        try {
            fis = new FileInputStream(configFile);
            bis = new BufferedInputStream(fis, 80960);
            XmlPullParser xmlPullParser = Xml.newPullParser();
            xmlPullParser.setInput(bis, "UTF-8");
            parseConfig(xmlPullParser);
        } catch (Exception e) {
            Logger.debug("ApplicationConfigure", e.getMessage());
            e.printStackTrace();
        } finally {
            // Each stream is closed in its own try, so a failure while closing one still lets the
            // other be closed.
            try {
                if (null != fis) {
                    fis.close();
                }
            } catch (Exception e) {
                Debug.debug("ApplicationConfigure", e.getMessage());
                e.printStackTrace();
            }
            try {
                if (null != bis) {
                    bis.close();
                }
            } catch (IOException e) {
                Debug.debug("ApplicationConfigure", e.getMessage());
                e.printStackTrace();
            }
        }
    }

    public void init(Context context) {
        loadChannelId();
        loadTestConfig();
    }

    public String getChannelId() {
        return channelId;
    }

    public boolean isTestConfig() {
        return testConfig;
    }
}
