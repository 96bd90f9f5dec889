/*
 * Helpers for the web view: language and user-agent strings, logging, opening the app store, media
 * scanning, and small checks on builds and URLs. The four log methods write through Debug only
 * while CommonWebView.isWriteLog() is on, whereas logMessage goes to the static LogListener
 * whenever one is set. Language detection reads the current locale, falling back to the default
 * locale. It then looks up a two-letter code in a raw properties resource and remaps a few codes.
 */
package com.renvozo.webview.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.util.Debug.Debug;
import com.renvozo.library.util.app.AppUtils;
import com.renvozo.library.util.storage.FileUtils;
import com.renvozo.webview.R;
import com.renvozo.webview.core.CommonWebView;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Properties;

public class WebUtils {

    private static LogListener logListener = null;

    public static String getLanguageCode() {
        String lang = getLanguageFromProperties();
        // The properties step already returns a two-letter code or 'zh'. Here ja becomes jp and ko
        // becomes kor, and a Chinese locale overrides the result: zh with country CN gives zh, and
        // any other zh locale gives tw. Other languages pass through unchanged, so en stays en.
        if (lang.equals("ja")) { // ja -> jp
            lang = "jp";
        } else if (lang.equals("ko")) { // ko -> kor
            lang = "kor";
        } else if (isSimplifiedChinese()) {
            lang = "zh";
        } else if (isChinese()) {
            lang = "tw";
        }
        return lang;
    }

    public static String getUserAgent(Context context, String language) {
        String mPackageName = context.getPackageName();
        // Several package names are replaced before the string is built in the form
        // <package>/<versionName>(android<release>)/lang:<language>.
        if ("com.example.pictures.legacy".equals(mPackageName)) {
            mPackageName = "com.example.pictures";
        } else if ("com.example.camera.legacy".equals(mPackageName)) {
            mPackageName = "com.example.camera";
        } else if ("com.example.video.legacy".equals(mPackageName)) {
            mPackageName = "com.example.video";
        } else if ("com.example.videolite.legacy".equals(mPackageName)) {
            mPackageName = "(lite) com.example.video";
        }
        return mPackageName + "/" + AppUtils.getVersionName() + "(android" + Build.VERSION.RELEASE + ")" + "/lang:" + language;
    }

    public static void showToast(String message) {
        Toast.makeText(BaseApplication.getApplication(), message, Toast.LENGTH_SHORT).show();
    }

    public static void logDebug(String tag, String content) {
        if (CommonWebView.isWriteLog()) {
            Debug.debug(tag, content);
        }
    }

    public static void logError(String tag, String content) {
        if (CommonWebView.isWriteLog()) {
            Debug.error(tag, content);
        }
    }

    public static void logInfo(String tag, String content) {
        if (CommonWebView.isWriteLog()) {
            Debug.info(tag, content);
        }
    }

    public static void logWarn(String tag, String content) {
        if (CommonWebView.isWriteLog()) {
            Debug.warning(tag, content);
        }
    }

    public static void logMessage(String tag, String content) {
        // Unlike the log methods, this is not gated by isWriteLog; with no listener set, the
        // message is dropped.
        if (logListener != null) {
            logListener.onLog(tag, content);
        }
    }

    static {
        // Runs once at class load to build the AspectJ static join point describing a call to
        // Method.invoke.
        ajc$preClinit();
    }

    public static String getLanguageFromProperties() {
        String result = "";
        try {
            // The three-letter ISO language code of the current locale, such as eng for English,
            // is the key looked up in the lang_639_1 resource.
            result = getCurrentLocale().getISO3Language();
        } catch (Exception exp) {
            exp.printStackTrace();
        }

        String lang = "";

        Properties mProperties = new Properties();
        InputStream inputStream = null;
        try {
            inputStream = BaseApplication.getApplication().getResources().openRawResource(R.raw.lang_639_1);
            mProperties.load(inputStream);
            lang = (String) mProperties.get(result);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }

        // A missing entry, a failed load or a value that is not exactly two characters all fall
        // back to zh.
        if (TextUtils.isEmpty(lang) || lang.length() != 2) {
            return "zh";
        }

        return lang;
    }

