/*
 * Adapts OkHttp's Callback to simpler request-level callbacks that subclasses implement. When it
 * fires, the Callback returned by getCallback() reads the request stored by setRequest, so
 * setRequest must run first or every callback receives null. A cancelled call goes to onStart on
 * both the failure and the response path. Otherwise a failure goes to onFail with its IOException,
 * and a response goes to onResponse wrapped in an HttpResponse.
 */
package com.renvozo.grace.http.callback;

import com.renvozo.grace.http.HttpRequest;
import com.renvozo.grace.http.HttpResponse;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public abstract class HttpCallback {


    /**
     * onStart接口的意义在于减少使用者对于mOkCall.isCanceled()的逻辑的判断，框架完成了这一块
     * @param httpRequest
     */
    public void onStart(HttpRequest httpRequest) {
    }

    /**
     * 错误接口
     * @param httpRequest
     * @param e
     */
    public abstract void onFail(HttpRequest httpRequest, Exception e);

    /**
     * 成功接口
     * @param httpResponse
     */
    public abstract void onResponse(HttpResponse httpResponse);

    private HttpRequest request;

    public void setRequest(HttpRequest request) {
        this.request = request;
    }

    public HttpRequest getRequest() {
        return request;
    }

    /**
     * 封装了一层okhttp的callback
     */
    private Callback callback = new Callback() {

        @Override
        public void onFailure(Call call, IOException e) {
            // Cancellation is routed to onStart instead of onFail, so subclasses do not see a
            // cancelled call as an error.
            if(call != null && call.isCanceled()) {
                HttpCallback.this.onStart(HttpCallback.this.request);
            } else {
                HttpCallback.this.onFail(HttpCallback.this.request, e);
            }
        }

        @Override
        public void onResponse(Call call, Response response) {
            if(call != null && call.isCanceled()) {
                HttpCallback.this.onStart(HttpCallback.this.request);
            } else {
                HttpCallback.this.onResponse(new HttpResponse(HttpCallback.this.getRequest(), response));
            }
        }
    };

    public Callback getCallback() {
        return callback;
    }


}
