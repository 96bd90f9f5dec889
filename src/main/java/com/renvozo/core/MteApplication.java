/*
 * A lazily created singleton that holds the Context used to load the native mttypes library and
 * its C++ runtime. The context comes from init or, if none is set, from
 * BaseApplication.getApplication, fetched by reflection and routed through MethodAspect.
 * getInstance must create the singleton before init runs, because newInstance also creates the
 * lock that init and getContext synchronize on. loadLibrary returns early once a load has
 * finished, and only after that does a missing context produce an error log.
 */
package com.renvozo.core;

import android.app.Application;
import android.content.Context;
import android.support.annotation.Keep;

import com.getkeepsafe.relinker.ReLinker;
import com.renvozo.boxxcam.aspect.MethodAspect;
import com.renvozo.core.types.NDebug;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

@Keep
public class MteApplication {
    /**
     * Set by init or by getContext's lookup; once non-null, getContext returns it without another
     * lookup.
     */
    private Context context = null;

    /**
     * Created in newInstance together with the singleton; the blocks in init and getContext lock
     * on it.
     */
    private static Object mSyncLock;
    private static MteApplication application = null;
    /**
     * Turned on after the first successful library load, so getContext reports a missing context
     * only from then on.
     */
    private static boolean needPrintfError = false;

    /**
     * Set only once mttypes has loaded; while it is false, each loadLibrary call tries again.
     */
    private static boolean mHasLoadedLibrary = false;

    private static void initJoinPoints() {
        Factory factory = new Factory("MteApplication.java", com.renvozo.core.MteApplication.class);
        invokeJoinPoint = factory.makeSJP("method-call", factory.makeMethodSig("181", "invoke", "java.lang.reflect" +
                ".Method", "java.lang.Object:[Ljava.lang.Object;", "arg0:arg1", "java.lang.IllegalAccessException:java" +
                ".lang.IllegalArgumentException:java.lang.reflect.InvocationTargetException", "java.lang.Object"), 56);
    }

    /**
     * A quick unsynchronized null check, with newInstance checking again under the class lock. Any
     * Throwable during creation is printed and turned into a null return.
     */
    public static MteApplication getInstance() {
        try {
            if (application == null) {
                newInstance();
            }
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }

        return application;
    }

    /**
     * The second check keeps two racing callers from creating two instances and two locks.
     */
    private static synchronized MteApplication newInstance() {
        if (application == null) {
            application = new com.renvozo.core.MteApplication();
            mSyncLock = new Object();
        }

        return application;
    }

    /**
     * Returns the cached context, or tries the reflective lookup. Any lookup failure is swallowed
     * and leaves null, so callers must handle a null result.
     */
    public Context getContext() {
        if (context == null) {
            try {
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
                                // This object is the join point's this; the target is null because
                                // getApplication is called as a static method.
                                JoinPoint joinPoint = Factory.makeJP(invokeJoinPoint, this, method, null, args);
                                MethodAspect aspect = MethodAspect.getInstance();
                                // State order, instance, method, target, args and join point, must
                                // match MteApplication$AjcClosure1.run.
                                Object result = aspect.hookMethodInvoke(new MteApplication$AjcClosure1(new Object[]{this, method, null, args, joinPoint})
                                        .linkClosureAndJoinPoint(4112));
                                Application application = (Application) result;
                                if (application != null) {
                                    // Written under the shared lock, as in init.
                                    synchronized (mSyncLock) {
                                        context = application.getBaseContext();
                                    }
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

            if (context == null && needPrintfError) {
                NDebug.e("ERROR: please setContext for MteApplication.");
            }
        }

        return context;
    }

    /**
     * 设置Context并加载so库
     * 如果Application继承于BaseApplication时，则不需要调用这个代码
     */
    public void init(Context context) {
        // Writes the singleton's context whichever instance init is called on, then loads the
        // libraries under the same lock. A null context makes loadLibrary try the reflective
        // lookup.
        synchronized (mSyncLock) {
            application.context = context;
            loadLibrary();
        }
    }

    /**
     * Each getContext call below reuses the stored context. With a context it loads through
     * ReLinker; without one it uses System.loadLibrary. Either runtime library may fail quietly,
     * but a mttypes failure propagates and leaves the flags false.
     */
    private static void loadLibrary() {
        if (mHasLoadedLibrary) {
            return;
        }

        if (MteApplication.getInstance().getContext() != null) {
            try {
                ReLinker.loadLibrary(MteApplication.getInstance()
                        .getContext(), "gnustl_shared");
            } catch (Throwable e) {
                e.printStackTrace();
            }

            try {
                ReLinker.loadLibrary(MteApplication.getInstance()
                        .getContext(), "c++_shared");
            } catch (Throwable e) {
                e.printStackTrace();
            }

            ReLinker.loadLibrary(MteApplication.getInstance()
                    .getContext(), "mttypes");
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

            System.loadLibrary("mttypes");
        }

        // Reached only after mttypes has loaded in either branch.
        needPrintfError = true;
        mHasLoadedLibrary = true;
    }

    /**
     * Body of the advised Method.invoke call, reached through MteApplication$AjcClosure1.run.
     */
    static final Object invokeMethod(MteApplication instance, Method method, Object target, Object[] args, JoinPoint joinPoint) throws IllegalAccessException, InvocationTargetException {
        return method.invoke(target, args);
    }

    private static JoinPoint.StaticPart invokeJoinPoint = null;

    static {
        // Builds the join point when the class loads, before getContext can use it.
        initJoinPoints();
    }
}
