/*
 * Reports whether the application has an available active network, using ConnectivityManager.
 */
package com.renvozo.boxxcam.utils;

import android.content.Context;
import android.net.ConnectivityManager;

import com.renvozo.library.application.BaseApplication;

public class NetworkUtil {

    /**
     * 判断是否网络可连接
     */
    public static boolean isNetworkAvailable() {

        boolean isConnected = false;

        ConnectivityManager cm = (ConnectivityManager) BaseApplication.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);

        // With no active network this is null, which leaves the result false.
        if (cm.getActiveNetworkInfo() != null) {
            isConnected = cm.getActiveNetworkInfo().isAvailable();
        }

        return isConnected;

    }
}