    public static void openMarket(Context context, String appId) {
        if (context != null) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The market scheme is tried first. If no activity handles it, the exception leads
                // to the web store page for the same id, and a second failure is only printed.
                intent.setData(Uri.parse("market://details?id=" + appId));
                context.startActivity(intent);
            } catch (final Exception e) {
                try {
                    context.startActivity(
                            new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appId)));

                } catch (final Exception e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    public static void scanMediaFile(String path) {
        // Only existing files are submitted, so the media scanner indexes them and galleries can
        // show them.
        if (FileUtils.fileExists(path)) {
            MediaScannerConnection.scanFile(
                    BaseApplication.getApplication(), new String[]{path}, null, null);
        }
    }

    public static boolean isDebugBuild() {
        boolean isDebug = false;
        try {
            // Reads the FLAG_DEBUGGABLE bit from the installed application's flags, so the answer
            // reflects the built package; any failure reports false.
            isDebug = (0 != (BaseApplication.getApplication().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
        } catch (Exception e) {
            // ignore
        }

        logInfo("CommonWebView", "isDebug:" + isDebug);
        return isDebug;
    }

    public static boolean isApkUrl(String url) {
        if (!TextUtils.isEmpty(url)) {
            // The extension check ignores case, so a name like App.APK counts as an APK.
            String fileName = URLUtil.guessFileName(url, null, null);
            if (!TextUtils.isEmpty(fileName) && fileName.toLowerCase().endsWith(".apk")) {
                return true;
            }
            return false;
        }

        return false;
    }

    private static JoinPoint.StaticPart joinPoint;

    private static void ajc$preClinit() {
        Factory factory = new Factory("Utils.java", WebUtils.class);
        joinPoint = factory.makeSJP("method-call", factory.makeMethodSig("181", "invoke", "java.lang.reflect.Method", "java.lang.Object:[Ljava.lang.Object;", "arg0:arg1", "java.lang.IllegalAccessException:java.lang.IllegalArgumentException:java.lang.reflect.InvocationTargetException", "java.lang.Object"), 308);
    }

    public static int getVersionCode(String pkg) {
        int versionCode = 0;
        try {
            // Returns 0 when the package is not installed or the lookup fails, because the
            // exception is caught.
            versionCode = BaseApplication.getApplication().getPackageManager()
                    .getPackageInfo(pkg, 0).versionCode;
        } catch (Exception exp) {
            exp.printStackTrace();
        }
        return versionCode;
    }

    private static Locale getCurrentLocale() {
        Locale locale = null;
        try {
            locale = BaseApplication.getApplication()
                    .getResources().getConfiguration().locale;
        } catch (Exception exp) {
            exp.printStackTrace();
        }

        // Configuration.locale can be null, so the default locale is used instead.
        if (locale == null) {
            locale = Locale.getDefault();
        }
        return locale;
    }

    private static boolean isChinese() {
        return "zh".equals(getCurrentLocale().getLanguage());
    }


    private static boolean isSimplifiedChinese() {
        Locale locale = getCurrentLocale();
        String language = locale.getLanguage();
        String country = locale.getCountry().toLowerCase();
        return "zh".equals(language) && "cn".equals(country);
    }


    /**
     * 将Unicode字符串转换为普通字符串，即如"\u4e2d\u56fd" 转为“中国”
     *
     * @param unicodeStr unicode的字符串
     * @return 中文字符串
     */
    public static String unescapeUnicode(String unicodeStr) {
        if (unicodeStr == null) {
            return null;
        }
        try {
            StringBuilder sb = new StringBuilder();
            int length = unicodeStr.length();
            for (int i = 0; i < length; i++) {
                char current = unicodeStr.charAt(i);
                if (current == '\\' && i < length - 5
                        && (unicodeStr.charAt(i + 1) == 'u' || unicodeStr.charAt(i + 1) == 'U')) {
                    try {
                        sb.append((char) Integer.parseInt(
                                unicodeStr.substring(i + 2, i + 6), 16));
                        i += 5;
                        continue;
                    } catch (NumberFormatException e) {
                        // not a valid escape, keep the backslash as it is
                    }
                }
                sb.append(current);
            }
            return sb.toString();
        } catch (Exception e) {
            return unicodeStr;
        }
    }

}
