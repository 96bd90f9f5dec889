/*
 * Applies window-level system UI styling: a fullscreen flag, translucent navigation with hidden
 * immersive navigation, and a light status bar with manufacturer-specific extras. For Xiaomi,
 * MIUI's setExtraFlags is not called directly. Instead the reflected Method, window and arguments
 * are packed with a JoinPoint built from staticPart into a ReflectInvokeClosure and handed to
 * MethodAspect.hookMethodInvoke, and the closure ends in invokeMethod. The static initializer sets
 * staticPart, so it exists before any setLightStatusBar call. Each public styling method returns
 * early on a null window.
 */
package com.renvozo.boxxcam.utils;

import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

import com.renvozo.boxxcam.aspect.MethodAspect;

/**
 * 状态栏工具类
 * 
 * 支持：
 * - 状态栏样式管理功能
 * - 全屏模式设置
 * 
 */
public class StatusBarUtil {

    /**
     * 设置全屏模式
     * 
     * @param window 窗口对象
     */
    public static void setFullScreen(Window window) {
        if (window == null) {
            return;
        }
        // Passing the same value as flag and mask sets FLAG_FULLSCREEN without touching the
        // window's other flags.
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * 设置透明导航栏并以沉浸模式隐藏导航栏
     * 
     * @param window 窗口对象
     */
    public static void setTranslucentStatusBar(Window window) {
        if (window == null) {
            return;
        }
        
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        WindowManager.LayoutParams params = window.getAttributes();
        // The visibility bits are assigned, not OR-ed, so any bits previously stored in these
        // params are dropped. IMMERSIVE_STICKY re-hides the navigation bar after the user swipes
        // it in.
        params.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        window.setAttributes(params);
    }

    /**
     * 设置亮色状态栏（深色图标）
     * 
     * 通过反射实现，兼容不同ROM和厂商的屏幕
     * 或尝试使用View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
     * 
     * @param window 窗口对象
     */
    public static void setLightStatusBar(Window window) {
        if (window == null) {
            return;
        }
        
        // API 23 is the first level with SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, so dark icons go on a
        // white bar. On 21 and 22 the bar is black so its light icons stay readable, and below 21
        // nothing is set here. setSystemUiVisibility replaces the decor view's earlier flags.
        if(Build.VERSION.SDK_INT >= 23) {
            window.setStatusBarColor(Color.WHITE);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        } else if(Build.VERSION.SDK_INT >= 21) {
            window.setStatusBarColor(Color.BLACK);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }

        // 小米MIUI支持
        if (Build.MANUFACTURER.equalsIgnoreCase("Xiaomi")) {
            Class<? extends Window> clazz = window.getClass();
            try {
                // On ROMs without this class, Class.forName throws and the catch below logs the
                // error.
                Class<?> layoutParams = Class.forName("android.view.MiuiWindowManager$LayoutParams");
                if (layoutParams == null) return;
                Field field = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_TRANSPARENT");
                int flagTransparency = field.getInt(layoutParams);
                field = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE");
                final int darkModeFlag = field.getInt(layoutParams);
                // setExtraFlags(int, int) is looked up as a public method on the window's concrete
                // class.
                Method method = clazz.getMethod("setExtraFlags", int.class, int.class);
                Object[] args = new Object[]{darkModeFlag, darkModeFlag};
                // The JoinPoint describes this reflective call (static part, null this, the Method
                // as target, the window and args). It is handed to MethodAspect together with the
                // closure.
                JoinPoint joinPoint = Factory.makeJP(staticPart, null, method, window, args);
                MethodAspect aspect = MethodAspect.getInstance();
                // The slot order must match the casts in ReflectInvokeClosure.run: Method, target,
                // argument array, JoinPoint.
                Object[] state = new Object[]{method, window, args, joinPoint};
                aspect.hookMethodInvoke(new ReflectInvokeClosure(state).linkClosureAndJoinPoint(16));
            } catch (Exception e) {
                Logger.error(StatusBarUtil.class.getSimpleName(), e);
            }
        }

        // 魅族Flyme支持
        if(Build.MANUFACTURER.equalsIgnoreCase("Meizu")) {
            try {
                WindowManager.LayoutParams lp = window.getAttributes();
                // Both fields are looked up on the framework LayoutParams class; on builds lacking
                // them, getDeclaredField throws and the error is logged.
                Field darkFlag = WindowManager.LayoutParams.class.getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON");
                Field meizuFlags = WindowManager.LayoutParams.class.getDeclaredField("meizuFlags");
                darkFlag.setAccessible(true);
                meizuFlags.setAccessible(true);
                int bit = darkFlag.getInt(null);
                int value = meizuFlags.getInt(lp);
                // OR-ing keeps any Meizu flags already set, and the change takes effect only
                // through setAttributes.
                meizuFlags.setInt(lp, value | bit);
                window.setAttributes(lp);
            } catch (Exception e) {
                Logger.error(StatusBarUtil.class.getSimpleName(), e);
            }
        }
    }

    /**
     * Filled once by the static initializer through initPointcuts and reused for every JoinPoint
     * built in setLightStatusBar.
     */
    private static JoinPoint.StaticPart staticPart;

    /**
     * Performs the reflective call for ReflectInvokeClosure; an exception thrown inside the target
     * method arrives wrapped in InvocationTargetException.
     */
    public static final Object invokeMethod(Method method, Object object, Object[] args,
                                     JoinPoint pjp) throws IllegalAccessException, InvocationTargetException {
        return method.invoke(object, args);
    }

    private static void initPointcuts() {
        // The signature strings describe Method.invoke(Object, Object[]) returning Object with its
        // three checked exceptions, matching the call made in invokeMethod.
        Factory factory = new Factory("BoxCamStatusBarUtil.java", StatusBarUtil.class);
        staticPart = factory.makeSJP("method-call", factory.makeMethodSig("181", "invoke",
                "java.lang.reflect.Method", "java.lang.Object:[Ljava.lang.Object;",
                "arg0:arg1", "java.lang.IllegalAccessException:java.lang.IllegalArgumentException:java.lang.reflect.InvocationTargetException",
                "java.lang.Object"), 56);
    }

    static {
        initPointcuts();
    }

}
