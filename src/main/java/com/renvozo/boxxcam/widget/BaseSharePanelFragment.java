package com.renvozo.boxxcam.widget;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.renvozo.boxxcam.R;
import com.renvozo.boxxcam.callback.ActionRegistry;

/**
 * Base of the result pages: shows the share sheet ({@link ShareFragment}) as a child at the
 * bottom of the page, and hides the page, handing the camera back its preview.
 */
public abstract class BaseSharePanelFragment extends BaseFragment implements ShareFragment.VisibilityListener {

    /**
     * The sheet is found again by this tag, including after the manager re-creates it.
     */
    private static final String TAG_SHARE_FRAGMENT = "ShareFragment";

    /**
     * The share sheet reports itself hidden (true) or shown again (false).
     */
    protected abstract void onSharePanelStateChanged(boolean hidden);

    /**
     * Called before the share sheet shows.
     */
    protected abstract void prepareShow();

    /**
     * Called after the share sheet hides.
     */
    protected abstract void onPanelHidden();

    @Override
    public void onAttachFragment(Fragment childFragment) {
        super.onAttachFragment(childFragment);
        // Also after re-creation, when the manager brings the sheet back by itself.
        if (childFragment instanceof ShareFragment) {
            ((ShareFragment) childFragment).setListener(this);
        }
    }

    @Override
    public void onVisibilityChanged(boolean hidden) {
        // The new state is reported before onPanelHidden runs.
        onSharePanelStateChanged(hidden);
        if (hidden) {
            onPanelHidden();
        }
    }

    /**
     * Shows the share sheet for the file in args ("key_picture_path" or "key_video_path", and
     * "key_aspect_ratio").
     */
    protected void showSharePanel(Bundle args) {
        // This runs before the lookup, so it precedes both the first add and every later show.
        prepareShow();
        FragmentManager manager = getChildFragmentManager();
        Fragment shareFragment = manager.findFragmentByTag(TAG_SHARE_FRAGMENT);
        // The sheet is added only once. After that it is only shown and hidden, keeping its state.
        if (shareFragment == null) {
            shareFragment = new ShareFragment();
            shareFragment.setArguments(args);
            // Allowing state loss avoids an exception after onSaveInstanceState. The change may
            // then be lost on re-creation.
            manager.beginTransaction()
                    .setCustomAnimations(R.anim.slide_bottom_in, R.anim.slide_bottom_out)
                    .add(R.id.layout_share_panel, shareFragment, TAG_SHARE_FRAGMENT)
                    .commitAllowingStateLoss();
        } else {
            // The sheet reads its arguments again when shown.
            shareFragment.setArguments(args);
            manager.beginTransaction()
                    .setCustomAnimations(R.anim.slide_bottom_in, R.anim.slide_bottom_out)
                    .show(shareFragment)
                    .commitAllowingStateLoss();
        }
    }

    protected void hideSharePanel() {
        Fragment shareFragment = getChildFragmentManager().findFragmentByTag(TAG_SHARE_FRAGMENT);
        // An absent or already hidden sheet leaves nothing to do.
        if (shareFragment != null && !shareFragment.isHidden()) {
            getChildFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.slide_bottom_in, R.anim.slide_bottom_out)
                    .hide(shareFragment)
                    .commitAllowingStateLoss();
        }
    }

    /**
     * Hides this page and lets the camera resume its preview.
     */
    protected void hideSelf() {
        getFragmentManager().beginTransaction()
                .hide(this)
                .commitAllowingStateLoss();
        // The commit above runs later, so the camera hears of this before the page is actually
        // hidden.
        ActionRegistry.getInstance().invoke("FUNCTION_IN_CAMERA_FRAGMENT", "METHODNAME_ON_RESULT_FRAGMENT_HIDDEN");
    }

    /**
     * The host's Back while this page shows: closes the share sheet if it is open, otherwise the
     * page.
     *
     * @return true, the Back is used
     */
    public boolean handleBackPressed() {
        Fragment shareFragment = getChildFragmentManager().findFragmentByTag(TAG_SHARE_FRAGMENT);
        if (shareFragment != null && !shareFragment.isHidden()) {
            hideSharePanel();
        } else {
            hideSelf();
        }
        return true;
    }
}
