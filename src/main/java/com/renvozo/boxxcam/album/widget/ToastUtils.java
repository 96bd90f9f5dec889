/*
 * Shows text toasts from any thread through one shared SafeToast that init creates from a context.
 * init must run before either showToast, because the toast fields stay null until then. Each
 * showToast posts a runnable through ThreadUtils.runOnUiThread, which sets the text on the shared
 * toast and shows it.
 */
package com.renvozo.boxxcam.album.widget;

import android.content.Context;
import android.view.Gravity;

import com.renvozo.boxxcam.utils.ThreadUtils;

import java.lang.ref.WeakReference;

import toast.safe.support.widget.SafeToast;

public class ToastUtils {

    private static SafeToast toast = null;
    private static SafeToast centerToast = null;
    private static WeakReference<Context> contextRef = null;

    public static int DURATION_SHORT = 0;
    public static int DURATION_LONG = 1;

    public static void showToast(final int resId) {
        // The catch covers only the posting of the runnable; setText and show run later on the UI
        // thread.
        try {
            ThreadUtils.runOnUiThread(new Runnable() {
                public void run() {
                    toast.setText(resId);
                    toast.show();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static void init(Context context) {
        // Rebuilds both toasts when the held context differs by identity from the new one, when
        // the weak reference has been cleared, or when either toast is missing; a repeat call with
        // the same live context does nothing.
        if (contextRef == null || contextRef.get() != context || toast == null || centerToast == null) {
            contextRef = new WeakReference<>(context);
            toast = SafeToast.makeText(context, "", 0);
            centerToast = SafeToast.makeText(contextRef.get(), "", 0);
            centerToast.setGravity(Gravity.CENTER, 0, 0);
        }

    }

    public static void showToast(final String message) {
        try {
            ThreadUtils.runOnUiThread(new Runnable() {
                public void run() {
                    toast.setText(message);
                    toast.show();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
