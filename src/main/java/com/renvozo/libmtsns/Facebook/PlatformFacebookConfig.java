/*
 * Holds a Facebook scope string and a user interval. The getter returns the 60 * 60 default while
 * the interval field is still zero.
 */
package com.renvozo.libmtsns.Facebook;

import com.renvozo.libmtsns.framwork.i.PlatformConfig;

public class PlatformFacebookConfig extends PlatformConfig {
    private final static long DEFAULT_USER_INTERVAL = 60 * 60;

    private String Scope;
    private long UserInterval;

    public String getScope() {
        return Scope;
    }

    public long getUserInterval() {
        if (UserInterval == 0)
            return DEFAULT_USER_INTERVAL;

        return UserInterval;
    }

    public void setScope(String scope) {
        Scope = scope;
    }

    public void setUserInterval(long interval) {
        // Clamps upward: setUserInterval(600) stores 3600, while 7200 is kept as 7200.
        UserInterval = Math.max(interval, DEFAULT_USER_INTERVAL);
    }

}
