/*
 * Implements PlatformHandler's start pipeline for Request params: doStart prepares the request,
 * checks the attached Activity, the checkEnvironment hook and the request's own check, and only
 * then hands it to the subclass's handleRequest. Environment failures go through showError and
 * invalid params through onParamsInvalid, both ending in a toast or notifyFailure. The remaining
 * abstract hooks of PlatformHandler get empty, null or false defaults here.
 */
package com.renvozo.libmtsns.framwork.i;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.text.TextUtils;
import android.widget.Toast;

import com.renvozo.libmtsns.framwork.result.ShareResult;

public abstract class BaseHandler extends PlatformHandler {

    /**
     * String resource id used as the fallback error text in showError.
     */
    protected final int MESSAGER_RES;

    protected BaseHandler(Activity context, @StringRes int messagerRes) {
        super(context);
        this.MESSAGER_RES = messagerRes;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    protected ShareResult buildResult(int status) {
        return null;
    }

    /**
     * Fills errorMessage from MESSAGER_RES only when it is empty; with showToast true, the
     * default, the user sees a toast and no listener hears of it, otherwise listeners get an
     * ERROR_MISC failure carrying that text.
     */
    protected void showError(Context context, @NonNull Request request) {
        if(TextUtils.isEmpty(request.errorMessage)) {
            request.errorMessage = context.getString(MESSAGER_RES);
        }
        if (request.showToast) {
            Toast.makeText(context, request.errorMessage, Toast.LENGTH_SHORT).show();
        } else {
            notifyFailure(request.getRequestType(), new ShareResult(ShareResult.ERROR_MISC, request.errorMessage), request.callback);
        }
    }

    @Override
    protected void runOnReady(Callback callback) {
    }

    @Override
    protected void doStart(@NonNull Params params) {
        // Params that are not a Request are ignored without any callback.
        if(params instanceof Request) {
            Request request = (Request) params;
            // prepare runs before every check, so defaults a subclass fills in there are visible
            // to checkEnvironment and check.
            request.prepare();
            Activity context = getActivity();
            // The Activity is held weakly and may already be gone; then nothing is reported.
            if(context == null) {
                return;
            }
            if (!checkEnvironment(context)) {
                showError(context, request);
                return;
            }
            if (!validate(request)) {
                onParamsInvalid(request);
                return;
            }
            handleRequest(request);
        }
    }

    @Override
    public void reexecute() {
        execute();
    }


    @Override
    public void onErrorCode(int errorCode) {

    }

    @Override
    public boolean isLoggedIn() {
        // Returning false means start with checkLogin true never runs doStart right away.
        return false;
    }

    protected boolean checkEnvironment(Context context) {
        return true;
    }

    protected abstract void handleRequest(@NonNull Request request);

    protected boolean validate(Request request) {
        return request.check();
    }

    protected void onParamsInvalid(@NonNull Request request) {
        Activity context = getActivity();
        if(context == null) {
            return;
        }
        // Reports an ERROR_PARAMETER failure with its message taken from resources.
        notifyFailure(request.getRequestType(), ShareResult.fromCode(context, ShareResult.ERROR_PARAMETER), request.callback);
    }

    /**
     * showToast defaults to true, so environment errors are shown as a toast unless a subclass
     * clears it.
     */
    public abstract static class Request<TParams extends Request, TBuilder> extends PlatformHandler.Params {
        protected String errorMessage;
        protected boolean showToast = true;

        protected abstract boolean check();

        protected void prepare() {
        }
    }
}
