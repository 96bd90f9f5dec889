package com.renvozo.library.camera;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;

/**
 * The owner of a camera, an Activity or a support Fragment, as the nodes see it.
 */
public class CameraContext {

    private final Activity activity;
    private final Fragment fragment;

    public CameraContext(Object owner) {
        // Anything other than a support Fragment or an Activity fails here at construction rather
        // than later, when used.
        if (owner instanceof Fragment) {
            fragment = (Fragment) owner;
            activity = null;
        } else if (owner instanceof Activity) {
            activity = (Activity) owner;
            fragment = null;
        } else {
            throw new IllegalArgumentException("The camera owner must be an Activity or a Fragment: " + owner);
        }
    }

    @Nullable
    public Activity getActivity() {
        // A fragment's activity and context are null while it is not attached.
        return fragment != null ? fragment.getActivity() : activity;
    }

    @Nullable
    public Context getContext() {
        return fragment != null ? fragment.getContext() : activity;
    }

    /**
     * Finds a view of the owner's layout: the fragment's view, or the activity's window.
     */
    @Nullable
    public View getLayout(int id) {
        if (fragment != null) {
            View root = fragment.getView();
            return root == null ? null : root.findViewById(id);
        }
        // Returns null before setContentView, or when the id is not in the window.
        return activity.findViewById(id);
    }
}
