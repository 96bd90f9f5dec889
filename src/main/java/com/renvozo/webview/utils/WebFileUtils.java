/*
 * Builds file paths for pictures and videos taken for the web view, and turns files into URIs that
 * other apps can open. Image and video paths go into the directory named by the WebH5Config
 * getVersion() value, or DCIM/Camera when that value is missing, and the directory is created
 * first. Temporary images go into a WebView folder under the app cache. getFileUri uses a
 * FileProvider authority taken from the web view, or found once by resolveAuthority and kept in
 * cachedAuthority, which setCachedAuthority can overwrite.
 */
package com.renvozo.webview.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Process;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.util.storage.FileUtils;
import com.renvozo.library.util.storage.StorageUtils;
import com.renvozo.webview.core.CommonWebView;
import com.renvozo.webview.mtscript.WebH5Config;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class WebFileUtils {

    /**
     * null means not looked up yet; an empty string means the lookup found no FileProvider, so the
     * package query runs only once until setCachedAuthority resets it.
     */
    private static String cachedAuthority = null;

    public static String generateImagePath() {
        String dir;
        WebH5Config webH5Config = CommonWebView.getWebH5Config();
        if (webH5Config != null && !TextUtils.isEmpty(webH5Config.getVersion())) {
            dir = webH5Config.getVersion();
        } else {
            dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString() + File.separator + "Camera";
        }
        if (!FileUtils.fileExists(dir)) {
            FileUtils.createDirectory(dir);
        }

        // Names have one-second resolution in the form MT_yyyyMMdd_HHmmss.jpg, so two calls within
        // the same second return the same path.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
        String time = sdf.format(new Date());
        return dir + File.separator + "MT_" + time + ".jpg";
    }

    public static synchronized String resolveAuthority(CommonWebView webView, File file) {
        if (cachedAuthority == null) {
            Context context = webView.getContext();
            String packageName = context.getApplicationInfo().processName;
            PackageManager pm = context.getPackageManager();
            // Lists the content providers declared for the application's process name and UID.
            // Only those whose class is the support FileProvider count, and if several match, the
            // last one in the list wins.
            List<ProviderInfo> providers = pm.queryContentProviders(packageName, Process.myUid(), PackageManager.GET_META_DATA);
            for (ProviderInfo pi : providers) {
                if (pi != null && "android.support.v4.content.FileProvider".equals(pi.name)) {
                    cachedAuthority = pi.authority;
                }
            }
            if (cachedAuthority == null) {
                cachedAuthority = "";
            }
        }
        return cachedAuthority;
    }

    public static String getImagePath(String filePath) {
        String dir;
        WebH5Config webH5Config = CommonWebView.getWebH5Config();
        if (webH5Config != null && !TextUtils.isEmpty(webH5Config.getVersion())) {
            dir = webH5Config.getVersion();
        } else {
            dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString() + File.separator + "Camera";
        }
        if (!FileUtils.fileExists(dir)) {
            FileUtils.createDirectory(dir);
        }
        // Unlike generateImagePath, the name comes from hashName of the source path, so the same
        // filePath always maps to the same target file.
        return dir + File.separator + "MT_" + hashName(filePath) + ".jpg";
    }

    private static byte[] md5(byte[] bytes) {
        MessageDigest md5 = null;
        try {
            md5 = MessageDigest.getInstance("MD5");
            md5.update(bytes);
            return md5.digest();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static Uri getFileUri(CommonWebView webView, File file) {
        Uri uri;
        // From API 24, a file-scheme URI handed to another app throws FileUriExposedException, so
        // a content URI is built through FileProvider; older versions use the plain file URI.
        if (Build.VERSION.SDK_INT > 23) {
            String authority = webView.getFileProviderAuthority();
            if (TextUtils.isEmpty(authority)) {
                authority = resolveAuthority(webView, file);
            }
            // Without an authority a warning is logged and a file URI is returned instead.
            if (TextUtils.isEmpty(authority)) {
                WebUtils.logWarn("CommonWebView", "We can't find fileProvider !!!!");
                uri = Uri.fromFile(file);
            } else {
                uri = FileProvider.getUriForFile(webView.getContext(), authority, file);
            }
        } else {
            uri = Uri.fromFile(file);
        }
        return uri;
    }

    public static String generateVideoPath() {
        String dir;
        WebH5Config webH5Config = CommonWebView.getWebH5Config();
        if (webH5Config != null && !TextUtils.isEmpty(webH5Config.getVersion())) {
            dir = webH5Config.getVersion();
        } else {
            dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString() + File.separator + "Camera";
        }
        if (!FileUtils.fileExists(dir)) {
            FileUtils.createDirectory(dir);
        }

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
        String time = sdf.format(new Date());
        return dir + File.separator + "MT_" + time + ".mp4";
    }

    static String hashName(String fileName) {
        byte[] hash = md5(fileName.getBytes());
        // The 16-byte digest is read as a signed two's-complement number, so abs() removes a
        // possible minus sign. Base 36 then gives a name of at most 25 lower-case letters and
        // digits.
        BigInteger bi = new BigInteger(hash);
        bi = bi.abs();
        return bi.toString(36);
    }

    public static String createTempImagePath() {
        String dir = StorageUtils.getCacheDirPath(BaseApplication.getApplication()) + File.separator + "WebView";
        if (!FileUtils.fileExists(dir)) {
            FileUtils.createDirectory(dir);
        }
        // Millisecond timestamps keep successive temporary names apart, unless two calls fall in
        // the same millisecond.
        return dir + File.separator + "IMG_" + System.currentTimeMillis() + ".jpg";
    }

    /**
     * Overrides the lookup result; passing null makes the next resolveAuthority call query the
     * package manager again.
     */
    public static void setCachedAuthority(String cachedAuthority) {
        WebFileUtils.cachedAuthority = cachedAuthority;
    }
}
