/*
 * Manages local storage for downloadable web modules, plus URL and memory checks. Everything lives
 * under the root from getWebH5Dir, which is either the WebH5Config name or webH5 in the app's
 * external files dir. Its Cache folder holds key-value files named by hashName of the key, and
 * Download/<topic> receives module zips. downloadModule keeps, per topic in SharedPreferences, the
 * hashed zip name and skips a URL whose hash matches it. isAllowedUrl decides which URLs may load,
 * and getTotalMemoryMb reads /proc/meminfo once and caches the result.
 */
package com.renvozo.webview.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.util.Debug.Debug;
import com.renvozo.library.util.device.DeviceUtils;
import com.renvozo.library.util.storage.FileUtils;
import com.renvozo.library.util.storage.IoUtils;
import com.renvozo.library.util.storage.SharedPreferencesUtils;
import com.renvozo.webview.callback.WebViewBridge;
import com.renvozo.webview.core.CommonWebView;
import com.renvozo.webview.mtscript.WebH5Config;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * webH5资源管理类
 */
public class WebH5ModuleUtils {
    private static final String commonZipPath = "webH5" + File.separator + "common.zip";

    private static int downloadStartCode = 1001;
    private static boolean isDownloading = false;

    /**
     * 0 means not read yet; getTotalMemoryMb fills it on the first call and returns it afterwards.
     */
    private static int cachedMemoryMb = 0;

    /**
     * 获取精准的的dp值
     */
    public static int getMemoryRatio() {
        // Divides the screen's short side in pixels by density to get dp; for example, 1080 px at
        // density 3.0 gives 360.
        return (int) (DeviceUtils.getScreenShortSide() / DeviceUtils.getDensity());
    }

    public static File getWebH5File(String fileName) {
        File userDir = getWebH5Dir();
        return userDir == null ? null : new File(userDir, fileName);
    }

    /**
     * 下载某个模块
     *
     * @param context
     * @param topic           主题，用来区分是哪个资源
     * @param zipUrl
     * @param downloadListener
     */
    public static synchronized void downloadModule(
            Context context, String topic,
            String zipUrl, final DownloadCallback downloadListener,
            WebViewBridge webViewBridge, boolean forceDownload) {
        if (TextUtils.isEmpty(topic) || TextUtils.isEmpty(zipUrl)) {
            return;
        }

        // Requests arriving while another one is being started are dropped, not queued.
        if (isDownloading) {
            return;
        }

        isDownloading = true;

        // The zip name is derived from the URL alone, so a new URL for a topic gives a new name,
        // while the same URL is recognised as already fetched.
        String newZipFileName = WebFileUtils.hashName(zipUrl) + ".zip";
        String savedZipFileName = getSavedZipFileName(topic);

        if (newZipFileName.equals(savedZipFileName)) {// the zip file has been already downloaded
            isDownloading = false;
            return;
        }

        // The stored name for the topic is cleared before fetching, so the record no longer names
        // the previous zip while the new one is being written.
        saveZipFileName(topic, null);

        File zipDir = getDownloadDir(topic);
        if (zipDir == null) {
            isDownloading = false;
            return;
        }

        File savePath = new File(zipDir, newZipFileName);
        WebUtils.logInfo("MTCommandWebH5Utils", "downloadModule: savePath " + savePath.getAbsolutePath());

        if (!forceDownload && downloadListener != null) {
            // When the caller did not force the download, the listener is told code 1002 with
            // false before the fetch starts.
            downloadListener.onResult(1002, false);
        }

        if (webViewBridge != null) {
            // The transfer itself is handed to the bridge, which writes to savePath inside
            // Download/<topic>; without a bridge nothing is fetched.
            webViewBridge.fetchResource(context, zipUrl, savePath.getAbsolutePath(), new WebViewBridge.BridgeFileCallback() {

            }
            );
        }
        isDownloading = false;
    }

    public static void saveKeyValueToFile(String key, String value) {
        if (TextUtils.isEmpty(key)) {
            return;
        }

        File cacheDir = getCacheDir();
        if (cacheDir == null) {
            return;
        }

        String fileKey = WebFileUtils.hashName(key);
        File file = new File(cacheDir, fileKey);

        // The old file is deleted first, so a null or empty value acts as removing the key.
        FileUtils.deleteFile(file);

        if (!TextUtils.isEmpty(value)) {
            FileUtils.writeStringToFile(value, file.getAbsolutePath());
            WebUtils.logInfo("MTCommandWebH5Utils", "saveKeyValue2File key:" + key + " value:" + value);
        }
    }

    public static boolean isLowMemory(int memoryInMb) {
        if (Build.VERSION.SDK_INT < 19) {
            return true;
        }
        // Any API level below 19 counts as low memory. Otherwise the cut-off is 1024 MB, so 768 is
        // low, while the 1024 MB fallback of getTotalMemoryMb is not.
        if (memoryInMb < 1024) {
            return true;
        }
        return false;
    }


    public static int getTotalMemoryMb() {
        if (cachedMemoryMb > 0) {
            return cachedMemoryMb;
        }
        String path = "/proc/meminfo";// 系统内存信息文件
        String firstLine = null;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(
                    new FileReader(path), 8);
            firstLine = reader.readLine();//meminfo的第一行是MemTotal信息
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (firstLine != null) {
            try {
                int begin = firstLine.indexOf(':');
                int end = firstLine.indexOf('k');
                // Takes the text between the colon and the first 'k'. For example, 'MemTotal:
                // 3825152 kB' gives 3825152, and dividing by 1024 gives 3735 MB; values too large
                // for an int are clamped to Integer.MAX_VALUE.
                long value = Long.parseLong(firstLine.substring(begin + 1, end).trim());
                if (value / 1024L > Integer.MAX_VALUE) {
                    cachedMemoryMb = Integer.MAX_VALUE;
                } else {
                    cachedMemoryMb = (int) (value / 1024L);
                }
            } catch (Exception e) {
                cachedMemoryMb = 0;
            }
        }

        // A missing line, a parse failure or a zero result all end here and fall back to 1024 MB,
        // which is then cached like a real reading.
        if (cachedMemoryMb <= 0) {
            Debug.warning("MTCommandWebH5Utils", "get memory fail, use default value 1024MB");
            cachedMemoryMb = 1024;//获取失败时，使用默认值1GB
        }

        return cachedMemoryMb;
    }

