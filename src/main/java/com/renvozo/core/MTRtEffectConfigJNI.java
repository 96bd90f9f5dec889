/*
 * Loads the native effect libraries and exposes init and log-level calls into them. The static
 * initializer builds the join point, installs a logcat logger for ReLinker and loads the
 * libraries. At that point no context is stored, so that first load uses System.loadLibrary.
 * ndkInit stores the application context and calls nInit, loading the libraries again through
 * ReLinker and retrying once if nInit throws. getAssetManager returns the stored context's assets;
 * with no stored context it first fetches the application from BaseApplication.getApplication by
 * reflection, routed through MethodAspect.
 */
package com.renvozo.core;

import android.app.Application;
import android.content.Context;
import android.content.res.AssetManager;
import android.support.annotation.Keep;
import android.util.Log;

import com.getkeepsafe.relinker.ReLinker;
import com.renvozo.boxxcam.aspect.MethodAspect;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

@Keep
public class MTRtEffectConfigJNI {
    private static JoinPoint.StaticPart invokeJoinPoint = null;
    /**
     * Passed to ReLinker on every load in loadLibrary; logs go to the "relinker" tag at debug
     * level.
     */
    public static ReLinker.Logger logger;
    /**
     * Set by ndkInit or by getAssetManager's lookup; when set, loadLibrary loads through ReLinker
     * instead of System.loadLibrary.
     */
    private static Context applicationContext;

    /**
     * Receives the enum ordinal, so the constant order in MTRtEffectLogLevel is what native code
     * sees.
     */
    private static native void nSetLogLevel(int logLevel);

    private static native boolean nInit(Context context, AssetManager assetManager);

    private static void initJoinPoints() {
        Factory factory = new Factory("MTRtEffectConfigJNI.java", MTRtEffectConfigJNI.class);
        invokeJoinPoint = factory.makeSJP("method-call", factory.makeMethodSig("181", "invoke", "java.lang.reflect.Method", "java.lang.Object:[Ljava.lang.Object;", "arg0:arg1", "java.lang.IllegalAccessException:java.lang.IllegalArgumentException:java.lang.reflect.InvocationTargetException", "java.lang.Object"), 113);
    }

    public static AssetManager getAssetManager() {
        if (applicationContext == null) {
            try {
                // If the class is missing, ClassNotFoundException is swallowed and nothing is
                // stored.
                Class applicationClass = Class.forName("com.renvozo.library.application.BaseApplication");
                if (applicationClass != null) {
                    try {
                        Method method = applicationClass.getMethod("getApplication");
                        if (method != null) {

                            try {
                                // Never thrown here; keeps the checked exceptions below catchable.
                                if (false) {
                                    throw (IllegalAccessException) null;
                                }
                                if (false) {
                                    throw (InvocationTargetException) null;
                                }
                                // The reflective call is routed through the method aspect.
                                Object[] args = new Object[0];
                                // Null target and this, since getApplication is called as a static
                                // method.
                                JoinPoint joinPoint = Factory.makeJP(invokeJoinPoint, null, method, null, args);
                                MethodAspect aspect = MethodAspect.getInstance();
                                // State order, method, target, args and join point, must match
                                // MTRtEffectConfigJNI$AjcClosure1.run.
                                Object result = aspect.hookMethodInvoke(new MTRtEffectConfigJNI$AjcClosure1(new Object[]{method, null, args, joinPoint}).linkClosureAndJoinPoint(16));
                                Application application = (Application) result;
                                if (application != null) {
                                    applicationContext = application.getBaseContext();
                                }
                            } catch (IllegalAccessException e) {
                            } catch (InvocationTargetException e) {
                            }
                        }
                    } catch (NoSuchMethodException e) {
                    }
                }
            } catch (ClassNotFoundException e) {
            }
        }

        return applicationContext.getAssets();
    }

    /**
     * A null context does nothing. Storing the application context first means the retry loads
     * through ReLinker. If the first nInit throws an Exception, the libraries are loaded and nInit
     * is called again; an exception from the second call propagates.
     */
    public static boolean ndkInit(Context context) {
        if (context != null) {
            applicationContext = context.getApplicationContext();

            try {
                nInit(context, context.getAssets());
            } catch (Exception e) {
                loadLibrary();
                nInit(context, context.getAssets());
            }
        }

        return false;
    }

    /**
     * The two C++ runtime libraries come first, and failures there are printed and ignored. The
     * next four are loaded in a fixed order, and a failure in any of them propagates to the
     * caller.
     */
    public static void loadLibrary() {
        if (applicationContext != null) {
            try {
                ReLinker.log(logger).loadLibrary(applicationContext, "gnustl_shared");
            } catch (Throwable e) {
                e.printStackTrace();
            }

            try {
                ReLinker.log(logger).loadLibrary(applicationContext, "c++_shared");
            } catch (Throwable e) {
                e.printStackTrace();
            }

            ReLinker.log(logger).loadLibrary(applicationContext, "yuv");
            ReLinker.log(logger).loadLibrary(applicationContext, "mttypes");
            ReLinker.log(logger).loadLibrary(applicationContext, "mtimageloader");
            ReLinker.log(logger).loadLibrary(applicationContext, "mtrteffectcore");
        } else {
            try {
                System.loadLibrary("gnustl_shared");
            } catch (Throwable e) {
                e.printStackTrace();
            }

            try {
                System.loadLibrary("c++_shared");
            } catch (Throwable e) {
                e.printStackTrace();
            }

            System.loadLibrary("yuv");
            System.loadLibrary("mttypes");
            System.loadLibrary("mtimageloader");
            System.loadLibrary("mtrteffectcore");
        }

    }

    public static void setLogLevel(MTRtEffectConfigJNI.MTRtEffectLogLevel logLevel) {
        // Ordinal mapping: MTRTEFFECT_LOG_LEVEL_ALL is 0 and MTRTEFFECT_LOG_LEVEL_OFF is 7.
        nSetLogLevel(logLevel.ordinal());
    }

    /**
     * Body of the advised Method.invoke call, reached through MTRtEffectConfigJNI$AjcClosure1.run.
     */
    static final Object invokeMethod(Method method, Object target, Object[] args, JoinPoint joinPoint) throws IllegalAccessException, InvocationTargetException {
        return method.invoke(target, args);
    }

    static {
        // The join point must exist before any reflective call can build a JoinPoint from it.
        initJoinPoints();
        logger = new ReLinker.Logger() {
            @Override
            public void log(String message) {
                Log.d("relinker", message);
            }
        };
        // Runs before any static method can set applicationContext, so this load always takes the
        // System.loadLibrary branch.
        loadLibrary();
    }

    /**
     * Constants are sent as ordinals; adding or reordering them changes the values passed to
     * nSetLogLevel.
     */
    public static enum MTRtEffectLogLevel {
        MTRTEFFECT_LOG_LEVEL_ALL,
        MTRTEFFECT_LOG_LEVEL_VERBOSE,
        MTRTEFFECT_LOG_LEVEL_DEBUG,
        MTRTEFFECT_LOG_LEVEL_INFO,
        MTRTEFFECT_LOG_LEVEL_WARN,
        MTRTEFFECT_LOG_LEVEL_ERROR,
        MTRTEFFECT_LOG_LEVEL_FATAL,
        MTRTEFFECT_LOG_LEVEL_OFF
    }
}
