/*
 * Turns WeChat share params into a SendMessageToWX request for a chat or Moments, with a thumbnail
 * taken from the local image path. The request type and callback are stored just before sendReq.
 * When WeChat answers, WXBaseEntryActivity passes the BaseResp to onResponse, which maps its error
 * code through buildResult and reports it to that stored callback. The IWXAPI handle is created
 * and registered lazily, and is dropped whenever another activity is attached.
 */
package com.renvozo.libmtsns.Weixin;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.widget.Toast;

import com.renvozo.libmtsns.framwork.i.Listener;
import com.renvozo.libmtsns.framwork.i.PlatformHandler;
import com.renvozo.libmtsns.framwork.result.ShareResult;
import com.renvozo.libmtsns.framwork.util.SNSLog;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXEmojiObject;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;

/**
 * Shares a web page, a GIF (as emoji) or an image to a WeChat chat or to Moments through the
 * WeChat OpenSDK. WeChat answers through the app's wxapi.WXEntryActivity, which hands the response
 * to {@link #onResponse(BaseResp)}; the listener then gets 0, -1008 (cancel) or -1011 (failure).
 * For every params type, title holds the local image path and content the text.
 */
public class PlatformWeixin extends PlatformHandler {

    /**
     * Longest thumbnail side in pixels; images that are already smaller are not enlarged.
     */
    private static final int THUMB_SIZE = 150;

    /**
     * Null until the first getApi call, and set to null again by attachActivity.
     */
    private IWXAPI api;
    /**
     * Set by send just before sendReq; onResponse reads both fields, so a newer share replaces the
     * callback of an unanswered one.
     */
    private int pendingRequestType;
    private Listener pendingCallback;

    public PlatformWeixin(Activity activity) {
        super(activity);
    }

    @Override
    public void attachActivity(Activity activity) {
        super.attachActivity(activity);
        // The SDK handle is made again for the new host's application.
        api = null;
    }

    private IWXAPI getApi() {
        if (api == null) {
            String appId = getConfig().getAppKey();
            api = WXAPIFactory.createWXAPI(getActivity().getApplicationContext(), appId);
            // Registration happens once per new handle, before any isWXAppInstalled or sendReq
            // call goes through it.
            api.registerApp(appId);
        }
        return api;
    }

    @Override
    protected ShareResult buildResult(int errCode) {
        Activity activity = getActivity();
        // Only ERR_OK and ERR_USER_CANCEL have their own results; every other code, such as a
        // denied or failed send, becomes -1011 with the generic failure text.
        switch (errCode) {
            case BaseResp.ErrCode.ERR_OK:
                return ShareResult.fromCode(activity, ShareResult.SUCCESS);
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                return new ShareResult(-1008, activity.getString(R.string.share_cancel));
            default:
                return new ShareResult(-1011, activity.getString(R.string.share_fail));
        }
    }

    /**
     * The answer WeChat sent for the last request.
     */
    public void onResponse(BaseResp resp) {
        SNSLog.d("weixin resp: " + resp.errCode + " " + resp.errStr);
        // Once the handler has no activity, a late response is only logged and no callback runs.
        if (getActivity() == null) {
            return;
        }
        notifyFailure(pendingRequestType, buildResult(resp.errCode), pendingCallback);
    }

    @Override
    protected void doStart(@NonNull Params params) {
        if (!isActive()) {
            return;
        }
        // Params of any other type are ignored without a callback.
        if (params instanceof WebPageParams) {
            WebPageParams page = (WebPageParams) params;
            WXWebpageObject webpage = new WXWebpageObject();
            webpage.webpageUrl = page.url;
            WXMediaMessage message = new WXMediaMessage(webpage);
            // content holds the page title, and description the text under it.
            message.title = page.content;
            message.description = page.description;
            send(page.getRequestType(), page.callback, page.title, message, page.timeline, page.showToast, page.errorMessage);
        } else if (params instanceof EmojiParams) {
            EmojiParams emoji = (EmojiParams) params;
            // The emoji object is built from the GIF path in title.
            WXMediaMessage message = new WXMediaMessage(new WXEmojiObject(emoji.title));
            message.title = emoji.mediaTitle;
            message.description = emoji.content;
            // Emoji always goes to a chat, never to Moments, and a null errorMessage makes send
            // use its default "not installed" text.
            send(emoji.getRequestType(), emoji.callback, emoji.title, message, false, emoji.showToast, null);
        } else if (params instanceof ImageParams) {
            ImageParams image = (ImageParams) params;
            WXImageObject imageObject = new WXImageObject();
            // The same path supplies both the full image and, in send, its thumbnail.
            imageObject.imagePath = image.title;
            WXMediaMessage message = new WXMediaMessage(imageObject);
            message.title = image.mediaTitle;
            message.description = image.content;
            send(image.getRequestType(), image.callback, image.title, message, image.timeline, image.showToast, image.errorMessage);
        }
    }