    public static String readKeyValueFromFile(String key) {
        if (TextUtils.isEmpty(key)) {
            return null;
        }

        String fileKey = WebFileUtils.hashName(key);

        File cacheDir = getCacheDir();
        File file = new File(cacheDir, fileKey);
        if (!file.exists()) {
            return null;
        }

        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            // Returns null both when the file is absent and when reading fails, so callers cannot
            // tell these apart from a key that was never saved.
            return IoUtils.readStreamToString(fis);
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return null;
    }

    private static void saveZipFileName(String topic, String zipFileName) {
        if (TextUtils.isEmpty(topic)) {
            return;
        }
        // The topic is upper-cased, so topics that differ only in case share one record.
        SharedPreferencesUtils.putString("WEB_H5", "KEY_TOPIC_NEW_ZIP_FILE_NAME" + topic.toUpperCase(), zipFileName);
    }

    private static String getSavedZipFileName(String topic) {
        if (TextUtils.isEmpty(topic)) {
            return null;
        }
        return SharedPreferencesUtils.getString("WEB_H5", "KEY_TOPIC_NEW_ZIP_FILE_NAME" + topic.toUpperCase(), null);
    }

    private static File getCacheDir() {
        File userDir = getWebH5Dir();
        return userDir == null ? null : new File(userDir, "Cache");
    }

    public static boolean isValidJson(String value) {
        // Null or empty input counts as valid. Otherwise the text must parse as a JSON object or,
        // failing that, a JSON array; for example, '[1,2]' passes and 'abc' returns false.
        if (!TextUtils.isEmpty(value)) {
            try {
                new JSONObject(value);
            } catch (JSONException ex) {
                try {
                    new JSONArray(value);
                } catch (JSONException ex1) {
                    return false;
                }
            }
        }
        return true;
    }

    private static File getWebH5Dir() {
        File target;
        WebH5Config config = CommonWebView.getWebH5Config();
        if (config != null && !TextUtils.isEmpty(config.getName())) {
            target = new File(config.getName());
        } else {
            File extDir = BaseApplication.getApplication().getExternalFilesDir(null);
            target = new File(extDir, "webH5");
        }

        // A plain file sitting at the target path is deleted so the directory can be created. If
        // deletion or mkdirs fails, null is returned, and the methods here that check it treat
        // that as storage being unavailable.
        if (target.exists() && target.isFile()) {// remove the file, if there is one in its place
            if (!target.delete()) {
                return null;
            }
        }

        if (!target.exists()) {
            if (!target.mkdirs()) {
                return null;
            }
        }
        return target;
    }

    /**
     * True when the path, resolved, lies inside the web module folder.
     */
    public static boolean isInWebH5Dir(String path) {
        File dir = getWebH5Dir();
        try {
            // Both sides are made canonical, so '..' segments and symlinks are resolved first. The
            // separator is appended so that neither the folder itself nor a sibling whose name
            // only starts with the folder's name counts; for example, <root>/a.html is inside, but
            // <root>/../a.html is not.
            return dir != null && path != null
                    && new File(path).getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean isAllowedUrl(String url) {
        // Test and developer modes skip every check below and allow any URL, even an empty one.
        if (CommonWebView.getIsForTest() || CommonWebView.getIsForDeveloper()) {
            return true;
        }

        if (TextUtils.isEmpty(url)) {
            return false;
        }

        // Non-http(s) URLs are allowed only as files of the web modules.
        if (!URLUtil.isNetworkUrl(url)) {
            return URLUtil.isFileUrl(url) && isInWebH5Dir(Uri.parse(url).getPath());
        }

        String host = Uri.parse(url).getHost();
        if (TextUtils.isEmpty(host)) {
            return false;
        }

        ArrayList<String> whiteHostList = CommonWebView.getExtraHostWhiteList();
        if (whiteHostList != null) {
            for (String h : whiteHostList) {
                if (h != null && isHostMatch(host, h)) {
                    return true;
                }
            }
        }

        if (isHostMatch(host, "vendor.example")
                || isHostMatch(host, "vendor-video.example")
                || isHostMatch(host, "vendor-data.example")
                || isHostMatch(host, "vendor-cloud.example")
                || isHostMatch(host, "vendor-beauty.example")) {
            return true;
        }

        return false;
    }

    private static boolean isHostMatch(String host, String domain) {
        if (domain.startsWith(".")) {
            // A domain with a leading dot matches the bare domain and any subdomain. Without the
            // dot, the host must equal the domain or end with '.' plus it. For vendor.example,
            // both vendor.example and cdn.vendor.example match, but othervendor.example does not.
            return host.endsWith(domain) || host.equals(domain.substring(1));
        }
        return host.equals(domain) || host.endsWith("." + domain);
    }

    private static File getDownloadDir(String topic) {
        File userDir = getWebH5Dir();
        if (userDir == null) {
            return null;
        }
        return new File(userDir, "Download" + File.separator + topic);
    }

    public interface DownloadCallback {
        void onResult(int code, boolean result);
    }
}
