package com.renvozo.boxxcam;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.renvozo.boxxcam.callback.Action;
import com.renvozo.boxxcam.callback.ActionRegistry;
import com.renvozo.boxxcam.callback.impl.StringArgReader;
import com.renvozo.boxxcam.pull.DataProcessorTypeEnum;
import com.renvozo.boxxcam.pull.InnerPushProcessor;
import com.renvozo.boxxcam.pull.PullEngine;
import com.renvozo.boxxcam.pull.SilentUpdateProcessor;
import com.renvozo.boxxcam.pull.UpdateHistory;
import com.renvozo.boxxcam.pull.UpdateHistoryStore;
import com.renvozo.boxxcam.pull.UpdateUrls;
import com.renvozo.boxxcam.share.ShareManager;
import com.renvozo.boxxcam.bean.PictureResult;
import com.renvozo.boxxcam.bean.PictureResultAdapter;
import com.renvozo.boxxcam.bean.VideoResult;
import com.renvozo.boxxcam.utils.AppUtil;
import com.renvozo.boxxcam.utils.CameraModeParser;
import com.renvozo.boxxcam.utils.DialogUtil;
import com.renvozo.boxxcam.utils.PrivacyPolicyUtil;
import com.renvozo.boxxcam.utils.ThreadUtils;
import com.renvozo.boxxcam.utils.timer.CountdownTimer;
import com.renvozo.boxxcam.utils.timer.TimerImageDisplay;
import com.renvozo.boxxcam.widget.BeautyPanelFragment;
import com.renvozo.boxxcam.widget.CameraBottomFragment;
import com.renvozo.boxxcam.widget.CameraFragment;
import com.renvozo.boxxcam.widget.FilterPanelFragment;
import com.renvozo.boxxcam.widget.CameraTopFragment;
import com.renvozo.boxxcam.widget.CameraResultFragment;
import com.renvozo.boxxcam.widget.PictureResultFragment;
import com.renvozo.boxxcam.widget.BaseSharePanelFragment;
import com.renvozo.library.camera.MTCamera;
import com.tencent.mmkv.MMKV;

/**
 * The launcher activity: hosts the camera screen. It adds the camera fragment first (the panels
 * ask it for its layout when their views are made), then the top bar, the bottom bar and the two
 * panels, hidden; and it answers "FUNCTION_IN_MAIN_ACTIVITY" in ActionRegistry.
 */
public class MainActivity extends FragmentActivity implements Action {

