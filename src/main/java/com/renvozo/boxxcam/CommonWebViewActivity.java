/*
 * Hosts a CommonWebView under a title bar and carries out the page's script commands for it.
 * onCreate registers this activity as both the page-load listener and the command-script listener,
 * then loads the "content_url" extra. The bridge methods turn each command into one of these: a
 * system share sheet, a DownloadManager download, a new instance of this same screen, an analytics
 * event, or a blocking OkHttp request whose body goes back to the script. Results of the camera,
 * album and file chooser that the scripts start come back through onActivityResult and go to the
 * matching script class, and the web view is resumed, paused and destroyed along with the
 * activity.
 */
package com.renvozo.boxxcam;

import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.renvozo.boxxcam.analytics.EventSender;
import com.renvozo.boxxcam.widget.BaseActivity;
import com.renvozo.webview.callback.WebViewBridge;
import com.renvozo.webview.callback.WebViewClientListener;
import com.renvozo.webview.core.CommonWebChromeClient;
import com.renvozo.webview.core.CommonWebView;
import com.renvozo.webview.mtscript.MTCommandOpenAlbumScript;
import com.renvozo.webview.mtscript.MTCommandOpenCameraScript;
import com.renvozo.webview.mtscript.MTCommandSharePhotoScript;
import com.renvozo.webview.mtscript.NavControlFlags;
import com.renvozo.webview.mtscript.ScriptRequestConfig;
import com.renvozo.webview.utils.WebFileUtils;
import com.renvozo.webview.utils.WebUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 通用网页页：标题栏 + CommonWebView。
 * Extras: "content_url" the page, "title" the title bar text, "use_url_title" to show the page's
 * own title instead. Carries out the page's commands that need the app (WebViewBridge) and hands
 * the results of the pickers and the camera back to the page.
 */
public class CommonWebViewActivity extends BaseActivity implements WebViewBridge, WebViewClientListener {

    /**
     * Tag for the error log written when a proxied request fails in execute.
     */
    private static final String TAG = "CommonWebViewActivity";

