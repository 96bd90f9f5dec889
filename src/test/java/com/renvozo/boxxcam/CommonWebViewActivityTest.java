package com.renvozo.boxxcam;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Base64;
import android.webkit.JsPromptResult;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.renvozo.server.StandInServer;
import com.renvozo.webview.core.CommonWebChromeClient;
import com.renvozo.webview.core.CommonWebView;
import com.renvozo.webview.core.JsValueCallback;
import com.renvozo.webview.mtscript.MTJavaScriptFactory;
import com.renvozo.webview.utils.WebH5ModuleUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The web page screen as settings opens it, driven the way a page drives it: Robolectric's
 * WebView runs no JavaScript, so the mtcommand:// URLs and prompt answers the page would send are
 * handed to the clients, and what the page receives is read from the JS loaded into the view.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CommonWebViewActivityTest.RecordingWebView.class)
public class CommonWebViewActivityTest {

    /** A page of a web module, as the modules' pages are opened. */
    private String page;

    /** Keeps every URL and script loaded into the view, in order. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Every string passed to loadUrl, including javascript: scripts, in call order; tests read
         * the last element as the page's newest reply.
         */
        final List<String> loaded = new ArrayList<>();
        /**
         * Null until the first load that is not a script.
         */
        private String pageUrl;

        @Implementation
        @Override
        protected void loadUrl(String url) {
            loaded.add(url);
            // A javascript: URL runs inside the current page, so it must not replace the address
            // getUrl reports; otherwise getUrl would return the last reply script.
            if (!url.startsWith("javascript:")) {
                pageUrl = url;
            }
            // Still calls the stock shadow so its own handling of the load is kept.
            super.loadUrl(url);
        }

