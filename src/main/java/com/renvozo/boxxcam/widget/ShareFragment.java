/*
 * Shows a bottom share panel one quarter of the screen high for a saved picture or video.
 * loadArguments reads the paths and the aspect ratio from the arguments and picks a light or dark
 * theme from the ratio. Each channel button sets a strategy on one lazily created ShareManager and
 * shares the picture through share(), or the video through shareDirect() when there is no picture.
 * Visibility changes go to an optional listener. Hiding clears the paths, and showing again reads
 * the arguments anew.
 */
package com.renvozo.boxxcam.widget;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvozo.boxxcam.R;
import com.renvozo.boxxcam.analytics.CameraStatsReporter;
import com.renvozo.boxxcam.share.ShareInstagram;
import com.renvozo.boxxcam.share.ShareManager;
import com.renvozo.boxxcam.share.ShareMore;
import com.renvozo.boxxcam.share.ShareMoments;
import com.renvozo.boxxcam.share.ShareQQ;
import com.renvozo.boxxcam.share.ShareQzone;
import com.renvozo.boxxcam.share.ShareWeChat;
import com.renvozo.boxxcam.share.ShareWeibo;
import com.renvozo.boxxcam.utils.NetworkUtil;
import com.renvozo.boxxcam.utils.RateLimiter;
import com.renvozo.boxxcam.widget.view.ToastUtils;
import com.renvozo.library.camera.MTCamera;

public class ShareFragment extends BaseFragment implements View.OnClickListener {
    private ImageView hideButton;
    private TextView instagramButton;
    private TextView momentsButton;
    private TextView moreButton;
    private TextView qqButton;
    private TextView qzoneButton;
    private TextView weiboButton;
    private TextView wechatButton;

    /**
     * Created on the first click and reused; each click replaces its strategy and params.
     */
    private ShareManager shareManager;
    private View rootView;
    private VisibilityListener listener;
    private String picturePath;
    private String videoPath;
    /**
     * Stats label of the last tapped channel, reported after each share attempt.
     */
    private String shareChannel;

