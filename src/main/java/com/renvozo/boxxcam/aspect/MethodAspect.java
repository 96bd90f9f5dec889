/*
 * Decides for each intercepted call whether the real method runs or a fallback value is returned,
 * mostly based on AppApplication.isSensitiveAccessAllowed(). Each hook receives a
 * ProceedingJoinPoint and may first inspect an argument or the reflected Method. It then either
 * proceeds directly or goes through resolveWithCache, which shares two static maps keyed by the
 * join point's string form: cached non-null results and a capped count of real calls. The
 * singleton is built in the static initializer, and getInstance() throws NoAspectBoundException
 * carrying any init error while INSTANCE is null. Logging happens only under the test
 * configuration.
 */
package com.renvozo.boxxcam.aspect;

import android.net.Uri;
import android.util.Log;

import com.renvozo.boxxcam.AppApplication;
import com.renvozo.boxxcam.config.ApplicationConfigure;
import com.renvozo.library.util.Debug.Debug;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.ProceedingJoinPoint;

public class MethodAspect {
    private static final String TAG = "MethodAspect";
    /**
     * Non-null results of real calls. No entry is ever removed here, so a cached value is returned
     * for the rest of the process.
     */
    private static Map<String, Object> resultCache = new ConcurrentHashMap<>(16);
    /**
     * Real-call attempts per key. The count is incremented only while below 10, so it saturates at
     * 10.
     */
    private static Map<String, Integer> callCounts = new ConcurrentHashMap<>(16);
    /**
     * Keeps any Throwable from createInstance so getInstance can pass it on as the cause.
     */
    private static Throwable initError;

    static {
        try {
            createInstance();
        } catch (Throwable throwable) {
            // Catching here keeps class initialization from failing. INSTANCE then stays null and
            // getInstance reports this cause.
            initError = throwable;
        }
    }

    private static void createInstance() {
        INSTANCE = new MethodAspect();
    }

    public static MethodAspect getInstance() {
        if (INSTANCE == null) {
            throw new NoAspectBoundException("com.renvozo.boxxcam.aspect.MethodAspect", initError);
        }
        return INSTANCE;
    }

    public static Object argAtStatic(MethodAspect target, ProceedingJoinPoint joinPoint, int index) {
        return target.argAt(joinPoint, index);
    }

    public static boolean hasArgsStatic(MethodAspect target, ProceedingJoinPoint joinPoint) {
        return target.hasArgs(joinPoint);
    }

    /**
     * Returns null instead of throwing when the join point or its args are null or the index is
     * past the end; e.g. index 1 with one argument gives null.
     */
    private Object argAt(ProceedingJoinPoint pjp, int index) {
        if (pjp == null) {
            return null;
        }
        Object[] args = pjp.getArgs();
        if (args == null || args.length <= index) {
            return null;
        }
        return args[index];
    }

    private boolean hasArgs(ProceedingJoinPoint pjp) {
        return pjp != null && pjp.getArgs() != null && pjp.getArgs().length > 0;
    }

