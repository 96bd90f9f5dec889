/*
 * Collects feedback text and a contact from two fields and posts them as a form, together with
 * FeedbackParam's default details, to the feedback endpoint. Tapping send builds the parameters
 * and queues the request on the shared HttpManager. Both callbacks report through showResult,
 * which shows the toast on the UI thread.
 */
package com.renvozo.boxxcam;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.renvozo.boxxcam.bean.FeedbackParam;
import com.renvozo.boxxcam.config.ApplicationConfigure;
import com.renvozo.boxxcam.utils.ThreadUtils;
import com.renvozo.boxxcam.widget.BaseActivity;
import com.renvozo.boxxcam.widget.view.ToastUtils;
import com.renvozo.grace.http.HttpManager;
import com.renvozo.grace.http.HttpRequest;
import com.renvozo.grace.http.HttpResponse;
import com.renvozo.grace.http.callback.HttpCallback;

import java.util.Collections;

/**
 * 意见反馈页：反馈内容与联系方式，以表单发送到反馈接口。
 */
public class FeedBackActivity extends BaseActivity {

    private EditText contentEdit;
    private EditText contactEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        contentEdit = (EditText) findViewById(R.id.et_feedback_content);
        contactEdit = (EditText) findViewById(R.id.et_feedback_contact);
        findViewById(R.id.btn_feedback_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
    }

    /**
     * Posts the message with the device, version, token and secret FeedbackParam builds.
     */
    private void send() {
        FeedbackParam param = new FeedbackParam();
        param.initDefaultMessage();
        // A test configuration marks the feedback IS_TEST, and any other configuration marks it
        // IS_RELEASE.
        param.setIstest(ApplicationConfigure.getInstance().isTestConfig() ? FeedbackParam.IS_TEST : FeedbackParam.IS_RELEASE);
        // Empty fields are sent as empty strings, because nothing checks them before posting.
        param.setContent(contentEdit.getText().toString());
        param.setContact(contactEdit.getText().toString());
        // The form map from toMap() is the body, and FeedbackParam's content type is the only
        // header set.
        HttpRequest request = new HttpRequest("POST", FeedbackParam.FEED_BACK_URL,
                Collections.singletonMap("Content-Type", FeedbackParam.CONTENT_TYPE), param.toMap());
        HttpManager.getInstance().enqueue(request, new HttpCallback() {
            @Override
            public void onFail(HttpRequest httpRequest, Exception e) {
                showResult(false);
            }

            @Override
            public void onResponse(HttpResponse httpResponse) {
                // Success is judged by the HTTP status alone (2xx). The body is never read, and
                // the response is closed to release its connection.
                boolean sent = httpResponse.getResponse().isSuccessful();
                httpResponse.getResponse().close();
                showResult(sent);
            }
        });
    }

    /**
     * The callbacks may run off the main thread, so the toast is posted through ThreadUtils. sent
     * is final so the Runnable can capture it.
     */
    private void showResult(final boolean sent) {
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastUtils.showToast(sent ? R.string.feedback_sent : R.string.feedback_send_failed);
            }
        });
    }
}
