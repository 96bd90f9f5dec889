/*
 * Reads an XML resource that lists apps which may block camera access, and builds a
 * SecurityProgram for each entry that matches this device. When an entry gives a package name,
 * that package must also be installed. loadSecurityPrograms walks the tags and calls
 * parseSecurityProgram for each SecurityProgram tag. That method reads the styled attributes,
 * checks board and manufacturer against Build, and looks the package up in the installed-package
 * list. The list comes from MethodAspect.hookEmptyListB through a PackageQueryClosure built on the
 * static join point that the static initializer prepares.
 */
package com.renvozo.library.camera.security;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.XmlRes;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Xml;

import com.renvozo.boxxcam.aspect.MethodAspect;
import com.renvozo.library.camera.MTCamera;
import com.renvozo.library.camera.R;
import com.renvozo.library.camera.util.DebugLog;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;
import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * 查询手机中有可能会拦截相机的其他安全软件。
 *
 */
public class SecurityProgramsFinder {

    /**
     * Static part describing the PackageManager.getInstalledPackages(int) call; it is set once in
     * the static initializer and shared by every lookup.
     */
    private static JoinPoint.StaticPart getInstalledPackagesCall;
    private Context context;

    static {
        initStaticParts();
    }

    public SecurityProgramsFinder(Context context) {
        // Holds the application context, so the finder does not keep a shorter-lived context such
        // as an activity alive.
        this.context = context.getApplicationContext();
    }

    /**
     * 解析可疑用户吧应用
     *
     * @param attrs 属性集
     * @return 一个可疑软件
     */
    @Nullable
    private MTCamera.SecurityProgram parseSecurityProgram(@NonNull AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MTCameraSecurityProgram);
        String appName = a.getString(R.styleable.MTCameraSecurityProgram_name);
        String packageName = a.getString(R.styleable.MTCameraSecurityProgram_packageName);
        String board = a.getString(R.styleable.MTCameraSecurityProgram_brand);
        String manufacturer = a.getString(R.styleable.MTCameraSecurityProgram_manufacturer);
        String camera1Type = a.getString(R.styleable.MTCameraSecurityProgram_type);
        String camera1Value = a.getString(R.styleable.MTCameraSecurityProgram_value);

        // The device matches unless a non-empty board or manufacturer attribute differs when
        // compared ignoring case. An entry with neither attribute matches every device.
        boolean deviceMatched = true;
        if (!TextUtils.isEmpty(board)) {
            deviceMatched = Build.BOARD.equalsIgnoreCase(board);
        }

        if (!TextUtils.isEmpty(manufacturer)) {
            deviceMatched = deviceMatched && Build.MANUFACTURER.equalsIgnoreCase(manufacturer);
        }

        MTCamera.SecurityProgram program = null;
        // security program has a package name
        if (!TextUtils.isEmpty(packageName)) {
            PackageManager pm = context.getPackageManager();
            // getInstalledPackages is routed through the around advice of MethodAspect
            JoinPoint joinPoint = Factory.makeJP(getInstalledPackagesCall, this, pm, Conversions.intObject(0));
            MethodAspect aspect = MethodAspect.getInstance();
            Object[] state = {this, pm, Conversions.intObject(0), joinPoint};
            List<PackageInfo> packages = (List<PackageInfo>) aspect.hookEmptyListB(
                    new PackageQueryClosure(state).linkClosureAndJoinPoint(4112));
            // Searches whatever list the aspect returns and stops at the first entry whose package
            // name equals the one configured.
            for (PackageInfo packageInfo : packages) {
                if (!packageName.equals(packageInfo.packageName)) {
                    continue;
                }
                // The package is installed but the device does not match, so the search stops and
                // the entry yields no program.
                if (!deviceMatched) {
                    break;
                }
                // If the name attribute is empty, the installed app's label is used instead.
                if (TextUtils.isEmpty(appName)) {
                    // get label
                    appName = packageInfo.applicationInfo.loadLabel(pm).toString();
                }
                int versionCode = packageInfo.versionCode;
                String versionName = packageInfo.versionName;

                Intent intent = pm.getLaunchIntentForPackage(packageInfo.packageName);
                // If the package has no launchable activity, the fallback opens the app details
                // screen for this application's own package, from context.getPackageName().
                if (intent == null) {
                    intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.parse("package:" + context.getPackageName()));
                }

                program = new MTCamera.SecurityProgram(appName, intent, versionCode, versionName,
                        packageName, board, manufacturer, camera1Type, camera1Value);
                break;
            }
        } else {
            // An entry without a package name is a device-only rule. It produces a program only
            // when the device matches, with version code 0 and a null version name.
            if (deviceMatched) {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse("package:" + context.getPackageName()));
                program = new MTCamera.SecurityProgram(appName, intent, 0, null,
                        packageName, board, manufacturer, camera1Type, camera1Value);
            }
        }
        // Recycled after every attribute has been read; the TypedArray must not be used after
        // this.
        a.recycle();
        return program;
    }

    // the original getInstalledPackages call, invoked when the around advice proceeds
    static final List<PackageInfo> queryInstalledPackages(SecurityProgramsFinder finder, PackageManager pm, int flags,
                                                          JoinPoint joinPoint) {
        return pm.getInstalledPackages(flags);
    }

    private static void initStaticParts() {
        Factory factory = new Factory("<Unknown>", SecurityProgramsFinder.class);
        // Builds a method-call static part for getInstalledPackages taking an int and returning
        // java.util.List, which later becomes the join point for each query.
        getInstalledPackagesCall = factory.makeSJP("method-call",
                factory.makeMethodSig("401", "getInstalledPackages", "android.content.pm.PackageManager", "int",
                        "arg0", "", "java.util.List"), 0);
    }

    @Nullable
    public List<MTCamera.SecurityProgram> loadSecurityPrograms(@XmlRes int resourceId) {
        try {
            Resources res = context.getResources();
            XmlResourceParser parser = res.getXml(resourceId);
            AttributeSet set = Xml.asAttributeSet(parser);

            int type;
            // Skips ahead to the first start tag. If there is none, getName returns null and the
            // root check below returns null.
            while ((type = parser.next()) != XmlPullParser.START_TAG &&
                    type != XmlPullParser.END_DOCUMENT) {
                ; // Empty loop
            }
            // The root tag must be SecurityPrograms; any other root gives null rather than an
            // empty list.
            if (!"SecurityPrograms".equals(parser.getName())) {
                return null;
            }
            List<MTCamera.SecurityProgram> programs = new ArrayList<>();
            while (((type = parser.next()) != XmlPullParser.END_DOCUMENT)) {
                // Only SecurityProgram start tags are parsed. The attribute set reads the tag the
                // parser is on at that moment, so it has to be used before parser.next moves on.
                if (type == XmlPullParser.START_TAG && parser.getName().equals("SecurityProgram")) {
                    MTCamera.SecurityProgram program = parseSecurityProgram(set);
                    if (null != program) {
                        programs.add(program);
                    }
                }
            }
            return programs;
        } catch (Exception e) {
            e.printStackTrace();
            if (DebugLog.isEnabled()) {
                DebugLog.logWarningNow("SecurityProgramsFinder", "Failed to find doubtful security guards: " + e.getMessage());
            }

        }
        return null;
    }
}
