/*
 * Base activity that binds one SNS platform handler and turns its listener callbacks into abstract
 * hooks for subclasses. onCreate asks the subclass for the platform class, gets the handler from
 * PlatformManager and attaches the listener. Activity results are forwarded to the handler, and
 * onDestroy passes 65536 to the handler's onErrorCode. A subclass must return a non-null class, or
 * onCreate throws.
 */
package com.renvozo.libmtsns;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.renvozo.libmtsns.framwork.PlatformManager;
import com.renvozo.libmtsns.framwork.result.ShareResult;
import com.renvozo.libmtsns.framwork.i.Listener;
import com.renvozo.libmtsns.framwork.i.PlatformHandler;

public abstract class SNSExtendsActivity extends FragmentActivity {
    private PlatformHandler platform;

    private Listener callback = new Listener() {
        @Override
        public void onStatus(PlatformHandler platformhandler, int code) {
            // Only status 65537 triggers a hook; every other status code is ignored.
            if (code == 65537)
                onLoggedOut();
        }

        @Override
        public void onResult(PlatformHandler platformhandler, int code,
                int status) {
            onProgress(code, status);
        }

        @Override
        public void onFailure(PlatformHandler handler, int what,
                ShareResult result, Object... resultContent) {
            // When what is 65537, -1003 calls onCancelled, 0 calls onDone and any other code calls
            // onError. For any other what, -1001 is ignored, -1002 calls onCancelled, 0 calls
            // onResult and the rest go to onFailed. For example, what 6011 with code 0 calls
            // onResult(6011, resultContent).
            switch (what) {
                case 65537:
                    switch (result.getCode()) {
                        case -1003:
                            onCancelled();
                            return;
                        case 0:
                            onDone();
                            return;
                    }
                    onError(result);
                    return;
                default:
                    switch (result.getCode()) {
                        case -1001:
                            return;
                        case -1002:
                            onCancelled();
                            return;
                        case 0:
                            SNSExtendsActivity.this.onResult(what, resultContent);
                            return;
                        default:
                            onFailed(what, result);
                            return;
                    }
            }
        }
    };

    private void initPlatform() {
        Class<?> clazz = getPlatformClass();
        if (clazz == null)
            throw new RuntimeException(
                    "Use SNSExtendsActivity must choose a SNS Platfrom");
        // platform is used without null checks in onActivityResult and onDestroy, so those
        // callbacks depend on onCreate having reached this assignment.
        platform = PlatformManager.getHandler(this, clazz);
        platform.setListener(callback);
    }

    protected abstract Class<?> getPlatformClass();

    protected abstract void onProgress(int type, int round);

    protected abstract void onFailed(int errorCode, ShareResult result);

    protected abstract void onResult(int errorCode, Object... result);

    protected abstract void onError(ShareResult result);

    protected abstract void onCancelled();

    protected abstract void onDone();

    protected abstract void onLoggedOut();

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        platform.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initPlatform();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // super.onDestroy runs before the handler receives 65536.
        platform.onErrorCode(65536);
    }

}