        /** As a WebView's, the page's URL: a script run in the page leaves it. */
        @Implementation
        @Override
        protected String getUrl() {
            // Null before any page load, because script loads never set it.
            return pageUrl;
        }
    }

    private Application app;
    private CommonWebViewActivity activity;
    private CommonWebView webView;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Code that checks the storage state finds it mounted, so saving images and camera output
        // have somewhere to go.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // One card, as on a device: the public folders lie under the external storage root.
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getParentFile().toPath());
        // Reports 100000 blocks total, free and available on the root, so a free-space query there
        // does not come back as zero.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        // FileProvider keeps its roots for the process; each test has its own folders.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // sCache is a private static field, so reflection is needed to reach it; clearing it makes
        // the provider rebuild its roots from this test's storage paths.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        page = Uri.fromFile(WebH5ModuleUtils.getWebH5File("index.html")).toString();
    }

    /** Opens the screen with the extras SettingActivity puts. */
    private void open(String title, boolean useUrlTitle) {
        // Uses the module page as the content URL.
        open(title, useUrlTitle, page);
    }

    private void open(String title, boolean useUrlTitle, String url) {
        // The extras are read under the keys title, content_url and use_url_title; setup() takes
        // the activity through create, start and resume.
        Intent intent = new Intent(app, CommonWebViewActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("content_url", url);
        intent.putExtra("use_url_title", useUrlTitle);
        activity = Robolectric.buildActivity(CommonWebViewActivity.class, intent).setup().get();
        // Later helpers take the view from here, so it must be refreshed after every launch.
        webView = (CommonWebView) activity.findViewById(R.id.webview);
    }

    private List<String> loaded() {
        // Shadow.extract yields a RecordingWebView because the class-level @Config installs that
        // shadow for WebView.
        return ((RecordingWebView) Shadow.extract(webView)).loaded;
    }

    private String lastJs() {
        List<String> loaded = loaded();
        // Throws if nothing was loaded; the page load at launch puts at least one entry in the
        // list.
        return loaded.get(loaded.size() - 1);
    }

    /** The page sends a command URL. */
    private boolean command(String url) {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        return client.shouldOverrideUrlLoading(webView, url);
    }

    /** The page answers the last prompt() the app ran in it. */
    private void answerPrompt(String value) {
        String js = lastJs();
        // The key is the text between the first quote and the first "',": for
        // javascript:prompt('MTJs:commonJsExecute#1',document.title) it is MTJs:commonJsExecute#1.
        String key = js.substring(js.indexOf("'") + 1, js.indexOf("',"));
        // A result whose confirm and cancel do nothing, since the tests only look at the scripts
        // loaded afterwards.
        JsPromptResult result = new JsPromptResult(r -> { });
        // The key travels in the message slot and the page's answer in the defaultValue slot, the
        // way a real prompt() call reaches onJsPrompt.
        chrome().onJsPrompt(webView, page, key, value, result);
        // Replies posted to the main thread are loaded before the caller asserts on them.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private CommonWebChromeClient chrome() {
        return (CommonWebChromeClient) webView.getWebChromeClient();
    }

    /** Waits for a script a worker thread posts. */
    private String awaitJs(String prefix) throws InterruptedException {
        // 200 rounds of 25 ms allow about 5 seconds before giving up.
        for (int i = 0; i < 200; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            // Only the newest script is checked, so a matching reply followed by any other load is
            // not found.
            if (lastJs().startsWith(prefix)) {
                return lastJs();
            }
            Thread.sleep(25);
        }
        // The message shows the last script to help see what arrived instead.
        throw new AssertionError("no script " + prefix + ", last: " + lastJs());
    }

    private File png(String name) throws Exception {
        File file = new File(app.getCacheDir(), name);
        // A tiny 4x3 image is enough to produce a valid PNG file.
        Bitmap bitmap = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void termsPageFromSettingsOpensWithItsTitleAndBackCloses() throws Exception {
        // Walks from launch to settings, as a user would reach the terms row.
        SettingActivity settings = StandInRun.openSettings(StartProgram.launch());
        settings.findViewById(R.id.layout_service_declaration).performClick();
        // The settings screen's own Intent carries the title and URL extras, so this launch checks
        // what settings puts.
        Intent intent = shadowOf(settings).getNextStartedActivity();
        activity = Robolectric.buildActivity(CommonWebViewActivity.class, intent).setup().get();
        webView = (CommonWebView) activity.findViewById(R.id.webview);

        assertEquals(app.getString(R.string.service_terms_title), ((TextView) activity.findViewById(R.id.title)).getText().toString());
        // The first load is the terms URL from resources.
        assertEquals(app.getString(R.string.service_terms_url), loaded().get(0));
        // Without use_url_title the page's own title is ignored and the resource title stays.
        chrome().onReceivedTitle(webView, "Page");
        assertEquals(app.getString(R.string.service_terms_title), ((TextView) activity.findViewById(R.id.title)).getText().toString());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void useUrlTitleShowsThePagesTitleAndSetTitle() {
        // A null title with use_url_title set leaves the header to the page.
        open(null, true);

        chrome().onReceivedTitle(webView, "Page");
        assertEquals("Page", ((TextView) activity.findViewById(R.id.title)).getText().toString());

        // True means the client consumed the URL instead of letting the view navigate; with no
        // handler parameter the reply uses handler 0.
        assertTrue(command("mtcommand://setTitle?content=Hello"));
        assertEquals("Hello", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        assertEquals("javascript:MTJs.postMessage({handler: 0});", lastJs());
    }

    @Test
    public void bridgeIsInjectedOnPageFinishOnce() {
        open("t", false);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // Start then finish, so the loads are: the page at 0, the bridge at 1 and the init event
        // at 2.
        client.onPageStarted(webView, page, null);
        client.onPageFinished(webView, page);
        List<String> loaded = loaded();
        assertEquals(MTJavaScriptFactory.getBridgeScript(), loaded.get(1));
        assertTrue(loaded.get(2).startsWith("javascript:MTJs.dispatchEvent('_init_', {"));

        // A second finish of the same page adds nothing, so the count stays 3.
        client.onPageFinished(webView, page);
        assertEquals(3, loaded().size());
    }

    /** A data page, or a file page outside the web modules, gets the bridge but not the init. */
    @Test
    public void otherLocalPagesGetNoInit() {
        // A data: URL and a file in the cache folder, both local but outside the web module
        // folder.
        for (String url : new String[]{"data:text/html,<p>hi</p>", Uri.fromFile(new File(app.getCacheDir(), "x.html")).toString()}) {
            open("t", false, url);
            shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
            shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
            // The bridge is the last load, so no init event followed it.
            assertEquals(MTJavaScriptFactory.getBridgeScript(), lastJs());
        }
    }

    @Test
    public void executeJavascriptReturnsThroughJsExecutor() {
        open("t", false);
        final String[] received = new String[1];
        webView.executeJavascript("document.title", new JsValueCallback() {
            @Override
            public void onReceiveValue(String value) {
                received[0] = value;
            }
        });
        // The call is wrapped in a prompt keyed by a counter (#1 for the first call), so the value
        // comes back through onJsPrompt.
        assertEquals("javascript:prompt('MTJs:commonJsExecute#1',document.title)", lastJs());

        answerPrompt("\\u4e2d");
        assertEquals("中", received[0]);
    }

    @Test
    public void closeCommandFinishesAndNetworkTypeIsPosted() {
        open("t", false);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // An active connected Wi-Fi network is what the reply reports as type 'wifi'.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        assertTrue(command("mtcommand://getNetwork?handler=5"));
        // The handler number from the URL is echoed in the reply.
        assertEquals("javascript:MTJs.postMessage({handler:5,result:{platform:'android',type:'wifi'}});", lastJs());

        assertTrue(command("mtcommand://closeWebview"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void linkOpensAnotherWebPageWithParamsFromThePage() {
        open("t", false);

        // link carries only a handler; its parameters are requested from the page by prompt.
        assertTrue(command("mtcommand://link?handler=7"));
        // The JSON answer supplies the URL that the new screen opens.
        answerPrompt("{\"url\":\"https://vendor.example/h5/index.html\",\"type\":1}");

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(CommonWebViewActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("https://vendor.example/h5/index.html", started.getStringExtra("content_url"));
        assertEquals("javascript:MTJs.postMessage({handler: 7});", lastJs());
    }

    @Test
    public void openAppFallsBackWhenTheAppIsMissing() throws Exception {
        open("t", false);

        // With the package missing, the fallback url is loaded into this view.
        command("mtcommand://openapp?package=com.example.missing&url=" + Uri.encode("https://vendor.example/get.html"));
        assertEquals("https://vendor.example/get.html", lastJs());

        Thread.sleep(510); // the same command within 500 ms is dropped
        command("mtcommand://openapp?package=com.example.other");
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.example.other", market.getDataString());
    }

    @Test
    public void saveImageGoesThroughDownloadManager() {
        open("t", false);
        String url = "https://vendor.example/a.jpg";

        // The image URL is passed URL-encoded, as a page would send it.
        command("mtcommand://saveImage?url=" + Uri.encode(url));

        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // Exactly one download is queued, and it is for the page's URL.
        assertEquals(1, shadowOf(dm).getRequestCount());
        assertEquals(Uri.parse(url), shadowOf(shadowOf(dm).getRequest(0)).getUri());
        // The page gets code 0 and a path as soon as the download is queued, before it completes.
        assertTrue(lastJs().startsWith("javascript:MTJs.postMessage({handler: 0, data: {code:0, path:'"));

        // The download is marked successful before the completion broadcast, whose id is 0, so the
        // receiver finds it done and shows the saved-to toast.
        shadowOf(shadowOf(dm).getRequest(0)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("图片已保存到 "));
    }

    @Test
    public void imageBase64IsPostedForModuleFilesOnly() throws Exception {
        open("t", false);
        File png = png("b64.png");
        // The image is placed inside the module folder, where getImageBase64 looks up bare names.
        java.nio.file.Files.copy(png.toPath(), WebH5ModuleUtils.getWebH5File("b64.png").toPath());

        command("mtcommand://getImageBase64?pic=b64.png");

        // The reply must carry the file's bytes in Base64 on a single line, without line breaks.
        String expected = Base64.encodeToString(java.nio.file.Files.readAllBytes(png.toPath()), Base64.NO_WRAP);
        assertEquals("javascript:MTJs.postMessage({handler: 0, data: {\"img\":\"" + expected + "\"}});",
                awaitJs("javascript:MTJs.postMessage({handler: 0, data: {\"img\""));

        // An absolute path outside the module folder is refused with code 110.
        command("mtcommand://getImageBase64?pic=" + Uri.encode(png.getPath()));
        // The returned script is not needed: awaitJs throws if the refusal never arrives.
        awaitJs("javascript:MTJs.postMessage({handler: 0, data: { code:110}});");
    }

    @Test
    public void cameraAndAlbumResultsReturnToThePage() throws Exception {
        open("t", false);

        command("mtcommand://openCamera?handler=3");
        // The camera options come by prompt; an empty object keeps the defaults.
        answerPrompt("{}");
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertEquals(680, camera.requestCode);
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera app writes the photo where the provider's "external" root points.
        File photo = new File(Environment.getExternalStorageDirectory(), output.getPath().substring("/external/".length()));
        try (OutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // No result data is passed because the photo is read from the EXTRA_OUTPUT file.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        // The prefix alone is 55 characters, so more than 60 means at least six characters of
        // image data follow it.
        assertTrue(awaitJs("javascript:MTJs.postMessage({handler: 3, data: {\"img\":\"").length() > 60);

        command("mtcommand://openPhotoLibrary?handler=4");
        // The album options set a 2x2 target size.
        answerPrompt("{\"width\":2,\"height\":2}");
        ShadowActivity.IntentForResult album = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(681, album.requestCode);
        shadowOf(activity).receiveResult(album.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(png("album.png"))));
        assertTrue(awaitJs("javascript:MTJs.postMessage({handler: 4, data: {\"img\":\"").length() > 60);

        Thread.sleep(510); // the same command within 500 ms is dropped
        command("mtcommand://openPhotoLibrary?handler=6");
        answerPrompt("{}");
        album = shadowOf(activity).getNextStartedActivityForResult();
        // A cancelled pick sends code 110 to that handler.
        shadowOf(activity).receiveResult(album.intent, Activity.RESULT_CANCELED, null);
        assertEquals("javascript:MTJs.postMessage({handler: 6, data: { code:110}});", awaitJs("javascript:MTJs.postMessage({handler: 6"));
    }

    @Test
    public void fileChooserResultReachesThePage() {
        open("t", false);
        final Uri[][] received = new Uri[1][];
        // Null file chooser params are accepted; the chooser is started for a result.
        chrome().onShowFileChooser(webView, new ValueCallback<Uri[]>() {
            @Override
            public void onReceiveValue(Uri[] value) {
                received[0] = value;
            }
        }, null);
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(694, chooser.requestCode);

        Uri picked = Uri.parse("content://media/external/images/media/1");
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // The picked URI reaches the page's callback as the first element of the array.
        assertEquals(picked, received[0][0]);
    }

    @Test
    public void sharePhotoSharesTheFile() throws Exception {
        open("t", false);
        File png = png("share.png");

        // type 3 with a local image path produces a share of that file.
        command("mtcommand://sharePhoto?type=3&title=T&image=" + Uri.encode(png.getPath()));

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The started Intent is a chooser that wraps the ACTION_SEND Intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.renvozo.boxxcam.provider", stream.getAuthority());
    }

    @Test
    public void broadcastOnlyForRenvozoActions() {
        open("t", false);

        // An action outside the com.renvozo.boxxcam prefix is not sent.
        command("mtcommand://broadcast?action=android.intent.action.REBOOT");
        command("mtcommand://broadcast?action=com.renvozo.boxxcam.REFRESH&data=x");

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Only the app's own action went out, with its data extra.
        assertEquals(1, sent.size());
        assertEquals("com.renvozo.boxxcam.REFRESH", sent.get(0).getAction());
        assertEquals("x", sent.get(0).getStringExtra("data"));
        // The last broadcast is acknowledged with handler 0.
        assertEquals("javascript:MTJs.postMessage({handler: 0});", lastJs());
    }

    @Test
    public void localStorageSetThenGet() {
        open("t", false);

        // With no handler, the reply after a store uses handler 0.
        command("mtcommand://localstorageset?key=k&value=v");
        assertEquals("javascript:MTJs.postMessage({handler: 0});", lastJs());
        command("mtcommand://localstorageget?handler=9");
        // The key may also come by prompt when the URL names only a handler.
        answerPrompt("{\"key\":\"k\"}");
        assertEquals("javascript:MTJs.postMessage({handler: 9, data: \"v\"});", lastJs());

        command("mtcommand://localstorageget?key=none");
        // A missing key is answered with an empty string literal.
        assertEquals("javascript:MTJs.postMessage({handler: 0, data:  '' });", lastJs());
    }

    @Test
    public void requestProxyGetsThroughTheStandInServerAndCaches() throws Exception {
        // The local server answers on /h5/data, the path of the URL the page asks for.
        StandInServer server = StandInServer.start().serveWebProxy("/h5/data");
        try {
            open("t", false);

            command("mtcommand://getproxy?handler=2");
            // data is a JSON string inside the JSON answer; cache_key names the storage key for
            // the response.
            answerPrompt("{\"url\":\"https://api.data.example/h5/data\",\"data\":\"{\\\"q\\\":\\\"cat\\\"}\",\"cache_key\":\"news\"}");
            assertEquals("javascript:MTJs.postMessage({handler: 2, data: {\"q\":\"cat\"}});",
                    awaitJs("javascript:MTJs.postMessage({handler: 2"));

            command("mtcommand://localstorageget?key=news");
            // With cache_key set, the response was also stored locally under news.
            assertEquals("javascript:MTJs.postMessage({handler: 0, data: {\"q\":\"cat\"}});", lastJs());
        } finally {
            // Stopped in finally so a failed assertion does not leave the port bound.
            server.stop();
        }
    }

    @Test
    public void isAppInstalled() {
        open("t", false);

        // The app's own package counts as installed.
        command("mtcommand://isappinstalled?package=com.renvozo.boxxcam");
        assertEquals("javascript:MTJs.postMessage({handler: 0, data: {installed:true}});", lastJs());
        command("mtcommand://isappinstalled?package=com.example.missing");
        assertEquals("javascript:MTJs.postMessage({handler: 0, data: {installed:false}});", lastJs());
    }
}
