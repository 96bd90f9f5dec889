package com.renvozo.library.util.device;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import com.renvozo.library.application.BaseApplication;

import org.aspectj.lang.JoinPoint;

/**
 * 主要描述：
 * 工具类
 * 包含了 设备型号、屏幕尺寸与设备密度辅助方法
 */
public class DeviceUtils {

    private static JoinPoint.StaticPart getDeviceIdJoinPoint = null;

    private static JoinPoint.StaticPart getMacAddressJoinPoint = null;

    /**
     * These static parts describe woven call sites; initJoinPoints fills them once when the class
     * loads.
     */
    private static JoinPoint.StaticPart execJoinPoint = null;

    private static JoinPoint.StaticPart getSecureStringJoinPoint = null;

    static {
        // Runs before any method of this class, so the join points exist before a woven call site
        // can reference them.
        initJoinPoints();
    }

    /**
     * 获取当前设备密度
     *
     * @return 成功返回当前的 density，否则异常
     */
    public static float getDensity() {
        return getDensity(BaseApplication.getApplication());
    }

    /**
     * 获取当前设备密度
     *
     * @param context the context
     * @return 获取当前设备密度
     */
    public static float getDensity(Context context) {
        return context.getApplicationContext().getResources().getDisplayMetrics().density;
    }

    /**
     * 转换 dp 为 px
     *
     * @param dp 需要转换的dp数值
     * @return 四舍五入后的像素值
     */
    public static int dpToPx(float dp) {
        return dpToPx(BaseApplication.getApplication(), dp);
    }

    /**
     * 转换 dp 为 px
     *
     * @param context the context
     * @param dp      scale dp to px by density
     * @return 四舍五入后的像素值
     */
    public static int dpToPx(Context context, float dp) {
        // Adding 0.5 then truncating rounds to nearest for non-negative values: 10dp at density
        // 2.75 gives 27.5 + 0.5 = 28. Negative dp rounds toward zero instead.
        return (int) (dp * context.getApplicationContext().getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * 获取设备型号
     *
     * @return 获取设备型号
     */
    public static String getDeviceModel() {
        return android.os.Build.MODEL;
    }

    /**
     * 获取设备最长边的像素
     *
     * @return 最长边的像素
     */
    public static int getScreenLongSide() {
        return getLongerSide(BaseApplication.getApplication());
    }

    /**
     * 获取设备最长边的像素
     *
     * @param context the context
     * @return 最长边的像素
     */
    public static int getLongerSide(Context context) {
        final DisplayMetrics displayMetrics = context.getApplicationContext().getResources().getDisplayMetrics();
        int longSide;
        // On a square screen both sides are equal and heightPixels is returned; the result follows
        // the current orientation's metrics.
        if (displayMetrics.widthPixels > displayMetrics.heightPixels) {
            longSide = displayMetrics.widthPixels;
        } else {
            longSide = displayMetrics.heightPixels;
        }
        return longSide;
    }

    /**
     * scale dp to px by Density of device
     *
     * @param dp scale dp to px by density
     * @return dp 乘以设备密度的结果
     */
    public static float scaleByDensity(float dp) {
        return scaleByDensity(BaseApplication.getApplication(), dp);
    }

    /**
     * scale dp to px by Density of device
     *
     * @param context the context
     * @param dp      scale dp to px by density
     * @return dp 乘以设备密度的结果
     */
    public static float scaleByDensity(Context context, float dp) {
        // Unlike dpToPx, no rounding is applied, so 10dp at density 2.75 yields 27.5.
        return dp * context.getApplicationContext().getResources().getDisplayMetrics().density;
    }

    /**
     * 获取设备最短边的像素
     *
     * @return 最短边的像素
     */
    public static int getScreenShortSide() {
        return getShorterSide(BaseApplication.getApplication());
    }

    /**
     * 获取设备最短边的像素
     *
     * @param context the context
     * @return 最短边的像素
     */
    public static int getShorterSide(Context context) {
        final DisplayMetrics displayMetrics = context.getApplicationContext().getResources().getDisplayMetrics();
        int longSide;
        // Mirror of getLongerSide: a square screen returns widthPixels. The local is named
        // longSide but holds the shorter side.
        if (displayMetrics.widthPixels > displayMetrics.heightPixels) {
            longSide = displayMetrics.heightPixels;
        } else {
            longSide = displayMetrics.widthPixels;
        }
        return longSide;
    }

    /**
     * 创建被织入调用的 AspectJ 静态连接点
     */
    private static void initJoinPoints() {
        // Each makeSJP binds a method signature to a call-site number; the strings follow
        // AspectJ's encoding of modifiers, declaring type, parameter types, names, exceptions and
        // return type.
        org.aspectj.runtime.reflect.Factory factory = new org.aspectj.runtime.reflect.Factory("DeviceUtils.java", DeviceUtils.class);
        getDeviceIdJoinPoint = factory.makeSJP("method-call", factory.makeMethodSig("1", "getDeviceId", "android.telephony.TelephonyManager", "", "", "", "java.lang.String"), 155);
        getMacAddressJoinPoint = factory.makeSJP("method-call", factory.makeMethodSig("1", "getMacAddress", "android.net.wifi.WifiInfo", "", "", "", "java.lang.String"), 174);
        execJoinPoint = factory.makeSJP("method-call", factory.makeMethodSig("1", "exec", "java.lang.Runtime", "java.lang.String", "command", "java.io.IOException", "java.lang.Process"), 183);
        getSecureStringJoinPoint = factory.makeSJP("method-call", factory.makeMethodSig("9", "getString", "android.provider.Settings$Secure", "android.content.ContentResolver:java.lang.String", "resolver:name", "", "java.lang.String"), 217);
    }


}
