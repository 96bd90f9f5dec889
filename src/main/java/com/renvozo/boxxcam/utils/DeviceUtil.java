/*
 * Reports display sizes and build strings, and works out whether the screen is long.
 * getRealMaxSide measures the full display, including the navigation bar, by calling
 * Display.getRealMetrics and Display.getRealSize through reflection. Each reflective call is
 * wrapped in an AspectJ join point and closure so MethodAspect can run around it, and the closures
 * call back into invokeReflectiveMetrics and invokeReflectiveSize. The static block must build
 * both static parts before any such call, and the real side and the long-screen flag stay cached
 * in static fields for the life of the process.
 */
package com.renvozo.boxxcam.utils;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.renvozo.boxxcam.aspect.MethodAspect;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.util.device.DeviceUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class DeviceUtil {
    /**
     * Zero means not measured yet; once positive, getRealMaxSide returns it without measuring
     * again.
     */
    private static int cachedScreenSide = 0;

    /**
     * Three states: -1 not computed yet, 1 long, 0 not long.
     */
    private static int longScreenFlag = -1;

    static {
        // Runs when the class loads, so the static parts used in getRealMaxSide are set before any
        // call.
        initPointcuts();
    }

    private static JoinPoint.StaticPart realMetricsPointcut;
    private static JoinPoint.StaticPart realSizePointcut;

    /**
     * Uses the application context's resource metrics; returning the larger of width and height
     * makes the result the same in either orientation.
     */
    public static int getLongSide(Context context) {
        DisplayMetrics resolution = context.getApplicationContext().getResources().getDisplayMetrics();
        if (resolution.widthPixels > resolution.heightPixels) {
            return resolution.widthPixels;
        }
        return resolution.heightPixels;
    }

    /**
     * Same source as getLongSide, returning the smaller dimension.
     */
    public static int getShortSide(Context context) {
        DisplayMetrics resolution = context.getApplicationContext().getResources().getDisplayMetrics();
        if (resolution.widthPixels > resolution.heightPixels) {
            return resolution.heightPixels;
        }
        return resolution.widthPixels;
    }

    public static String getBrand() {
        return Build.BRAND;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * @return 机身高度是否大于两倍屏幕宽度，如true 为长机
     */
    public static boolean isLongScreen() {
        if (longScreenFlag == -1) {
            // Example: a real long side of 2340 over a short side of 1080 gives 2.17, so the flag
            // becomes 1; 1920 over 1080 gives 1.78 and the flag becomes 0.
            float ratio = getRealMaxSide() * 1.0f / DeviceUtils.getScreenShortSide();
            if (ratio >= 2.0f) {
                longScreenFlag = 1;
            } else {
                longScreenFlag = 0;
            }
        }
        return longScreenFlag == 1;
    }

    /**
     * 获取真实的高度，包括底部导航条
     */
    public static int getRealMaxSide() {
        // For this one model the library's long side is returned directly and nothing is cached.
        if ("L36h".equalsIgnoreCase(DeviceUtils.getDeviceModel())) {
            return DeviceUtils.getScreenLongSide();
        }
        if (cachedScreenSide > 0) {
            return cachedScreenSide;
        }
        WindowManager windowManager = (WindowManager) BaseApplication.getApplication().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        if (metrics.widthPixels > metrics.heightPixels) {
            cachedScreenSide = metrics.widthPixels;
        } else {
            cachedScreenSide = metrics.heightPixels;
        }

        try {
            // Looked up by reflection; any failure from here on is caught below and leaves the
            // value cached so far.
            Class c = Class.forName("android.view.Display");
            Method method = c.getMethod("getRealMetrics", DisplayMetrics.class);

            // 反射调用经由切面转发执行
            Object[] displayObjs = {metrics};
            JoinPoint.StaticPart retMetrics = realMetricsPointcut;
            JoinPoint retJoinPoint = Factory.makeJP(retMetrics, null, method, display, displayObjs);

            MethodAspect retAspect = MethodAspect.getInstance();
            // Order must match RealMetricsClosure, which reads the method, receiver, argument
            // array and join point from indices 0 to 3.
            Object[] paramsArrays = {method, display, displayObjs, retJoinPoint};
            // The aspect is handed the closure, whose run performs the reflective invoke that
            // fills metrics; metrics is read only after this returns.
            retAspect.hookMethodInvoke(new RealMetricsClosure(paramsArrays).linkClosureAndJoinPoint(16));

            // The longer of width and height is taken, so the orientation does not matter.
            cachedScreenSide = Math.max(metrics.widthPixels, metrics.heightPixels);

            // getRealSize fills a Point rather than metrics; its long side is then compared with
            // the one from metrics.
            method = c.getMethod("getRealSize", Point.class);
            Point point = new Point();

            Object[] displayObjs2 = {point};
            JoinPoint.StaticPart retSize = realSizePointcut;
            JoinPoint retJoinPoint2 = Factory.makeJP(retSize, null, method, display, displayObjs2);

            MethodAspect retAspect2 = MethodAspect.getInstance();
            Object[] paramsArrays2 = {method, display, displayObjs2, retJoinPoint2};
            retAspect2.hookMethodInvoke(new RealSizeClosure(paramsArrays2).linkClosureAndJoinPoint(16));

            // The real size wins only when it is larger, so the cache holds the greater of the two
            // long sides.
            int realLongSide = Math.max(point.x, point.y);
            if (realLongSide > cachedScreenSide) {
                cachedScreenSide = realLongSide;
            }
        } catch (Exception e) {
            // A reflection or invoke failure is printed, and the method returns whatever was
            // cached before the failing step.
            e.printStackTrace();
        }
        return cachedScreenSide;
    }

    /**
     * Target of RealMetricsClosure.run; the join point is carried along but not used here.
     */
    static final Object invokeReflectiveMetrics(Method method, Object receiver, Object[] args, JoinPoint joinPoint) throws IllegalAccessException,
            InvocationTargetException {
        return method.invoke(receiver, args);
    }

    /**
     * Target of RealSizeClosure.run; it has the same body as invokeReflectiveMetrics but is
     * reached through the size join point.
     */
    static final Object invokeReflectiveSize(Method method, Object receiver, Object[] args, JoinPoint joinPoint) throws IllegalAccessException,
            InvocationTargetException {
        return method.invoke(receiver, args);
    }

    /**
     * Builds one static part per reflective call site; both describe the same
     * Method.invoke(Object, Object[]) signature and differ only in their last argument.
     */
    private static void initPointcuts() {
        Factory ajcAPTFactory = new Factory("DeviceUtil.java", DeviceUtil.class);
        realMetricsPointcut = ajcAPTFactory.makeSJP(
                "method-call",
                ajcAPTFactory
                        .makeMethodSig("181", "invoke", "java.lang.reflect.Method", "java.lang.Object:[Ljava.lang.Object;", "arg0:arg1",
                                "java.lang.IllegalAccessException:java.lang.IllegalArgumentException:java.lang.reflect.InvocationTargetException",
                                "java.lang.Object"), 127);

        realSizePointcut = ajcAPTFactory.makeSJP(
                "method-call",
                ajcAPTFactory
                        .makeMethodSig("181", "invoke", "java.lang.reflect.Method", "java.lang.Object:[Ljava.lang.Object;", "arg0:arg1",
                                "java.lang.IllegalAccessException:java.lang.IllegalArgumentException:java.lang.reflect.InvocationTargetException",
                                "java.lang.Object"), 133);
    }
}
