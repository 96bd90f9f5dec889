/*
 * Wraps android.util.Log under the single tag "BoxLogger", prefixing each message with "[tag] ".
 * Everything is dropped while enabled is false; it starts as AppConfig.DEBUG and setEnabled
 * changes it at runtime. Throttled variants log only when the given interval has passed since the
 * last logged message. warn, debug and error(tag, msg) pass 0, so they are not held back.
 */
package com.renvozo.boxxcam.utils;

import android.util.Log;

import com.renvozo.boxxcam.AppConfig;

/**
 * 日志输出类
 * 
 * 说明：
 * - 日志开关
 * - 支持日志节流，避免过于频繁的日志输出
 * 
 */
public class Logger {

    private static boolean enabled = AppConfig.DEBUG;
    /**
     * One timestamp serves all levels: any logged message, throttled or not, restarts the interval
     * for every throttled call. error with a Throwable neither checks nor updates it.
     */
    private static long lastLogTime;

    public static void warn(String tag, String msg) {
        warnThrottled(tag, msg,0);
    }
    
    public static void debug(String tag, String msg) {
        debugThrottled(tag, msg,0);
    }


    public static void warnThrottled(String tag, String msg, int interval) {
        if (!enabled) {
            return;
        }
        long now = System.currentTimeMillis();
        if (now - lastLogTime >= interval) {
            lastLogTime = now;
            Log.w("BoxLogger", "[" + tag + "] " + msg);
        }
    }

    public static void error(String tag,Throwable throwable){
        if(enabled){
            Log.e("BoxLogger", "[" + tag + "] ",throwable);
        }
    }

    public static void setEnabled(boolean value) {
        enabled = value;
    }


    public static void error(String tag, String msg) {
        errorThrottled(tag, msg, 0);
    }

    public static void errorThrottled(String tag, String msg, long threshold) {
        if (!enabled) {
            return;
        }
        long now = System.currentTimeMillis();
        if (now - lastLogTime >= threshold) {
            lastLogTime = now;
            Log.e("BoxLogger", "[" + tag + "] " + msg);
        }
    }

    public static void debugThrottled(String tag, String msg, long threshold) {
        if (!enabled) {
            return;
        }
        long now = System.currentTimeMillis();
        if(now - lastLogTime >= threshold){
            lastLogTime = now;
            Log.d("BoxLogger", "[" + tag + "] " + msg);
        }
    }
}
