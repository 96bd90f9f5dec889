package com.renvozo.boxxcam.widget;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

/**
 * Base of the app's fragments: keeps the host activity from onAttach.
 */
public class BaseFragment extends Fragment {

    protected FragmentActivity activity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a FragmentActivity; any other context throws ClassCastException here.
        activity = (FragmentActivity) context;
    }

    /**
     * True while the host activity is neither finishing nor destroyed.
     */
    public boolean isActivityAlive() {
        // isDestroyed needs API level 17.
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }
}
