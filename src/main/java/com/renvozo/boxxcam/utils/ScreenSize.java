/*
 * Measures the default display once, when the lazily created singleton is first used. It keeps the
 * pixel size as a long side and a short side, so the values do not depend on orientation. Later
 * display changes are not read again.
 */
package com.renvozo.boxxcam.utils;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import com.renvozo.library.application.BaseApplication;

/**
 * 获取当前设备的屏幕宽高信息
 */
public class ScreenSize {
    public static final String TAG = ScreenSize.class.getSimpleName();
    private int longSide;
    private int shortSide;

    public static ScreenSize getInstance() {
        return Holder.INSTANCE;
    }

    private ScreenSize() {
        measureScreen();
    }

    private void measureScreen() {
        WindowManager wm = (WindowManager) BaseApplication.getApplication().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        // From API 19, getRealSize includes the system bars; older devices fall back to getSize,
        // which leaves out decoration areas, so the sides can be smaller there.
        if (Build.VERSION.SDK_INT >= 19) {
            display.getRealSize(size);
        } else {
            display.getSize(size);
        }
        // Example: a landscape 1920x1080 reading gives long side 1920 and short side 1080.
        if (size.y > size.x) {
            longSide = size.y;
            shortSide = size.x;
        } else {
            longSide = size.x;
            shortSide = size.y;
        }
    }

    /**
     * 手机屏幕分辨率的短边
     *
     * @return 像素
     */
    public int getShortSide() {
        return shortSide;
    }

    /**
     * 手机屏幕分辨率的长边
     *
     * @return 像素
     */
    public int getLongSide() {
        return longSide;
    }

    /**
     * The JVM initialises this holder class on the first getInstance call, which makes creation
     * lazy and done once.
     */
    private static final class Holder {
        private static final ScreenSize INSTANCE = new ScreenSize();
    }
}
