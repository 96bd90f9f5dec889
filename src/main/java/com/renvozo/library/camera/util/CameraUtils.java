/*
 * Orientation and package helpers for the camera code: they turn display rotation into degrees,
 * compute a camera's rotation from its sensor orientation and facing, check list membership, and
 * test whether a package is installed. The installed-packages query does not call PackageManager
 * directly. It packs its arguments with a static join point built once in the static initializer
 * and hands a closure to MethodAspect. The closure's run then calls getInstalledPackages.
 */
package com.renvozo.library.camera.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.renvozo.boxxcam.aspect.MethodAspect;
import com.renvozo.library.camera.MTCamera;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;

import java.util.List;

public class CameraUtils {
    private static JoinPoint.StaticPart installedPackagesPointcut = null;

    static {
        // Must run before isPackageInstalled uses the static part, which is why it sits in the
        // static initializer.
        ajc$preClinit();
    }

    public static int getDisplayRotation(Activity activity) {
        // Surface rotation constants 0 to 3 map to 0, 90, 180 and 270 degrees; any other value
        // falls back to 0.
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case 0:
                return 0;
            case 1:
                return 90;
            case 2:
                return 180;
            case 3:
                return 270;
            default:
                return 0;
        }
    }

    public static int getCameraRotation(MTCamera.CameraInfo info) {
        // Front cameras count the other way: sensor 270 gives 90 and sensor 0 gives 360 % 360 = 0,
        // while a back camera at 90 stays 90.
        return ("FRONT_FACING".equals(info.getFacing()) ? 360 - info.getSensorOrientation() : info.getSensorOrientation()) % 360;
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        // The getInstalledPackages call is woven through MethodAspect
        JoinPoint joinPoint = Factory.makeJP(installedPackagesPointcut, null, packageManager, Conversions.intObject(0));
        MethodAspect aspect = MethodAspect.getInstance();
        // The order of package manager, flags and join point must match the indexes
        // InstalledPackagesClosure.run reads.
        Object[] state = {packageManager, Conversions.intObject(0), joinPoint};
        List<PackageInfo> packages = (List<PackageInfo>) aspect.hookEmptyListA(
                new InstalledPackagesClosure(state).linkClosureAndJoinPoint(16));
        for (PackageInfo info : packages) {
            // Names are compared exactly, and empty names are skipped.
            if (!TextUtils.isEmpty(info.packageName) && info.packageName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    public static <T> boolean containsItem(T item, List<T> list) {
        // A null item or null list gives false rather than an exception.
        return (item == null || list == null || !list.contains(item)) ? false : true;
    }

    /**
     * Called from InstalledPackagesClosure.run with the values unpacked from its state.
     */
    static final List getInstalledPackages(PackageManager packageManager, int flags, JoinPoint joinPoint) {
        return packageManager.getInstalledPackages(flags);
    }

    private static void ajc$preClinit() {
        Factory factory = new Factory("<Unknown>", CameraUtils.class);
        installedPackagesPointcut = factory.makeSJP("method-call", factory.makeMethodSig("401", "getInstalledPackages", "android.content.pm.PackageManager", "int", "arg0", "", "java.util.List"), 0);
    }
}
