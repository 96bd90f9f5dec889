/*
 * Reads the channel id from ApplicationConfigure and compares it case-sensitively with "google"; a
 * null channel yields false.
 */
package com.renvozo.boxxcam.utils;

import com.renvozo.boxxcam.config.ApplicationConfigure;

public class ChannelUtil {

    /**
     * 当前渠道
     * **/
    public static String getChannel(){
        return ApplicationConfigure.getInstance().getChannelId();
    }

    /**
     * 当前渠道是否为Google
     * **/
    public static boolean isGoogleChannel(){
        return "google".equals(getChannel());
    }
}
