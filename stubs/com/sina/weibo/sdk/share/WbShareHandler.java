// Stand-in for the Weibo SDK (com.sina.weibo.sdk, not served by a Maven registry): posting
// through the Weibo app. The post goes to the app's composer as extras; the app answers with a new
// intent to the calling activity carrying "_weibo_resp_errcode" (0 ok, 1 cancel, 2 fail).
package com.sina.weibo.sdk.share;

import android.app.Activity;
import android.content.Intent;

import com.sina.weibo.sdk.api.WeiboMultiMessage;

public class WbShareHandler {

    public static final String ACTION_WEIBO_ACTIVITY = "com.sina.weibo.sdk.action.ACTION_WEIBO_ACTIVITY";

    private final Activity activity;
    private boolean registered;

    public WbShareHandler(Activity activity) {
        this.activity = activity;
    }

    public boolean registerApp() {
        registered = true;
        return true;
    }

    /**
     * This stub ignores clientOnly; the Weibo SDK, given false, falls back to web sharing when the
     * app is missing.
     */
    public void shareMessage(WeiboMultiMessage message, boolean clientOnly) {
        if (!registered) {
            return;
        }
        Intent intent = new Intent(ACTION_WEIBO_ACTIVITY);
        intent.setPackage("com.sina.weibo");
        intent.putExtra("_weibo_appPackage", activity.getPackageName());
        if (message.textObject != null) {
            intent.putExtra("_weibo_message_text", message.textObject.text);
        }
        if (message.imageObject != null) {
            intent.putExtra("_weibo_message_image_path", message.imageObject.imagePath);
            intent.putExtra("_weibo_message_image_data", message.imageObject.imageData);
        }
        if (message.videoSourceObject != null) {
            intent.putExtra("_weibo_message_video_path", message.videoSourceObject.videoPath);
        }
        activity.startActivity(intent);
    }

    public void doResultIntent(Intent intent, WbShareCallback callback) {
        if (intent == null || callback == null || !intent.hasExtra("_weibo_resp_errcode")) {
            return;
        }
        switch (intent.getIntExtra("_weibo_resp_errcode", -1)) {
            case 0:
                callback.onWbShareSuccess();
                break;
            case 1:
                callback.onWbShareCancel();
                break;
            default:
                callback.onWbShareFail();
                break;
        }
    }
}
