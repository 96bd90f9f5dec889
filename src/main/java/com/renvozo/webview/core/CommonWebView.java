/*
 * A WebView subclass that applies fixed settings and an extended user agent in every constructor,
 * then installs its own download listener, CommonWebViewClient and CommonWebChromeClient, each
 * bound back to this view. Static fields hold configuration shared by all instances and are meant
 * to be set before views are built, while per-instance fields hold the listeners and bridge that
 * the clients fetch through the getters. Scripts run either as plain javascript: URLs or, when a
 * result is wanted, through the view's JsExecutor. Module unzip progress arrives through onResult,
 * and destroy detaches the view and drops pending script callbacks before the platform teardown.
 */
package com.renvozo.webview.core;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.renvozo.library.util.net.NetworkUtils;
import com.renvozo.webview.R;
import com.renvozo.webview.callback.MiniProgramOpener;
import com.renvozo.webview.callback.ScriptResultCallback;
import com.renvozo.webview.callback.StringEventListener;
import com.renvozo.webview.callback.WebViewBridge;
import com.renvozo.webview.callback.WebViewClientListener;
import com.renvozo.webview.download.DownloadHelper;
import com.renvozo.webview.download.DownloadStartListener;
import com.renvozo.webview.mtscript.ImageSaver;
import com.renvozo.webview.mtscript.MTCommandFactory;
import com.renvozo.webview.mtscript.MTCommandSharePhotoScript;
import com.renvozo.webview.mtscript.MTJavaScriptFactory;
import com.renvozo.webview.mtscript.WebH5Config;
import com.renvozo.webview.utils.WebFileUtils;
import com.renvozo.webview.utils.WebH5ModuleUtils;
import com.renvozo.webview.utils.WebUtils;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 通用型WebView，可执行javascript（含Bridge）
 * 支持下载文件
 * 支持长按保存图片
 */
public class CommonWebView extends WebView implements WebH5ModuleUtils.DownloadCallback {

	protected static final String TAG = "CommonWebView";

	/**
	 * Static, so one value covers every instance in the process and is read through isWriteLog.
	 */
	private static boolean writeLog = false;
	/**
	 * Shared host list, stored as given by setExtraHostWhiteList and returned by reference from
	 * the getter.
	 */
	private static ArrayList<String> extraHostWhiteList;
	private static int softId = 0;
	private static boolean isForDeveloper = false;
	private static boolean isForTest = false;
	/**
	 * Read only by initWebView, so it must be set before a view is constructed to take effect for
	 * that view.
	 */
	private static boolean useSoftLayer = false;
	private static WebH5Config webH5Config;

	private WebViewClientListener commonWebViewListener;
	private DownloadStartListener downloadApkListener;
	private ScriptResultCallback webPageLogEventListener;
	private StringEventListener webPageTimeEventListener;
	private WebViewBridge mtCommandScriptListener;
	private MiniProgramOpener commandScriptHandler;
    private CommonWebViewClient webViewClient;
    private CommonWebChromeClient webChromeClient;

	private String extraData;
	private String redirectUrl;
	/**
	 * -1 marks "unset", so getCurrentSoftId falls back to the shared softId.
	 */
	private int currentSoftId = -1;
	private Map<String, String> extraJsInitParams;
	private boolean canDownloadApk = true;
	private boolean canSaveImageOnLongPress = false;
	/**
	 * Starts true so the first onResume after construction does not send the resume script; every
	 * later resume does.
	 */
	private boolean skipNextResume = true;

	/**
	 * True from onPause until the next onResume.
	 */
	private boolean paused;

	public CommonWebView(Context context) {
		super(context);
		initWebView();
	}

