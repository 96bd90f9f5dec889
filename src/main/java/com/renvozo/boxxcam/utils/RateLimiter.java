/*
 * A single static timestamp gates all callers: isThrottled returns true within interval ms of the
 * last false result, and otherwise records the time.
 */
package com.renvozo.boxxcam.utils;

/**
 * 速率限制器
 * 
 * 用于控制操作的执行频率，防止过于频繁的调用
 * 
 */
public class RateLimiter {
    private static long lastCheckTime = 0;

    /**
     * 检查是否应该限制执行
     * 
     * @param interval 时间间隔（毫秒）
     * @return 如果距离上次检查的时间小于间隔时间，返回true表示应该限制，否则返回false
     */
    public static synchronized boolean isThrottled(long interval) {
        long now = System.currentTimeMillis();
        if (now - lastCheckTime < interval) {
            return true;
        }
        lastCheckTime = System.currentTimeMillis();
        return false;
    }
}
