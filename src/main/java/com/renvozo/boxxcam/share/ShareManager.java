/*
 * Holds the activity, the chosen ShareTarget and the ShareParams for one share action, and
 * forwards share or shareDirect to that target. setStrategy must be called before share or
 * shareDirect. setParams should be called first as well, since the target receives whatever
 * getParams returns, which is null until it is set. Static helpers pass activity results and
 * intents on to the share library's PlatformManager.
 */
package com.renvozo.boxxcam.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import com.renvozo.libmtsns.SinaWeibo.PlatformWeiboSSOShare;
import com.renvozo.libmtsns.framwork.PlatformManager;
import com.renvozo.library.util.Debug.Debug;

public class ShareManager {

    private FragmentActivity activity;
    private ShareTarget strategy;
    private ShareParams params;

    public ShareManager(FragmentActivity activity) {
        this.activity = activity;
    }

    /**
     * Forwards an activity result to the share library so that a pending platform flow can finish;
     * a NullPointerException from the dispatch is logged and swallowed instead of reaching the
     * caller.
     */
    public static void handleActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            PlatformManager.dispatchActivityResult(requestCode, resultCode, data);
        } catch (NullPointerException e) {
            Debug.error("SSO,Error.....");
        }

    }

    /**
     * Hands an incoming intent to the Weibo SSO handler through PlatformManager.
     */
    public static void handleWeiboIntent(Activity activity, Intent intent) {
        PlatformManager.dispatchIntent(activity, PlatformWeiboSSOShare.class, intent);
    }

    public static void initSdk(Context activity) {
        PlatformManager.release(true, true);
    }

    public void share() {
        getStrategy().share(getActivity(), getParams());
    }

    public void shareDirect() {
        getStrategy().shareDirect(getActivity(), getParams());
    }

    public void setStrategy(ShareTarget strategy) {
        this.strategy = strategy;
    }

    /**
     * Throws IllegalArgumentException when no target is set, so share and shareDirect fail before
     * any platform call is made.
     */
    public ShareTarget getStrategy() {
        if (strategy == null) {
            throw new IllegalArgumentException("set share strategy first");
        }

        return strategy;
    }

    public void setParams(ShareParams params) {
        this.params = params;
    }

    public ShareParams getParams() {
        return params;
    }

    public FragmentActivity getActivity() {
        return activity;
    }

    /**
     * Plain holder of share inputs. Every field starts as null, and most targets treat null and
     * empty alike through TextUtils.isEmpty when choosing what to send.
     */
    public static class ShareParams {

        private String videoPath;
        private String title;
        private String summary;
        private String imagePath;
        private String url;

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getSummary() {
            return summary;
        }

        public void setSummary(String summary) {
            this.summary = summary;
        }

        public String getImagePath() {
            return imagePath;
        }

        public void setImagePath(String path) {
            this.imagePath = path;
        }

        public String getUrl() {
            return url;
        }

        public void setVideoPath(String videoPath) {
            this.videoPath = videoPath;
        }

        public String getVideoPath() {
            return this.videoPath;
        }
    }

}
