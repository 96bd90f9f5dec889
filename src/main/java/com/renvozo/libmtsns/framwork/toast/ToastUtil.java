/*
 * Keeps one reusable Toast built for the last Context given to init, so showText only swaps its
 * text and shows it again. init must run first; before that the null Toast throws
 * NullPointerException, which showText catches and prints.
 */
package com.renvozo.libmtsns.framwork.toast;

import android.content.Context;
import android.widget.Toast;

import java.lang.ref.WeakReference;

public class ToastUtil {

    public static int SHORT_DURATION = 0;
    public static int LONG_DURATION = 1;

    private static Toast toast = null;
    private static WeakReference<Context> contextRef = null;

    public static void showText(int id) {
        try {
            toast.setText(id);
            toast.show();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    public static void init(Context cnt) {
        // Rebuilds the toast when the Context differs by identity, has been collected, or no toast
        // exists yet.
        if (contextRef == null || contextRef.get() != cnt || toast == null) {
            contextRef = new WeakReference<Context>(cnt);
            toast = Toast.makeText(cnt, "", Toast.LENGTH_SHORT);
        }
    }
}