    private CommonWebView webView;
    private TextView titleView;
    /**
     * Read once in onCreate; when true, each title the page reports replaces the title-bar text.
     */
    private boolean useUrlTitle;
    /**
     * Created on the first request to show it and reused after that, so repeated show calls never
     * stack dialogs.
     */
    private ProgressDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common_webview);
        Intent intent = getIntent();
        useUrlTitle = intent.getBooleanExtra("use_url_title", false);
        titleView = (TextView) findViewById(R.id.title);
        titleView.setText(intent.getStringExtra("title"));
        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Set on the class before any page loads, as the package name with ".provider" appended.
        CommonWebView.setAppProviderAuthority(getPackageName() + ".provider");
        webView = (CommonWebView) findViewById(R.id.webview);
        webView.setCommonWebViewListener(this);
        webView.setMTCommandScriptListener(this);
        // The chrome client must be a CommonWebChromeClient, because onActivityResult casts
        // getWebChromeClient() to that type to deliver file-chooser results.
        webView.setWebChromeClient(new CommonWebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // Without "use_url_title", the text from the "title" extra stays in the bar for
                // the life of the screen.
                if (useUrlTitle) {
                    titleView.setText(title);
                }
            }
        });
        webView.loadUrl(intent.getStringExtra("content_url"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        webView.onResume();
    }

    @Override
    protected void onPause() {
        webView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // With shown false this only dismisses a dialog that was already created, so the web view
        // is not destroyed while a dialog is still showing.
        setLoadingShown(this, false);
        webView.destroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back steps through the page history first, and the activity closes only when no history
        // is left.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Results of what the page's scripts started: 680 camera, 681 album, 693/694 file chooser.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 680) {
            // The camera script is told only whether the capture succeeded; the returned Intent is
            // not passed on.
            MTCommandOpenCameraScript.onActivityResult(webView, resultCode == RESULT_OK);
        } else if (requestCode == 681) {
            // The album script gets null when the pick was cancelled or returned no data,
            // otherwise the picked content Uri.
            MTCommandOpenAlbumScript.onActivityResult(webView, resultCode == RESULT_OK && data != null ? data.getData() : null);
        } else if (requestCode == 693 || requestCode == 694) {
            ((CommonWebChromeClient) webView.getWebChromeClient()).onFileChooserResult(requestCode, resultCode, data);
        }
    }

    // ------------------------------ WebViewBridge ------------------------------

    /**
     * Shows or hides the loading dialog.
     */
    @Override
    public void setLoadingShown(Context context, boolean shown) {
        // A finishing activity never shows the dialog, and hiding before any dialog exists does
        // nothing.
        if (shown && !isFinishing()) {
            if (loadingDialog == null) {
                loadingDialog = new ProgressDialog(this);
                loadingDialog.setMessage(getString(R.string.webview_loading));
            }
            loadingDialog.show();
        } else if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    /**
     * openPhotoLibrary: the script's system picker is used.
     */
    @Override
    public boolean canHandle(Context context, String scheme) {
        return false;
    }

    /**
     * openCamera: the script's system camera is used.
     */
    @Override
    public boolean isSupported(Context context, String script) {
        return false;
    }

    /**
     * The page's over-scroll.
     */
    @Override
    public void setWebViewBouncesEnabled(Context context, boolean enabled) {
        webView.setOverScrollMode(enabled ? View.OVER_SCROLL_ALWAYS : View.OVER_SCROLL_NEVER);
    }

    /**
     * sharePageInfo: shares the page's title and link.
     */
    @Override
    public void shareContent(Context context, String title, String image, String description, String link, BridgeResultCallback callback) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        // A null or empty title sends the link alone; a title such as "Tips" sends "Tips "
        // followed by the link.
        intent.putExtra(Intent.EXTRA_TEXT, TextUtils.isEmpty(title) ? link : title + " " + link);
        startActivity(Intent.createChooser(intent, title));
    }

    /**
     * downloadmodule: downloads the file to the given path.
     */
    @Override
    public void fetchResource(Context context, String url, String savePath, BridgeFileCallback callback) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setDestinationUri(Uri.fromFile(new File(savePath)));
        ((DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
    }

    /**
     * link (type 1): opens the page in a new web page screen.
     */
    @Override
    public void openWebView(Context context, boolean isLocal, String url, String data, NavControlFlags flags) {
        Intent intent = new Intent(this, CommonWebViewActivity.class);
        intent.putExtra("content_url", isLocal ? Uri.fromFile(new File(url)).toString() : url);
        intent.putExtra("use_url_title", true);
        startActivity(intent);
    }

    /**
     * sharePhoto: shares the image (a web address for type 1, otherwise a local file).
     */
    @Override
    public void sharePhoto(Context context, String title, String image, int type, BridgeResultCallback callback) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // TYPE_HTTP sends the image's address as plain text; any other type treats image as a
        // local file path and shares it as a stream.
        if (type == MTCommandSharePhotoScript.TYPE_HTTP) {
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, image);
        } else {
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_STREAM, WebFileUtils.getFileUri(webView, new File(image)));
            // The read grant lets the receiving app open the content Uri that WebFileUtils
            // returns.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        startActivity(Intent.createChooser(intent, title));
    }

    /**
     * count: the page's statistics event.
     */
    @Override
    public void sendEvent(Context context, String event, HashMap<String, String> otherValues) {
        EventSender.sendEvent(new EventSender.Event(event, otherValues));
    }

    /**
     * getproxy: HTTP GET; returns the body, or null on failure.
     */
    @Override
    public String runScriptForResult(Context context, String url, HashMap<String, String> headers, ScriptRequestConfig config) {
        // No body is set, so OkHttp sends a GET.
        return execute(new Request.Builder().url(url), headers, config);
    }

    /**
     * postproxy: HTTP POST of the form parameters; returns the body, or null on failure.
     */
    @Override
    public String runScriptWithExtras(Context context, String url, HashMap<String, String> params, HashMap<String, String> headers, ScriptRequestConfig config) {
        // Parameters are sent form-encoded; a null map posts an empty form.
        FormBody.Builder form = new FormBody.Builder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                form.add(entry.getKey(), entry.getValue());
            }
        }
        return execute(new Request.Builder().url(url).post(form.build()), headers, config);
    }

    /**
     * Runs the request on the calling thread and blocks until it completes or config.timeout
     * milliseconds pass, using a new OkHttpClient built for each call. A non-2xx status, a missing
     * body or any exception (timeout, I/O) gives null, and only the exception case is logged.
     */
    private String execute(Request.Builder request, HashMap<String, String> headers, ScriptRequestConfig config) {
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                // header() replaces any earlier value with the same name, so the last map entry
                // for a name wins.
                request.header(entry.getKey(), entry.getValue());
            }
        }
        OkHttpClient client = new OkHttpClient.Builder()
                .callTimeout(config.timeout, TimeUnit.MILLISECONDS)
                .build();
        // try-with-resources closes the response, and with it the connection, once the body string
        // has been read or the exception caught.
        try (Response response = client.newCall(request.build()).execute()) {
            return response.isSuccessful() && response.body() != null ? response.body().string() : null;
        } catch (Exception e) {
            WebUtils.logError(TAG, "request failed: " + e);
            return null;
        }
    }

    /**
     * Request proxy with show_error: tells the user the data could not be loaded.
     */
    @Override
    public void showErrorPage(Context context, WebView webView, String url) {
        // Only a toast is shown; the page itself stays as it is.
        WebUtils.showToast(getString(R.string.webview_load_failed));
    }

    // --------------------------- WebViewClientListener ---------------------------

    @Override
    public boolean shouldOverrideUrlLoading(CommonWebView webView, Uri uri) {
        // Returning false leaves every navigation to the web view's default handling.
        return false;
    }

    @Override
    public boolean shouldHandleFileUri(CommonWebView webView, Uri uri) {
        return false;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
    }

    @Override
    public void onPageFinished(WebView view, String url) {
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    }

    /**
     * False means the listener has not taken over the download.
     */
    @Override
    public boolean onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        return false;
    }

    @Override
    public boolean onBackPressedInWebView(CommonWebView webView) {
        return false;
    }
}