    /**
     * Runs the target with its original arguments. Any Throwable is swallowed and null returned,
     * so a failing call and one returning null look the same to callers.
     */
    public Object proceed(ProceedingJoinPoint pjp) {
        try {
            return pjp.proceed(pjp.getArgs());
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Runs the intercepted call only when enabled; results are cached per join point unless ignoreCache is set,
     * and the real call is made at most 10 times per join point.
     */
    public Object resolveWithCache(ProceedingJoinPoint pjp, boolean enable, Object disabledResult, boolean ignoreCache) {
        if (pjp == null) {
            return disabledResult;
        }
        try {
            // Calls whose join point string forms match share one cache entry and one counter.
            String key = pjp.toString();
            logIfEnabled(TAG, key + " enable=" + enable);
            if (enable) {
                // With ignoreCache the cache is never read, so every allowed call may reach the
                // target.
                Object result = ignoreCache ? null : resultCache.get(key);
                if (result == null) {
                    int count = unboxCount(callCounts.get(key));
                    // The first ten calls per key reach the target. After that, with ignoreCache
                    // false and nothing cached, the target is skipped; e.g. count 10 and
                    // ignoreCache false returns null. With ignoreCache true the target is always
                    // called.
                    if (count < 10 || ignoreCache) {
                        result = proceed(pjp);
                    }
                    // Only non-null results are stored, so a target returning null is retried
                    // until the counter reaches 10.
                    if (!ignoreCache && result != null) {
                        resultCache.put(key, result);
                    }
                    // The counter advances even when ignoreCache is true, stopping at 10.
                    if (count < 10) {
                        callCounts.put(key, count + 1);
                    }
                }
                if (ApplicationConfigure.getInstance().isTestConfig()) {
                    String loacation = pjp.getSignature().getDeclaringType().getName();
                    logIfEnabled(TAG, key + " enable=true value=" + result + " location=" + loacation
                            + " ignoreCache=" + ignoreCache + " count = " + unboxCount(callCounts.get(key)));
                }
                // When enabled, the result is returned even if null; disabledResult is used only
                // for a null join point, a disabled switch, or a thrown exception.
                return result;
            }
            logIfEnabled(TAG, key + " enable=false");
        } catch (Throwable th) {
        }
        // Also reached when anything in the try block throws, since the catch is empty.
        return disabledResult;
    }

    /**
     * Same as resolveWithCache with null as the disabled fallback.
     */
    public Object resolve(ProceedingJoinPoint pjp, boolean enable, boolean ignoreCache) {
        return resolveWithCache(pjp, enable, null, ignoreCache);
    }

    public Object hookContentResolverQuery(ProceedingJoinPoint joinPoint) {
        Object uri = argAtStatic(this, joinPoint, 0);
        // Only URIs whose text contains one of the three substrings are gated. A blocked query
        // returns null, and an allowed one runs fresh because ignoreCache is true.
        if ((uri instanceof Uri) && (uri.toString().contains("book") || uri.toString().contains("his") || uri.toString().contains("siminfo"))) {
            logDebug(TAG, "RContentResolverQuery uri=" + uri);
            return resolve(joinPoint, AppApplication.isSensitiveAccessAllowed(), true);
        }
        return proceed(joinPoint);
    }

    public Object hookRuntimeExec(ProceedingJoinPoint joinPoint) {
        Object command = argAtStatic(this, joinPoint, 0);
        if (command instanceof String) {
            String s = (String) command;
            // Only these two command substrings are gated. ProcessStub.create() is evaluated on
            // every matching call, even when access is allowed, because Java evaluates arguments
            // first.
            if (s.contains("cat /sys/class/net/wlan0/address") || s.contains("pm list package")) {
                logDebug(TAG, "Runtime.exec command=" + command);
                return resolveWithCache(joinPoint, AppApplication.isSensitiveAccessAllowed(), ProcessStub.create(), true);
            }
        }
        return proceed(joinPoint);
    }

    public Object hookNbtstatExec(ProceedingJoinPoint joinPoint) {
        Object command = argAtStatic(this, joinPoint, 0);
        // Any command containing this substring is gated the same way as in hookRuntimeExec.
        if ((command instanceof String) && ((String) command).contains("nbtstat")) {
            logDebug(TAG, "Runtime.exec command=" + command);
            return resolveWithCache(joinPoint, AppApplication.isSensitiveAccessAllowed(), ProcessStub.create(), true);
        }
        return proceed(joinPoint);
    }

    /**
     * enable is false, so the target never runs and each call gets a new empty ArrayList.
     */
    public Object hookEmptyListA(ProceedingJoinPoint joinPoint) {
        return resolveWithCache(joinPoint, false, new ArrayList(), true);
    }

    public Object hookEmptyListB(ProceedingJoinPoint joinPoint) {
        return resolveWithCache(joinPoint, false, new ArrayList(), true);
    }

    public Object hookStringDefault(ProceedingJoinPoint joinPoint) {
        // Caching is always on here, so the first non-null result is reused for every later call
        // with the same key; when blocked, the result is "".
        return resolveWithCache(joinPoint, AppApplication.isSensitiveAccessAllowed(), "", false);
    }

    /**
     * hasArgs makes calls with arguments bypass the cache and call through each time, while calls
     * without arguments are cached.
     */
    public Object hookStringDefaultCached(ProceedingJoinPoint joinPoint) {
        return resolveWithCache(joinPoint, AppApplication.isSensitiveAccessAllowed(), "", hasArgsStatic(this, joinPoint));
    }

    /**
     * Always disabled, so it returns "" without calling the target.
     */
    public Object hookStringDisabledCached(ProceedingJoinPoint joinPoint) {
        return resolveWithCache(joinPoint, false, "", hasArgsStatic(this, joinPoint));
    }

    /**
     * Blocked calls get null; caching follows the same argument rule as hookStringDefaultCached.
     */
    public Object hookBoolCached(ProceedingJoinPoint joinPoint) {
        return resolve(joinPoint, AppApplication.isSensitiveAccessAllowed(), hasArgsStatic(this, joinPoint));
    }

    public Object hookStringCachedK(ProceedingJoinPoint joinPoint) {
        return resolveWithCache(joinPoint, AppApplication.isSensitiveAccessAllowed(), "", hasArgsStatic(this, joinPoint));
    }

    public Object hookStringCachedL(ProceedingJoinPoint joinPoint) {
        return resolveWithCache(joinPoint, AppApplication.isSensitiveAccessAllowed(), "", hasArgsStatic(this, joinPoint));
    }

    public Object hookStringCachedM(ProceedingJoinPoint joinPoint) {
        return resolveWithCache(joinPoint, AppApplication.isSensitiveAccessAllowed(), "", hasArgsStatic(this, joinPoint));
    }

    public Object hookStringCachedN(ProceedingJoinPoint joinPoint) {
        return resolveWithCache(joinPoint, AppApplication.isSensitiveAccessAllowed(), "", hasArgsStatic(this, joinPoint));
    }

    public Object hookStringCachedO(ProceedingJoinPoint joinPoint) {
        return resolveWithCache(joinPoint, AppApplication.isSensitiveAccessAllowed(), "", hasArgsStatic(this, joinPoint));
    }

    /**
     * The fallback 0 is autoboxed to Integer.
     */
    public Object hookIntCached(ProceedingJoinPoint joinPoint) {
        return resolveWithCache(joinPoint, AppApplication.isSensitiveAccessAllowed(), 0, hasArgsStatic(this, joinPoint));
    }

    public Object hookNullCachedQ(ProceedingJoinPoint joinPoint) {
        return resolveWithCache(joinPoint, AppApplication.isSensitiveAccessAllowed(), null, hasArgsStatic(this, joinPoint));
    }

    public Object hookNullCachedR(ProceedingJoinPoint joinPoint) {
        return resolveWithCache(joinPoint, AppApplication.isSensitiveAccessAllowed(), null, hasArgsStatic(this, joinPoint));
    }

    public Object hookBoolCachedS(ProceedingJoinPoint joinPoint) {
        return resolve(joinPoint, AppApplication.isSensitiveAccessAllowed(), hasArgsStatic(this, joinPoint));
    }

    /**
     * The result is discarded; the target only runs when access is allowed.
     */
    public void hookVoid(ProceedingJoinPoint joinPoint) {
        resolve(joinPoint, AppApplication.isSensitiveAccessAllowed(), hasArgsStatic(this, joinPoint));
    }

    public Object hookSecureGetString(ProceedingJoinPoint joinPoint) {
        // Index 1 is the setting name in Settings.Secure.getString(resolver, name). Only
        // "android_id" is gated, with caching on, so the first allowed non-null value is reused.
        Object key = argAtStatic(this, joinPoint, 1);
        if ((key instanceof String) && ((String) key).equals("android_id")) {
            logDebug(TAG, "POINT_CUT_CONTENT_SECURE_GET_STRING:" + key);
            return resolve(joinPoint, AppApplication.isSensitiveAccessAllowed(), false);
        }
        return proceed(joinPoint);
    }

    public Object hookDexFindClass(ProceedingJoinPoint joinPoint) {
        Object className = argAtStatic(this, joinPoint, 0);
        if (className instanceof String) {
            String strClassName = (String) className;
            logDebug(TAG, "POINT_CUT_DEX_FIND_CLASS: className=" + strClassName + " StackTrace=" + Log.getStackTraceString(new Throwable("trace")));
            // Tencent smtt/tbs classes are always blocked; bytedance and qq ad classes follow the access switch
            boolean allowQuery = !strClassName.startsWith("com.bytedance") ? !(strClassName.startsWith("com.tencent.smtt") || strClassName.startsWith("com.tencent.tbs")) ? strClassName.startsWith("com.qq.e.comm") ? AppApplication.isSensitiveAccessAllowed() : true : false : AppApplication.isSensitiveAccessAllowed();
            return resolve(joinPoint, allowQuery, true);
        }
        return proceed(joinPoint);
    }

    public Object hookMethodInvoke(ProceedingJoinPoint joinPoint) {
        // The target is the Method object whose invoke call was intercepted.
        Object target = joinPoint.getTarget();
        if (target instanceof Method) {
            Method originMethod = (Method) target;
            String methodName = originMethod.getName();
            // getSubscriberId is always blocked with null, while the other names below follow the
            // access switch; neither path caches.
            if ("getSubscriberId".equals(methodName)) {
                logDebug(TAG, "method invoke intercept:" + originMethod.getName());
                return resolve(joinPoint, false, true);
            } else if ("getImei".equals(methodName) ||
                    "getSimSerialNumber".equals(methodName) ||
                    "getSSID".equals(methodName) ||
                    "getBSSID".equals(methodName) ||
                    "getDeviceId".equals(methodName) ||
                    "getMeid".equals(methodName) ||
                    "getLine1Number".equals(methodName)) {
                logDebug(TAG, "method invoke intercept:" + originMethod.getName());
                return resolve(joinPoint, AppApplication.isSensitiveAccessAllowed(), true);
            }
        }
        return proceed(joinPoint);
    }

    /**
     * Public wrapper so callers outside the class use the same test-config check.
     */
    public static void logDebug(String tag, String s) {
        logIfEnabled(tag, s);
    }

    private static void logIfEnabled(String tag, String s) {
        if (ApplicationConfigure.getInstance().isTestConfig()) {
            Debug.debug(tag, s);
        }
    }

    /**
     * Treats keys that were never called as count 0.
     */
    private static int unboxCount(Integer count) {
        return count == null ? 0 : count.intValue();
    }

    /**
     * Assigned only in createInstance.
     */
    public static MethodAspect INSTANCE;
}