	public CommonWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initWebView();
	}

	public CommonWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initWebView();
	}

	/**
	 * Adds one "save picture" item to the long-press menu, only when enabled with
	 * setIsCanSaveImageOnLongPress (off by default) and the touch hit an image or an image link;
	 * if getHitTestResult throws, no item is added.
	 */
	private void addSaveImageMenu(ContextMenu menu) {
		if (!canSaveImageOnLongPress) {
			return;
		}
		final HitTestResult hitTestResult;
		try {
			hitTestResult = getHitTestResult();
		} catch (Exception e) {
			return;
		}

		if (hitTestResult != null) {
			int type = hitTestResult.getType();
			// 如果有图片，才添加菜单
			if (type == HitTestResult.IMAGE_TYPE || type == HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
				MenuItem.OnMenuItemClickListener listener = new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						try {
							// For images the hit-test extra holds the image URL. A data URI such
							// as "data:image/png;base64,AAAA" splits into two parts and the part
							// after "base64," is saved; any other split count saves nothing.
							String url = hitTestResult.getExtra();
							if (!TextUtils.isEmpty(url)) {
								if (url.startsWith("data:image")) {
									// 处理 base64 的图片
									String[] split = url.split("base64,");
									if (split.length == 2) {
										ImageSaver.saveToClientWithToast(split[1]);
									}
								} else {
									// Goes through the URL constructor first, so a malformed
									// address throws, is caught below and nothing is downloaded.
									DownloadHelper.downloadImage(new URL(url).toString());
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						// The click is reported as consumed even when saving failed.
						return true;
					}
				};
				String tip = getContext().getString(R.string.meitu_webview_pic_save_pop);
				// The view's own id is used as the menu item id.
				MenuItem item = menu.add(0, getId(), 0, tip);
				item.setOnMenuItemClickListener(listener);
			}
		}
	}

	/**
	 * Does nothing when no redirect URL is held or the hosting Activity is gone. The flag only
	 * decides whether the cache is cleared first; clearCache(false) clears the in-memory cache and
	 * keeps disk files.
	 */
	private void reloadRedirectUrl(boolean needCleanHistory) {
		if (!TextUtils.isEmpty(redirectUrl) && isActivityAlive()) {

			if (needCleanHistory) {
				// 清除缓存
				clearCache(false);
			}

			// 加载重定向页面
			loadUrl(redirectUrl);
		}
	}

	public static boolean isWriteLog() {
		return writeLog;
	}

	public static boolean isUseSoftLayer() {
		return useSoftLayer;
	}

	/**
	 * Runs from every constructor. Settings work is wrapped in try so that a failure there still
	 * leaves the download listener and both clients installed. The user agent is extended before
	 * configureSettings, and the software layer is applied only if the static flag was set
	 * beforehand.
	 */
	private void initWebView() {
		setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        try {
            WebSettings settings = getSettings();
            appendUserAgent(settings);
            configureSettings(settings);
        } catch (Exception e) {
            e.printStackTrace();
        }
        initDownloadListener();
		initWebViewClient();
		initWebChromeClient();

		if (isUseSoftLayer()) {
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			// Written with Log.e whatever the writeLog flag says.
			Log.e(TAG, "current web Layer: " + getLayerType());
		}
		Log.e(TAG, "current web core: " + getWebCoreDes());
	}

	public static ArrayList<String> getExtraHostWhiteList() {
		return extraHostWhiteList;
	}

	public static boolean getIsForDeveloper() {
		return isForDeveloper;
	}

	public static boolean getIsForTest() {
		return isForTest;
	}

	public static int getSoftId() {
		return softId;
	}

	/**
	 * Creates a default config on first access when none has been set, so callers never get null.
	 */
	public static WebH5Config getWebH5Config() {
		if (webH5Config == null) {
			webH5Config = new WebH5Config();
		}
		return webH5Config;
	}

	/**
	 * Decides each download in order: blocked apk links stop here when apk downloads are disabled,
	 * then the view listener can consume the download by returning true, and anything left goes to
	 * DownloadHelper.downloadApp with the apk listener, which may be null.
	 */
	private void initDownloadListener() {
		setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				if (!CommonWebView.this.canDownloadApk && WebUtils.isApkUrl(url)) {
					WebUtils.logError(TAG, "current can not download apk file!");
					return;
				}

				if (null != commonWebViewListener) {
					if (commonWebViewListener.onDownloadStart(url, userAgent, contentDisposition, mimetype, contentLength)) {
						return;
					}
				}

				DownloadHelper.downloadApp(url, downloadApkListener);
			}
		});
	}

	private void initWebViewClient() {
        // The client keeps a back-reference to this view so it can reach the listeners;
        // setWebViewClient below also requires this exact type.
        webViewClient = new CommonWebViewClient();
        webViewClient.setWebView(this);
		setWebViewClient(webViewClient);
	}

    private void initWebChromeClient() {
        webChromeClient = new CommonWebChromeClient();
        webChromeClient.setWebView(this);
        setWebChromeClient(webChromeClient);
    }

	/**
	 * Only forwards the authority to WebFileUtils, where it is cached for file sharing.
	 */
	public static void setAppProviderAuthority(String appProviderAuthority) {
		WebFileUtils.setCachedAuthority(appProviderAuthority);
	}

	public static void setExtraHostWhiteList(ArrayList<String> extraHostWhiteList) {
		CommonWebView.extraHostWhiteList = extraHostWhiteList;
	}

	public static void setIsForDeveloper(boolean isForDeveloper) {
		CommonWebView.isForDeveloper = isForDeveloper;
	}

	public static void setIsForTest(boolean isForTest) {
		CommonWebView.isForTest = isForTest;
	}

	public static void setSoftId(int softId) {
		CommonWebView.softId = softId;
	}

	public static void setUseSoftLayer(boolean useSoftLayer) {
		CommonWebView.useSoftLayer = useSoftLayer;
	}

	public static void setWebH5Config(WebH5Config webH5Config) {
		CommonWebView.webH5Config = webH5Config;
	}

	public static void setWriteLog(boolean writeLog) {
		CommonWebView.writeLog = writeLog;
	}

	@Override
	public void onResult(final int code, final boolean reload) {
		if (!isActivityAlive()) {
			return;
		}

		final CommonWebView webView = this;

		((Activity) getContext()).runOnUiThread(new Runnable() {

			@Override
			public void run() {
				switch (code) {
					case 1003:
						// 开始解压
						WebUtils.logInfo(TAG, "MODULAR_UNCOMPRESS_ZIPPING");

						if (null != mtCommandScriptListener) {
							mtCommandScriptListener.setLoadingShown(webView.getContext(), true);
						}
						break;
					case 1004:
						// 解压成功后需要重新加载
						WebUtils.logDebug(TAG, "MODULAR_UNCOMPRESS_SUCCESS");

						reloadRedirectUrl(reload);

						if (null != mtCommandScriptListener) {
							mtCommandScriptListener.setLoadingShown(webView.getContext(), false);
						}
						break;
					case 1005:
						WebUtils.logWarn(TAG, "MODULAR_UNCOMPRESS_FAILED");

						if (null != mtCommandScriptListener) {
							mtCommandScriptListener.setLoadingShown(webView.getContext(), false);
						}
						break;
					default:
						break;
				}
			}
		});

	}

	/**
	 * Protected so subclasses can change the setup. Cache-first loading is chosen only when the
	 * network is unavailable at construction time; otherwise the default cache mode stays. General
	 * file access is on, while file-URL pages are kept from reading other files or origins on API
	 * 16 and later.
	 */
	protected void configureSettings(WebSettings settings) {
		try {
			// Wrapped on its own so a failure here does not stop the remaining settings.
			settings.setJavaScriptEnabled(true);
		} catch (Exception e) {
		}
		settings.setPluginState(WebSettings.PluginState.ON);
		// Zoom
		settings.setSupportZoom(true);
		settings.setBuiltInZoomControls(true);
		// File access
		settings.setAllowFileAccess(true);
		// Viewport
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		// PopUp Windows
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		// DataBase
		settings.setDatabaseEnabled(true);
		// DOM Storage
		settings.setDomStorageEnabled(true);
		// Geolocation
		settings.setGeolocationEnabled(true);
		// page render level
		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		//去掉放大缩小按钮
		settings.setDisplayZoomControls(false);
		//默认文字大小
		settings.setTextZoom(100);
		// load cache
		settings.setAppCacheEnabled(true);
		if (!NetworkUtils.isNetworkAvailable(getContext())) {
			settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && isFeatureSupported()) {
			// Compatibility mode lets an HTTPS page load some HTTP subresources; it is applied
			// only on API 21+ and when isFeatureSupported is true.
			settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			settings.setMediaPlaybackRequiresUserGesture(false);
		}

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            settings.setAllowFileAccessFromFileURLs(false);
            settings.setAllowUniversalAccessFromFileURLs(false);
        }
	}

	/**
	 * Fire-and-forget: the script runs as a javascript: URL and its value is discarded.
	 */
	public void executeJavascript(String script) {
		executeJavascript(script, null);
	}

	/**
	 * With a callback, the script goes through jsExecutor, and the value arrives only when
	 * JsExecutor.handlePromptResult receives the matching prompt message. Without one it falls
	 * back to loadUrl.
	 */
	public void executeJavascript(String script, JsValueCallback callback) {
		WebUtils.logInfo(TAG, "executeJavascript: " + script);
		if (callback != null) {
			jsExecutor.executeWithCallback(this, script, callback);
		} else {
			loadUrl("javascript:" + script);
		}
	}

	public boolean isCanDownloadApk() {
		return canDownloadApk;
	}

	/**
	 * Keeps the platform's default agent and appends the app part after a single space, using the
	 * language from the overridable getWebLanguage.
	 */
	protected void appendUserAgent(WebSettings settings) {
		String userAgent = settings.getUserAgentString();
		userAgent += " " + WebUtils.getUserAgent(getContext(), getWebLanguage());
		settings.setUserAgentString(userAgent);
		WebUtils.logDebug(TAG, "current userAgent is:" + userAgent);
	}

	/**
	 * False for a non-Activity context, for a finishing Activity, or on API 17+ for a destroyed
	 * one; onResult and reloadRedirectUrl rely on this before touching the Activity.
	 */
	protected boolean isActivityAlive() {
		if (!(getContext() instanceof Activity)) {
			return false;
		}
		Activity activity = (Activity) getContext();
		if (activity.isFinishing()) {
			return false;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed()) {
			return false;
		}
		return true;
	}

	/**
	 * Order matters: shared share-photo state is released, the view is detached from its parent
	 * and from accessibility listeners, pending script callbacks are dropped, and only then does
	 * the platform destroy run.
	 */
	@Override
	public void destroy() {
		WebUtils.logInfo(TAG, "destroy");
		MTCommandSharePhotoScript.release();
		releaseSystemCoreLeak();
		jsExecutor.clearCallbacks();
		super.destroy();
	}

	/**
	 * Returns true here; a subclass returning false makes setLayerType and
	 * setDrawingCacheEnabled(true) no-ops, sends reload to super.reload, skips the accessibility
	 * cleanup and leaves the mixed-content mode unset.
	 */
	public boolean isFeatureSupported() {
		return true;
	}

	/**
	 * Removes the view from its parent, then uses reflection on the AccessibilityManager's private
	 * listener collection to remove listeners that point at this view. The collection is handled
	 * as either a List or a Map, and it is scanned over an array copy so removal does not disturb
	 * the iteration. Any exception, such as a missing field, is logged and ends the cleanup after
	 * the detach has already happened.
	 */
	protected void releaseSystemCoreLeak() {
		try {
			removeAllViews();
			ViewGroup parentView = (ViewGroup) getParent();
			if (parentView != null) {
				parentView.removeView(this);
			}
			if (!isFeatureSupported()) {
				return;
			}
			AccessibilityManager am = (AccessibilityManager) getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
			Field field = am.getClass().getDeclaredField("mAccessibilityStateChangeListeners");
			if (field != null) {
				field.setAccessible(true);
				Object obj = field.get(am);
				if (obj != null) {
					if (obj instanceof List) {
						List l = (List) obj;
						List<Object> own = new ArrayList<Object>();
						for (Object listener : l.toArray()) {
							if (referencesThisView(listener)) {
								own.add(listener);
							}
						}
						l.removeAll(own);
					} else if (obj instanceof Map) {
						Map m = (Map) obj;
						for (Object listener : m.keySet().toArray()) {
							if (referencesThisView(listener)) {
								m.remove(listener);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			WebUtils.logError(TAG, "releaseSystemCoreLeak interrupt\n" + e.toString());
		}
	}

	/**
	 * Walks the listener's class and its superclasses up to Object and checks each declared field
	 * for identity with this view. Only direct references count, and fields that cannot be read
	 * are skipped.
	 */
	private boolean referencesThisView(Object listener) {
		if (listener == null) {
			return false;
		}
		for (Class<?> c = listener.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				try {
					f.setAccessible(true);
					if (f.get(listener) == this) {
						return true;
					}
				} catch (Exception ignored) {
				}
			}
		}
		return false;
	}

	public MiniProgramOpener getCommandScriptHandler() {
		return commandScriptHandler;
	}

	public WebViewClientListener getCommonWebViewListener() {
		return commonWebViewListener;
	}

	public int getCurrentSoftId() {
		// Example: with the instance value -1 and the shared softId 5 this returns 5; after
		// setCurrentSoftId(7) it returns 7.
		return currentSoftId < 0 ? softId : currentSoftId;
	}

	public DownloadStartListener getDownloadApkListener() {
		return downloadApkListener;
	}

	public String getExtraData() {
		return extraData;
	}

	public Map<String, String> getExtraJsInitParams() {
		return extraJsInitParams;
	}

	public String getFileProviderAuthority() {
		return "";
	}

	public WebViewBridge getMTCommandScriptListener() {
		return mtCommandScriptListener;
	}

	public String getRedirectUrl() {
		return redirectUrl;
	}

	public String getWebCoreDes() {
		return "SYSTEM";
	}

	public String getWebLanguage() {
		return WebUtils.getLanguageCode();
	}

	public ScriptResultCallback getWebPageLogEventListener() {
		return webPageLogEventListener;
	}

	public StringEventListener getWebPageTimeEventListener() {
		return webPageTimeEventListener;
	}

	/**
	 * Exceptions from the platform load are printed and swallowed, so callers such as
	 * executeJavascript and reload never see a failure.
	 */
	@Override
	public void loadUrl(String url) {
		try {
			WebUtils.logInfo(TAG, "loadUrl : " + url);
			super.loadUrl(url);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
		try {
			WebUtils.logInfo(TAG, "loadUrl : " + url + "\nheaders : " + additionalHttpHeaders);
			super.loadUrl(url, additionalHttpHeaders);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onCreateContextMenu(ContextMenu menu) {
		super.onCreateContextMenu(menu);
		addSaveImageMenu(menu);
	}

	@Override
	public void onPause() {
		WebUtils.logInfo(TAG, "onPause");
		paused = true;
		super.onPause();
	}

	/**
	 * The platform resume runs before paused is cleared. After the skipped first call, each resume
	 * runs the resume script from MTJavaScriptFactory unless MTCommandFactory reports it as
	 * throttled.
	 */
	@Override
	public void onResume() {
		WebUtils.logInfo(TAG, "onResume");
		super.onResume();
		paused = false;
		if (skipNextResume) {
			skipNextResume = false;
			return;
		}

		String js = MTJavaScriptFactory.getOnResumeScript();
		if (!MTCommandFactory.isThrottled(js)) {
			executeJavascript(js);
		}
	}

	@Override
	public void reload() {
		// Offline, nothing happens at all. Online, the current URL is loaded again as a new
		// navigation when it is non-empty and not the literal text "null"; otherwise the platform
		// reload is used.
		if (NetworkUtils.isNetworkAvailable(getContext())) {
			String url = getUrl();
			if (isFeatureSupported() && !TextUtils.isEmpty(url) && !"null".equals(url)) {
				loadUrl(url);
			} else {
				super.reload();
			}
		}
	}

	public void setCommonWebViewListener(WebViewClientListener commonWebViewListener) {
		this.commonWebViewListener = commonWebViewListener;
	}

	public void setCurrentSoftId(int currentSoftId) {
		this.currentSoftId = currentSoftId;
	}

	public void setDownloadApkListener(DownloadStartListener downloadApkListener) {
		this.downloadApkListener = downloadApkListener;
	}

	@Override
	public void setDrawingCacheEnabled(boolean enabled) {
		if (!isFeatureSupported() && enabled) {
			WebUtils.logError(TAG, "X5 CORE can not call webview.setDrawingCacheEnabled(true). Ignore this invoke.");
		} else {
			super.setDrawingCacheEnabled(enabled);
		}
	}

	public void setIsCanDownloadApk(boolean canDownloadApk) {
		this.canDownloadApk = canDownloadApk;
	}

	public void setIsCanSaveImageOnLongPress(boolean canSaveImageOnLongPress) {
		this.canSaveImageOnLongPress = canSaveImageOnLongPress;
	}

	@Override
	public void setLayerType(int layerType, Paint paint) {
		if (isFeatureSupported()) {
			super.setLayerType(layerType, paint);
		} else {
			WebUtils.logError(TAG, "X5 CORE can not call webview.setLayerType(). Ignore this invoke.");
		}
	}

	public void setMTCommandScriptHandler(MiniProgramOpener commandScriptHandler) {
		this.commandScriptHandler = commandScriptHandler;
	}

	public void setMTCommandScriptListener(WebViewBridge mtCommandScriptListener) {
		this.mtCommandScriptListener = mtCommandScriptListener;
	}

	@Deprecated
	public void setUseCompatibleMode(boolean compatibleMode) {
		// no longer has any effect
	}

	public void setWebPageLogEventListener(ScriptResultCallback webPageLogEventListener) {
		this.webPageLogEventListener = webPageLogEventListener;
	}

	public void setWebPageTimeEventListener(StringEventListener webPageTimeEventListener) {
		this.webPageTimeEventListener = webPageTimeEventListener;
	}

    /**
     * Only CommonWebChromeClient is accepted; any other type, including null, throws
     * IllegalArgumentException. Each accepted client is rebound to this view and kept in the
     * field.
     */
    @Override
    public void setWebChromeClient(WebChromeClient client) {
        if (!(client instanceof CommonWebChromeClient)) {
            throw new IllegalArgumentException("client must instanceof CommonWebChromeClient");
        }
        this.webChromeClient = (CommonWebChromeClient) client;
        this.webChromeClient.setWebView(this);
        super.setWebChromeClient(client);
    }
    
	@Override
	public void setWebViewClient(WebViewClient client) {
		// Same rule as the chrome client: only CommonWebViewClient is accepted, null throws, and
		// each accepted client is bound to this view before it is installed.
		if(!(client instanceof CommonWebViewClient)){
			throw new IllegalArgumentException("client must instanceof CommonWebViewClient");
		}
        this.webViewClient = (CommonWebViewClient) client;
        this.webViewClient.setWebView(this);
		super.setWebViewClient(client);		
	}

	/**
	 * One executor per view, package-private. As a field initializer it is assigned before the
	 * constructor body calls initWebView.
	 */
	JsExecutor jsExecutor = new JsExecutor();
}
