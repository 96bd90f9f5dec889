/*
 * Receives WeChat's callback intents with its own IWXAPI, made from the app key in
 * PlatformWeixin's configuration. handleIntent reads the intent and calls onReq or onResp; if it
 * cannot, the activity closes at once. A response goes first to the PlatformWeixin handler, if
 * obtainHandler returns one, then to the subclass's handleResponse, and the activity then
 * finishes.
 */
package com.renvozo.libmtsns.Weixin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.renvozo.libmtsns.framwork.PlatformManager;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * The activity WeChat calls back (the app's <package>.wxapi.WXEntryActivity extends it). It lets
 * the OpenSDK check and read the intent, hands a response to the waiting PlatformWeixin and to
 * the subclass, and closes.
 */
public abstract class WXBaseEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This handle is separate from PlatformWeixin's and is used only to read intents.
        api = WXAPIFactory.createWXAPI(this, PlatformManager.getPlatformConfig(this, PlatformWeixin.class).getAppKey());
        // False when the intent is not a callback the SDK can read, and the activity closes
        // without showing anything.
        if (!api.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the newest callback instead of the one that started the
        // activity.
        setIntent(intent);
        if (!api.handleIntent(intent, this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        handleRequest(req);
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        // A null handler means no PlatformWeixin is waiting; the subclass still gets the response.
        PlatformWeixin handler = (PlatformWeixin) PlatformManager.obtainHandler(null, PlatformWeixin.class, false);
        if (handler != null) {
            handler.onResponse(resp);
        }
        // The subclass sees the response after the share listener has been told.
        handleResponse(resp);
        finish();
    }

    protected abstract void handleResponse(BaseResp baseResp);

    protected abstract void handleRequest(BaseReq baseReq);
}