    /**
     * Receives every hide or show of this panel; a listener can use it to toggle its own controls.
     */
    public interface VisibilityListener {
        void onVisibilityChanged(boolean hidden);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_camera_share, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // A quarter of the display height, for example 1920 px tall gives 480 px. The layout
        // params must already exist, which holds once the view is attached to a parent.
        params.height = getScreenHeight() / 4;
        view.setLayoutParams(params);
        momentsButton = view.findViewById(R.id.tvShareWechatMoment);
        momentsButton.setOnClickListener(this);
        wechatButton = view.findViewById(R.id.tvShareWechat);
        wechatButton.setOnClickListener(this);
        weiboButton = view.findViewById(R.id.tvShareWeibo);
        weiboButton.setOnClickListener(this);
        qqButton = view.findViewById(R.id.tvShareQQ);
        qqButton.setOnClickListener(this);
        qzoneButton = view.findViewById(R.id.tvShareQzone);
        qzoneButton.setOnClickListener(this);
        instagramButton = view.findViewById(R.id.tvShareIns);
        instagramButton.setOnClickListener(this);
        moreButton = view.findViewById(R.id.tvShareMore);
        moreButton.setOnClickListener(this);
        hideButton = view.findViewById(R.id.ivHideFragment);
        hideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (RateLimiter.isThrottled(500)) {
                    return;
                }
                // Slides the panel out. commitAllowingStateLoss lets the hide go through even
                // after state was saved, and onHiddenChanged then notifies the listener.
                getFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.slide_bottom_in, R.anim.slide_bottom_out)
                        .hide(ShareFragment.this)
                        .commitAllowingStateLoss();
            }
        });
        loadArguments();
    }

    /**
     * Both arguments are resolved color values from getColor, not resource ids.
     */
    private void applyColors(int bgColorId, int textColorId) {
        rootView.setBackgroundColor(bgColorId);
        wechatButton.setTextColor(textColorId);
        momentsButton.setTextColor(textColorId);
        weiboButton.setTextColor(textColorId);
        qqButton.setTextColor(textColorId);
        qzoneButton.setTextColor(textColorId);
        instagramButton.setTextColor(textColorId);
        moreButton.setTextColor(textColorId);
    }

    private void setTopDrawable(int imageId, TextView textView) {
        Drawable topDrawable = getResources().getDrawable(imageId);
        topDrawable.setBounds(0, 0, topDrawable.getMinimumWidth(), topDrawable.getMinimumHeight());
        // Draws the icon above the label and clears the other three sides.
        textView.setCompoundDrawablesWithIntrinsicBounds(null, topDrawable, null, null);
    }

    private void loadArguments() {
        final Bundle args = getArguments();
        if (args != null) {
            // Either path is null when its key is absent; a non-string value would fail the cast.
            picturePath = (String) args.get("key_picture_path");
            videoPath = (String) args.get("key_video_path");
            // Unboxing throws if key_aspect_ratio is missing. The ratio equal to FULL_SCREEN.value()
            // selects the light theme, and any other ratio selects the dark one.
            float aspectRatio = (Float) args.get("key_aspect_ratio");
            // 黑底白字
            if (aspectRatio == MTCamera.AspectRatios.FULL_SCREEN.value()) {
                applyLightTheme();
            } else {
                applyDarkTheme();
            }
        }
    }

    /**
     * black_30 background with white labels and light icons, used for full-screen captures.
     */
    private void applyLightTheme() {
        int bgColorId = getResources().getColor(R.color.black_30);
        int textColorId = getResources().getColor(R.color.white);
        setTopDrawable(R.drawable.ic_share_wechat_friend_light, wechatButton);
        setTopDrawable(R.drawable.ic_share_wechat_timeline_light, momentsButton);
        setTopDrawable(R.drawable.ic_share_sina_weibo_light, weiboButton);
        setTopDrawable(R.drawable.ic_share_qq_friend_light, qqButton);
        setTopDrawable(R.drawable.ic_share_qzone_light, qzoneButton);
        setTopDrawable(R.drawable.ic_share_instagram_light, instagramButton);
        setTopDrawable(R.drawable.ic_share_more_light, moreButton);
        hideButton.setImageResource(R.drawable.ic_camera_pannel_drop_light);
        applyColors(bgColorId, textColorId);
    }

    /**
     * White background with grey labels and dark icons, used for every other ratio.
     */
    private void applyDarkTheme() {
        int bgColorId = getResources().getColor(R.color.white);
        int textColorId = getResources().getColor(R.color.color_696969);
        setTopDrawable(R.drawable.ic_share_wechat_friend_dark, wechatButton);
        setTopDrawable(R.drawable.ic_share_wechat_timeline_dark, momentsButton);
        setTopDrawable(R.drawable.ic_share_sina_weibo_dark, weiboButton);
        setTopDrawable(R.drawable.ic_share_qq_friend_dark, qqButton);
        setTopDrawable(R.drawable.ic_share_qzone_dark, qzoneButton);
        setTopDrawable(R.drawable.ic_share_instagram_dark, instagramButton);
        setTopDrawable(R.drawable.ic_share_more_dark, moreButton);
        hideButton.setImageResource(R.drawable.ic_camera_pannel_drop_dark);
        applyColors(bgColorId, textColorId);
    }

    private int getScreenHeight() {
        return getResources().getDisplayMetrics().heightPixels;
    }

    public void setListener(VisibilityListener listener) {
        this.listener = listener;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // The listener hears about the change before the paths are cleared or reloaded.
        if (listener != null) {
            listener.onVisibilityChanged(hidden);
        }
        if (hidden) {
            // Clears the paths so a click cannot share a stale file until the panel is shown and
            // the arguments are read again.
            picturePath = null;
            videoPath = null;
        } else {
            loadArguments();
        }
    }

    @Override
    public void onClick(View v) {
        // Guards in order: throttled taps, a dead activity, then no network with an error toast;
        // none of them reaches the share code.
        if (RateLimiter.isThrottled(500)) {
            return;
        }
        if (!isActivityAlive()) {
            return;
        }
        if (!NetworkUtil.isNetworkAvailable()) {
            ToastUtils.showToast(R.string.network_error);
            return;
        }

        if (shareManager == null) {
            // Built with the activity held by the base fragment, so the guard above must pass
            // first.
            shareManager = new ShareManager(activity);
        }

        switch (v.getId()) {
            case R.id.tvShareWechatMoment:
                shareChannel = "WeChat_Moments";
                shareManager.setStrategy(new ShareMoments());
                break;
            case R.id.tvShareWechat:
                shareChannel = "WeChat_Friend";
                shareManager.setStrategy(new ShareWeChat());
                break;
            case R.id.tvShareWeibo:
                shareChannel = "WeiBo";
                shareManager.setStrategy(new ShareWeibo());
                break;
            case R.id.tvShareQQ:
                shareChannel = "SHARE_ITEM_QQ";
                shareManager.setStrategy(new ShareQQ());
                break;
            case R.id.tvShareQzone:
                shareChannel = "QQ_Zone";
                shareManager.setStrategy(new ShareQzone());
                break;
            case R.id.tvShareIns:
                shareChannel = "Instagram";
                shareManager.setStrategy(new ShareInstagram());
                break;
            case R.id.tvShareMore:
                shareChannel = "MORE";
                shareManager.setStrategy(new ShareMore());
                break;
            // An unknown id keeps the previous strategy and channel, or none on the very first
            // click.
            default:
                break;
        }

        ShareManager.ShareParams shareParams = new ShareManager.ShareParams();
        shareParams.setTitle(getString(R.string.app_name));
        shareParams.setSummary(getString(R.string.app_name));
        // A picture path wins over a video path. With both empty nothing is shared, but the
        // channel is still reported below.
        if (!TextUtils.isEmpty(picturePath)) {
            shareParams.setImagePath(picturePath);
            shareManager.setParams(shareParams);
            shareManager.share();
        } else if (!TextUtils.isEmpty(videoPath)) {
            shareParams.setVideoPath(videoPath);
            shareManager.setParams(shareParams);
            shareManager.shareDirect();
        }
        CameraStatsReporter.reportSharePlatform(shareChannel);
    }

}
