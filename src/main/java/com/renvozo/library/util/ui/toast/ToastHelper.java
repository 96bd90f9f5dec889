package com.renvozo.library.util.ui.toast;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows short toasts with the application context given to {@link #init(Context)}.
 */
public class ToastHelper {

    private static Context appContext;

    public static void init(Context context) {
        // Only the application context is kept, so an activity passed in is not held by the static
        // field.
        appContext = context.getApplicationContext();
    }

    /**
     * Does nothing before {@link #init(Context)}.
     */
    public static void show(String text) {
        if (appContext != null) {
            Toast.makeText(appContext, text, Toast.LENGTH_SHORT).show();
        }
    }
}