    private View rootView;
    private ViewGroup countdownLayout;
    private CountdownTimer countdownTimer;
    /**
     * Set while a delayed capture counts down, so further taps do not start another countdown.
     */
    private boolean countingDown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The consent dialog is raised before the pull starts. It only appears while the policy is
        // not yet accepted.
        askPrivacyConsent();
        // Start-up pull: records a silent update or offers a new one, else shows an in-app push.
        new PullEngine.Builder()
                .addProcessor(DataProcessorTypeEnum.CHECK_UPDATE.mName, new SilentUpdateProcessor(this))
                .addProcessor(DataProcessorTypeEnum.INNER_PUSH.mName, new InnerPushProcessor(this))
                .setUrl(UpdateUrls.getUpdateUrl())
                .build()
                .pull();
        // Registration is undone in onDestroy. Until then the registry reaches this activity
        // through the key.
        ActionRegistry.getInstance().register("FUNCTION_IN_MAIN_ACTIVITY", this);
        // rootView must be set before applyPreviewRatio below, which sets its background.
        rootView = findViewById(R.id.main_root);
        // The stored ratio's look, as a tap on the ratio button applies it.
        applyPreviewRatio(CameraModeParser.parseCameraMode(MMKV.defaultMMKV()
                .decodeString("key_preview_ratio", MTCamera.AspectRatios.RATIO_4_3.toString())));
        countdownLayout = findViewById(R.id.layout_count_down);
        countdownTimer = new CountdownTimer();
        // The timer ticks every 1000 ms. Its duration is set on each delayed capture in
        // captureFrame.
        countdownTimer.setPeriod(1000L);
        countdownTimer.setTickListener(new TimerImageDisplay(countdownLayout, (ImageView) findViewById(R.id.iv_count_down)));
        countdownTimer.setFinishListener(new CountdownTimer.FinishListener() {
            @Override
            public void onFinish() {
                // The finish may arrive off the UI thread, so the capture is posted to it.
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The flag is cleared before the capture so the next tap can start a new
                        // countdown.
                        countingDown = false;
                        ActionRegistry.getInstance().invoke("FUNCTION_IN_CAMERA_FRAGMENT", "CAPTURE_FRAME");
                    }
                });
            }
        });
        // On recreation the fragment manager restores these fragments; adding them again would
        // duplicate every tag.
        if (savedInstanceState == null) {
            addScreenFragments();
        }
    }

    private void addScreenFragments() {
        FilterPanelFragment filterPanel = new FilterPanelFragment();
        BeautyPanelFragment beautyPanel = new BeautyPanelFragment();
        // The camera fragment is added first, because the panels ask it for its layout when their
        // views are made. commitNow makes every tag findable as soon as onCreate returns.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.main_content, new CameraFragment(), CameraFragment.TAG)
                .add(R.id.main_content, new CameraTopFragment(), CameraTopFragment.TAG)
                .add(R.id.main_content, new CameraBottomFragment(), CameraBottomFragment.TAG)
                .add(R.id.main_content, filterPanel, FilterPanelFragment.TAG)
                .add(R.id.main_content, beautyPanel, BeautyPanelFragment.TAG)
                .hide(filterPanel)
                .hide(beautyPanel)
                .commitNow();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The top bar's red dots show an update the pull recorded, by the same rule as the settings dot.
        UpdateHistory history = UpdateHistoryStore.getHistory();
        // A null history, or a recorded version no newer than this build's, clears the dots.
        ActionRegistry.getInstance().invoke("FUNCTION_IN_TOP_FRAGMENT", "METHODNAME_NEED_UPDATE",
                history != null && history.version > AppUtil.getVersionCode());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A countdown does not capture behind another screen.
        if (countingDown) {
            countingDown = false;
            countdownTimer.stop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActionRegistry.getInstance().unregister(this);
    }

    @Override
    public void onBackPressed() {
        // Back closes, in this order: a result page, the filter panel, the beauty panel, the more
        // panel. Only then does it leave the app.
        if (handleResultPageBack()) {
            return;
        }
        if (isFragmentShown(FilterPanelFragment.TAG)) {
            setPanelVisible(FilterPanelFragment.TAG, false);
            return;
        }
        if (isFragmentShown(BeautyPanelFragment.TAG)) {
            setPanelVisible(BeautyPanelFragment.TAG, false);
            return;
        }
        CameraTopFragment top = (CameraTopFragment) getSupportFragmentManager().findFragmentByTag(CameraTopFragment.TAG);
        if (top != null && top.isMorePanelShown()) {
            top.hideMorePanel();
            return;
        }
        // Leaving the camera: the torch goes off.
        ActionRegistry.getInstance().invoke("FUNCTION_IN_CAMERA_FRAGMENT", "APP_FINISH");
        super.onBackPressed();
    }

    private boolean isFragmentShown(String tag) {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
        // A hidden fragment is not visible, so a hidden panel never swallows back.
        return fragment != null && fragment.isVisible();
    }

    /**
     * Shows or hides a panel; the bottom bar gives way to an open panel, which has its own shutter.
     */
    private void setPanelVisible(String tag, boolean visible) {
        FragmentManager manager = getSupportFragmentManager();
        Fragment panel = manager.findFragmentByTag(tag);
        // If the panel is not added, for example before addScreenFragments ran, nothing happens.
        if (panel == null) {
            return;
        }
        FragmentTransaction transaction = manager.beginTransaction();
        Fragment bottom = manager.findFragmentByTag(CameraBottomFragment.TAG);
        if (visible) {
            transaction.show(panel);
            if (bottom != null) {
                transaction.hide(bottom);
            }
        } else {
            transaction.hide(panel);
            if (bottom != null) {
                transaction.show(bottom);
            }
        }
        // This may be called through the registry after state is saved. The change is then allowed
        // to be lost on restore rather than throw.
        transaction.commitAllowingStateLoss();
    }

    /**
     * The top bar is hidden while a video records.
     */
    private void setTopBarVisible(boolean visible) {
        Fragment top = getSupportFragmentManager().findFragmentByTag(CameraTopFragment.TAG);
        if (top == null) {
            return;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (visible) {
            transaction.show(top);
        } else {
            transaction.hide(top);
        }
        // The same state-loss rule applies as in setPanelVisible.
        transaction.commitAllowingStateLoss();
    }

    /**
     * Captures at once, or after the delay the top bar stores (0 or 3 s), counting down with the
     * digit images.
     */
    private void captureFrame() {
        // If nothing is stored, the delay is 0, which captures at once.
        int delaySeconds = MMKV.defaultMMKV().decodeInt("key_delay_take_picture", 0);
        // A negative delay is treated like 0.
        if (delaySeconds <= 0) {
            ActionRegistry.getInstance().invoke("FUNCTION_IN_CAMERA_FRAGMENT", "CAPTURE_FRAME");
            return;
        }
        // A tap during a countdown is ignored. It does not restart the countdown.
        if (countingDown) {
            return;
        }
        countingDown = true;
        // A 3 s delay gives 3000 ms.
        countdownTimer.setDuration(delaySeconds * 1000L);
        countdownTimer.start();
    }

    /**
     * 16:9 fills the screen with the preview; 4:3 and 1:1 leave white space below it, in the
     * colour of the bars and panels.
     */
    private void applyPreviewRatio(MTCamera.AspectRatio ratio) {
        // FULL_SCREEN counts as full preview just like 16:9.
        boolean fullPreview = ratio == MTCamera.AspectRatios.RATIO_16_9 || ratio == MTCamera.AspectRatios.FULL_SCREEN;
        rootView.setBackgroundResource(fullPreview ? android.R.color.black : R.color.white);
    }

    /**
     * The countdown digits stand in the middle of the preview.
     */
    private void placeCountdown(Rect previewRect) {
        // The parent must be a FrameLayout. Width, height and margins copy the preview rect: a
        // rect of 0,200 to 1080,1640 gives a 1080x1440 box 200 px from the top.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) countdownLayout.getLayoutParams();
        lp.width = previewRect.width();
        lp.height = previewRect.height();
        lp.leftMargin = previewRect.left;
        lp.topMargin = previewRect.top;
        countdownLayout.setLayoutParams(lp);
    }

    /**
     * Commands of "FUNCTION_IN_MAIN_ACTIVITY"; args[1] carries the payload. Every call returns
     * null.
     */
    @Override
    public Object call(Object[] args) {
        // A null args array is ignored.
        if (args == null) {
            return null;
        }
        switch (StringArgReader.firstString(args)) {
            case "METHODNAME_CAPTURE_FRAME":
                captureFrame();
                break;
            case "FILTER_PANEL_VISIABLE":
                // args[1] must be a non-null Boolean; unboxing throws otherwise.
                setPanelVisible(FilterPanelFragment.TAG, (boolean) args[1]);
                break;
            case "BEAUTY_PANEL_VISIABLE":
                setPanelVisible(BeautyPanelFragment.TAG, (boolean) args[1]);
                break;
            case "METHODNAME_START_RECORDING":
                setTopBarVisible(false);
                break;
            case "METHODNAME_STOP_RECORDING":
                setTopBarVisible(true);
                break;
            case "METHODNAME_UPDATE_PREVIEW_RATIO":
                applyPreviewRatio((MTCamera.AspectRatio) args[1]);
                break;
            case "METHODNAME_UPDATE_COUNT_DOWN_TEXT_VISIBILITY":
                // Sent from the picture saving thread too.
                final int visibility = (int) args[1];
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        countdownLayout.setVisibility(visibility);
                    }
                });
                break;
            case "METHODNAME_CAMERA_LAYOUT_RECT":
                // args[1] must be the preview's Rect in this layout's coordinates.
                placeCountdown((Rect) args[1]);
                break;
            case "METHODNAME_PICTURE_START_CAPTURE":
            case "METHODNAME_PICTURE_CAPTURED":
            case "METHODNAME_VIDEO_RECORDED":
            case "PICTURE_SELECTED":
                // The command is forwarded so showResultPage can tell the four cases apart.
                showResultPage(StringArgReader.firstString(args), args[1]);
                break;
            default:
                break;
        }
        return null;
    }

    /**
     * The result pages: a capture opens the photo page with its result, then hands it the bitmap;
     * a picture picked in the album opens there too; a recorded clip opens the video page. A page
     * is added once, then shown again with the new arguments.
     */
    private void showResultPage(String command, Object payload) {
        Bundle args = new Bundle();
        switch (command) {
            case "METHODNAME_PICTURE_START_CAPTURE":
                // The payload must be a PictureResult.
                args.putParcelable("key_bundle_capture_result", (PictureResult) payload);
                showPage(PictureResultFragment.TAG, new PictureResultFragment(), args);
                break;
            case "METHODNAME_PICTURE_CAPTURED":
                // The bitmap goes to the page added on METHODNAME_PICTURE_START_CAPTURE. Without
                // that page, the bitmap is dropped.
                Fragment page = getSupportFragmentManager().findFragmentByTag(PictureResultFragment.TAG);
                if (page != null) {
                    ((PictureResultFragment) page).showBitmap((Bitmap) payload);
                }
                break;
            case "PICTURE_SELECTED":
                // PICTURE_SELECTED must carry a String.
                PictureResultAdapter picture = new PictureResultAdapter((String) payload);
                args.putParcelable("key_bundle_capture_result", picture);
                Fragment shown = getSupportFragmentManager().findFragmentByTag(PictureResultFragment.TAG);
                // Reusing an added page means setBitmap reaches the page that will be shown, not a
                // stray new one.
                PictureResultFragment picturePage = shown != null ? (PictureResultFragment) shown : new PictureResultFragment();
                // The bitmap is set before showPage so the page has it when shown.
                picturePage.setBitmap(picture.getBitmap());
                showPage(PictureResultFragment.TAG, picturePage, args);
                break;
            case "METHODNAME_VIDEO_RECORDED":
                args.putParcelable("key_bundle_video_result", (VideoResult) payload);
                showPage(CameraResultFragment.TAG, new CameraResultFragment(), args);
                break;
            default:
                break;
        }
    }

    /**
     * Shows the page added before under tag, or adds newPage, with the arguments.
     */
    private void showPage(String tag, Fragment newPage, Bundle args) {
        FragmentManager manager = getSupportFragmentManager();
        Fragment page = manager.findFragmentByTag(tag);
        // Each tag has at most one page: a later call reuses it with the new arguments instead of
        // adding another.
        if (page == null) {
            newPage.setArguments(args);
            // commitNow makes the page findable at once, which a following
            // METHODNAME_PICTURE_CAPTURED relies on.
            manager.beginTransaction().add(R.id.main_content, newPage, tag).commitNowAllowingStateLoss();
        } else {
            page.setArguments(args);
            manager.beginTransaction().show(page).commitNowAllowingStateLoss();
        }
    }

    /**
     * Back on a shown result page goes to the page.
     */
    private boolean handleResultPageBack() {
        for (String tag : new String[]{PictureResultFragment.TAG, CameraResultFragment.TAG}) {
            Fragment page = getSupportFragmentManager().findFragmentByTag(tag);
            // The picture page is checked first, and the first shown page decides.
            if (page != null && !page.isHidden()) {
                // Both result pages must extend BaseSharePanelFragment. A false answer lets back
                // fall through to the panels.
                return ((BaseSharePanelFragment) page).handleBackPressed();
            }
        }
        return false;
    }

    /**
     * Asks for the terms and privacy policy until they are accepted for this version; until then
     * sensitive access stays refused.
     */
    private void askPrivacyConsent() {
        // Once the policy is accepted for this version, no dialog is shown.
        if (PrivacyPolicyUtil.hasAcceptedPolicy(this)) {
            return;
        }
        DialogUtil.showConfirmDialog(this, getString(R.string.privacy_dialog_title),
                getString(R.string.privacy_dialog_agree), getString(R.string.privacy_dialog_disagree),
                getString(R.string.privacy_dialog_message, PrivacyPolicyUtil.serviceTermsUrl, PrivacyPolicyUtil.privacyTermsUrl),
                new DialogUtil.ConfirmCallback() {
                    @Override
                    public void onConfirm() {
                        // Only "agree" records acceptance. Declining leaves access refused, and
                        // the dialog returns on the next launch.
                        PrivacyPolicyUtil.acceptPolicy(MainActivity.this);
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // QQ, Weibo and Facebook answer the share sheet's requests here.
        ShareManager.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Weibo answers a post with a new intent.
        ShareManager.handleWeiboIntent(this, intent);
    }
}
