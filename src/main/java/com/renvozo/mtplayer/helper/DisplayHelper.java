/*
 * Computes the pixel size a video surface should take in a window from the video's size, sample
 * aspect ratio (SAR), rotation and a layout mode. When no window size is given, it uses the screen
 * size instead. getScreenSize reads the full display metrics on API 17 and up. Below that it calls
 * Display's getRawWidth and getRawHeight by reflection. Each reflective invoke goes through
 * MethodAspect.hookMethodInvoke wrapped in a RawWidthInvoker or RawHeightInvoker closure, which
 * calls back into invokeReflectedMethod or invokeReflectedMethodAlt. The join point static parts
 * those calls need are built once in the static initializer.
 */
package com.renvozo.mtplayer.helper;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.Display;
import android.view.WindowManager;

import com.renvozo.boxxcam.aspect.MethodAspect;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DisplayHelper {
    /**
     * Returns (width, height) in pixels. The SDK check prefers getRealMetrics, which exists from
     * API 17, over the reflective path.
     */
    public static Pair<Integer, Integer> getScreenSize(Context context) {
        Pair<Integer, Integer> size;
        if (Build.VERSION.SDK_INT >= 17) {
            size = getRealScreenSize(context);
        } else {
            size = getRawScreenSize(context);
        }
        return size;
    }

    /**
     * Static join point descriptions handed to Factory.makeJP for each reflective call. They stay
     * null until initStaticParts runs in the static initializer.
     */
    private static JoinPoint.StaticPart rawWidthInvokePart;
    private static JoinPoint.StaticPart rawHeightInvokePart;
    private static final String TAG;

    static {
        // The static initializer runs before any static method, so both static parts are set
        // before getRawScreenSize builds join points from them.
        initStaticParts();
        TAG = DisplayHelper.class.getSimpleName();
    }

    /**
     * Target of the width closure: RawWidthInvoker.run unpacks its state and calls this. The call
     * invokes the method on the display with the given argument array.
     */
    static final Object invokeReflectedMethod(Method method, Object target, Object[] args, JoinPoint joinPoint) throws IllegalAccessException, InvocationTargetException {
        return method.invoke(target, args);
    }

    // Join point descriptions for the two reflective Method.invoke calls below
    private static void initStaticParts() {
        Factory factory = new Factory("VideoLayoutHelper.java", DisplayHelper.class);
        rawWidthInvokePart = factory.makeSJP("method-call", factory.makeMethodSig("181", "invoke", "java.lang.reflect.Method", "java.lang.Object:[Ljava.lang.Object;", "arg0:arg1", "java.lang.IllegalAccessException:java.lang.IllegalArgumentException:java.lang.reflect.InvocationTargetException", "java.lang.Object"), 113);
        rawHeightInvokePart = factory.makeSJP("method-call", factory.makeMethodSig("181", "invoke", "java.lang.reflect.Method", "java.lang.Object:[Ljava.lang.Object;", "arg0:arg1", "java.lang.IllegalAccessException:java.lang.IllegalArgumentException:java.lang.reflect.InvocationTargetException", "java.lang.Object"), 114);
    }

    @TargetApi(value = 17)
    private static Pair<Integer, Integer> getRealScreenSize(Context context) {
        // getRealMetrics reports the whole display, so no system bars are subtracted from the
        // size.
        Display default_display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        default_display.getRealMetrics(displayMetrics);
        return new Pair<>(Integer.valueOf(displayMetrics.widthPixels), Integer.valueOf(displayMetrics.heightPixels));
    }

    private static Pair<Integer, Integer> getRawScreenSize(Context context) {
        // Any exception here falls through to the resource display metrics. That includes the
        // hidden methods not being found by getMethod, an invoke failure, or the result not being
        // an Integer.
        try {
            Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            Method raw_width_method = Display.class.getMethod("getRawWidth");
            Method raw_height_method = Display.class.getMethod("getRawHeight");
            // Each value comes from a closure whose state is {method, display, empty argument
            // array, join point}, the order the invoker's run reads back. The closure is passed to
            // hookMethodInvoke, and its result is cast to Integer.
            return new Pair<Integer, Integer>((Integer) MethodAspect.getInstance().hookMethodInvoke(new RawWidthInvoker(new Object[]{raw_width_method, display, new Object[0], Factory.makeJP(rawWidthInvokePart, null, raw_width_method, display, new Object[0])}).linkClosureAndJoinPoint(16)),
                    (Integer) MethodAspect.getInstance().hookMethodInvoke(new RawHeightInvoker(new Object[]{raw_height_method, display, new Object[0], Factory.makeJP(rawHeightInvokePart, null, raw_height_method, display, new Object[0])}).linkClosureAndJoinPoint(16)));
        } catch (Exception e) {
            DisplayMetrics display_metrics = context.getResources().getDisplayMetrics();
            return new Pair<Integer, Integer>(Integer.valueOf(display_metrics.widthPixels), Integer.valueOf(display_metrics.heightPixels));
        }
    }

    /**
     * Same call as invokeReflectedMethod, used by the height closure RawHeightInvoker.
     */
    static final Object invokeReflectedMethodAlt(Method method, Object target, Object[] args, JoinPoint joinPoint) throws IllegalAccessException, InvocationTargetException {
        return method.invoke(target, args);
    }

    /**
     * Returns {layoutWidth, layoutHeight}, or null when the rotated video has no positive width
     * and height. Mode 0 keeps the video's own size when it fits, and mode 3 fills the window and
     * lets one side overflow. Mode 2 takes the whole window, and any other mode fits inside the
     * window keeping the ratio.
     */
    public static int[] computeVideoLayout(Context context, int layout_mode, int window_width, int window_height, int video_width, int video_height, int video_sar_num, int video_sar_den, int video_rotation) {
        int width = video_width;
        int height = video_height;
        int sar_num = video_sar_num;
        int sar_den = video_sar_den;
        // A quarter-turn rotation (±90 or ±270) swaps the dimensions and the SAR parts so the
        // ratio matches the picture as shown. For example, 1080x1920 with rotation 90 is treated
        // as 1920x1080.
        if (Math.abs(video_rotation) == 90 || Math.abs(video_rotation) == 270) {
            width = video_height;
            height = video_width;
            sar_num = video_sar_den;
            sar_den = video_sar_num;
        }
        // A negative value in either dimension means no window size was given, so both dimensions
        // are replaced by the screen size.
        if (window_width < 0 || window_height < 0) {
            Pair<Integer, Integer> screen = getScreenSize(context);
            window_width = ((Integer) screen.first).intValue();
            window_height = ((Integer) screen.second).intValue();
        }
        float window_length = (float) window_width;
        float window_width_ratio = window_length / ((float) window_height);
        if (width > 0 && height > 0) {
            int new_layout_width;
            // This is the display aspect ratio: the pixel ratio, scaled by the SAR only when both
            // SAR parts are positive. For example, 720x576 with SAR 16:15 gives 1.25 * 16 / 15 ≈
            // 1.333.
            float video_height_ratio = ((float) width) / ((float) height);
            if (sar_num > 0 && sar_den > 0) {
                video_height_ratio = video_height_ratio * sar_num / sar_den;
            }
            int new_layout_height;
            // Mode 0 applies only when the video is strictly smaller than the window in both
            // dimensions; otherwise mode 0 falls to the fit branch below. Example: 640x480 in a
            // 1920x1080 window stays 640x480.
            if (layout_mode == 0 && width < window_width && height < window_height) {
                Log.d(TAG, "setVideoLayout to VIDEO_LAYOUT_ORIGIN");
                new_layout_width = (int) (((float) height) * video_height_ratio);
                new_layout_height = height;
            } else if (layout_mode == 3) {
                Log.d(TAG, "setVideoLayout to VIDEO_LAYOUT_ZOOM");
                if (window_width_ratio > video_height_ratio) {
                    new_layout_width = window_width;
                } else {
                    new_layout_width = (int) (((float) window_height) * video_height_ratio);
                }
                if (window_width_ratio < video_height_ratio) {
                    new_layout_height = window_height;
                } else {
                    new_layout_height = (int) (window_length / video_height_ratio);
                }
            } else {
                // keepAspectRatio is true only for mode 2. It makes both branches below take the
                // full window size, e.g. 1920x1080 whatever the video ratio.
                boolean keepAspectRatio;
                if (layout_mode == 2) {
                    keepAspectRatio = true;
                } else {
                    keepAspectRatio = false;
                }
                // Without mode 2, the side where the window is relatively larger is shrunk: a
                // 1920x1080 window with a 1.333 video gives 1080 * 1.333 = 1440 by 1080. With
                // equal ratios both formulas run and give the window size, up to rounding.
                if (!(keepAspectRatio || window_width_ratio < video_height_ratio)) {
                    new_layout_width = (int) (((float) window_height) * video_height_ratio);
                } else {
                    new_layout_width = window_width;
                }
                if (keepAspectRatio || window_width_ratio > video_height_ratio) {
                    new_layout_height = window_height;
                } else {
                    new_layout_height = (int) (window_length / video_height_ratio);
                }
                Log.d(TAG, "setVideoLayout to VIDEO_LAYOUT_STRETCH");
            }
            LogHelper.logDebugFormat(TAG, "VIDEO: %dx%dx%f[SAR:%d:%d], LP: %dx%d, Window: %dx%dx%f, Rotation:%d", Integer.valueOf(width), Integer.valueOf(height), Float.valueOf(video_height_ratio), Integer.valueOf(sar_num), Integer.valueOf(sar_den), Integer.valueOf(new_layout_width), Integer.valueOf(new_layout_height), Integer.valueOf(window_width), Integer.valueOf(window_height), Float.valueOf(window_width_ratio), Integer.valueOf(video_rotation));
            return new int[]{new_layout_width, new_layout_height};
        }
        return null;
    }
}