    /**
     * Without WeChat the message is shown as a toast, or reported as -1006 when showToast is off.
     */
    private void send(int requestType, Listener callback, String imagePath, WXMediaMessage message, boolean timeline, boolean showToast, String errorMessage) {
        Activity activity = getActivity();
        // getApi is called here first, so the handle exists before the install check.
        if (!getApi().isWXAppInstalled()) {
            if (TextUtils.isEmpty(errorMessage)) {
                errorMessage = activity.getString(R.string.share_uninstalled_weixin);
            }
            if (showToast) {
                Toast.makeText(activity, errorMessage, Toast.LENGTH_SHORT).show();
            } else {
                notifyFailure(requestType, new ShareResult(ShareResult.ERROR_MISC, errorMessage), callback);
            }
            return;
        }
        // A missing or unreadable image leaves thumbData null, and the message is still sent.
        message.thumbData = buildThumb(imagePath);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The current time in milliseconds serves as the transaction string of each request.
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = message;
        // timeline true posts to Moments (WXSceneTimeline); false sends to a chat
        // (WXSceneSession).
        req.scene = timeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        // Stored before sendReq, so the response that comes back through the entry activity finds
        // them.
        pendingRequestType = requestType;
        pendingCallback = callback;
        if (getApi().sendReq(req)) {
            // A true result only means the request was handed to WeChat. The listener gets -1001
            // with an empty message now, and the final result later via onResponse.
            notifyFailure(requestType, new ShareResult(-1001, ""), callback);
        } else {
            // When sendReq refuses the request, ERROR_PARAMETER is reported and no response
            // follows.
            notifyFailure(requestType, ShareResult.fromCode(activity, ShareResult.ERROR_PARAMETER), callback);
        }
    }

    /**
     * A JPEG of the image scaled to at most 150 px, or null when the path gives no image.
     */
    private static byte[] buildThumb(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            return null;
        }
        // Example: a 1200×800 image gives min(1, 150/1200) = 0.125, so the thumbnail is 150×100. A
        // 100×60 image gives 1.5, capped at 1, so it keeps its size.
        float scale = Math.min(1f, (float) THUMB_SIZE / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        // Math.max(1, …) keeps very thin images valid. For 3000×5, 5 × 0.05 rounds to 0, which
        // becomes 1.
        Bitmap thumb = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // JPEG at quality 85 keeps the thumbnail bytes small.
        thumb.compress(Bitmap.CompressFormat.JPEG, 85, out);
        return out.toByteArray();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public boolean isLoggedIn() {
        return true;
    }

    @Override
    public void onErrorCode(int errorCode) {
    }

    @Override
    protected void runOnReady(Callback callback) {
    }

    @Override
    public void execute() {
    }

    /**
     * A web page: title = thumbnail path, content = page title.
     */
    public static class WebPageParams extends Params {
        public boolean showToast;
        public String errorMessage;
        public String url;
        public boolean timeline;
        public String description;

        @Override
        protected int getRequestType() {
            // Request types 3001 to 3003 tell the three WeChat params kinds apart in
            // notifyFailure.
            return 3001;
        }
    }

    /**
     * A GIF sent as emoji: title = GIF path, content = description.
     */
    public static class EmojiParams extends Params {
        public boolean showToast;
        public String mediaTitle;

        @Override
        protected int getRequestType() {
            return 3002;
        }
    }

    /**
     * An image: title = image path, content = description.
     */
    public static class ImageParams extends Params {
        public boolean showToast;
        public String errorMessage;
        public String mediaTitle;
        public boolean timeline;

        @Override
        protected int getRequestType() {
            return 3003;
        }
    }
}
