/*
 * Shows short toasts, using the application context from BaseApplication whenever no context is
 * given. The resource-id overload resolves the string with the application context first.
 */
package com.renvozo.boxxcam.widget.view;

import android.content.Context;
import android.widget.Toast;

import com.renvozo.library.application.BaseApplication;

/**
 * 短提示
 */
public class ToastUtils {

    public static void showToast(int resId) {
        Context context = BaseApplication.getApplication();
        showToast(context, context.getString(resId));
    }

    /**
     * A null context shows the toast with the application.
     */
    public static void showToast(Context context, String text) {
        Toast.makeText(context != null ? context : BaseApplication.getApplication(), text, Toast.LENGTH_SHORT).show();
    }
}
