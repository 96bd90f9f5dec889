/*
 * Supplies a longitude/latitude pair. getLocation returns null unless a context instance exists
 * and both the LOCATION switch and the GPS privacy flag are on. A parsable caller-supplied string
 * wins. Only in local debug, with GDPR off and both location permissions granted, does it query
 * LocationManager. getBestLocation reads the last known GPS and network fixes, each through a
 * closure given to MethodAspect's hookBoolCachedS with join points from static parts set once at
 * class load, and returns the newer fix.
 */
package com.renvozo.library.analytics.sdk.collector;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.support.annotation.Nullable;
import android.support.annotation.Size;
import android.text.TextUtils;

import com.renvozo.boxxcam.aspect.MethodAspect;
import com.renvozo.library.analytics.sdk.content.PrivacyControl;
import com.renvozo.library.analytics.sdk.content.Switcher;
import com.renvozo.library.analytics.sdk.content.TeemoContext;
import com.renvozo.library.analytics.sdk.model.DoublePair;
import com.renvozo.library.analytics.sdk.permission.PermissionPolicy;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class LocationCreator {

    /**
     * Static parts for the two getLastKnownLocation calls. initJoinPoints fills them before any
     * location is read.
     */
    private static JoinPoint.StaticPart gpsJoinPoints = null;
    private static JoinPoint.StaticPart networkJoinPoints = null;

    static {
        initJoinPoints();
    }

    @SuppressLint("MissingPermission")
    @Nullable
    private static Location getBestLocation(LocationManager manager) {
        Location locationGPS = null;
        Location locationNet = null;
        // A missing fix keeps time 0, which lets the other provider win the comparison at the end.
        long gpsTime = 0, netTime = 0;
        try {
            JoinPoint gpsJoinPoint = Factory.makeJP(gpsJoinPoints, null, manager, LocationManager.GPS_PROVIDER);
            locationGPS = (Location) MethodAspect.getInstance().hookBoolCachedS(new GpsLocationClosure(new Object[]{
                    manager, LocationManager.GPS_PROVIDER, gpsJoinPoint
            }).linkClosureAndJoinPoint(16));
            JoinPoint networkJoinPoint = Factory.makeJP(networkJoinPoints, null, manager,
                    LocationManager.NETWORK_PROVIDER);
            locationNet = (Location) MethodAspect.getInstance().hookBoolCachedS(new NetworkLocationClosure(new Object[]{
                    manager, LocationManager.NETWORK_PROVIDER, networkJoinPoint
            }).linkClosureAndJoinPoint(16));
            // With both fixes null there is nothing to compare. Otherwise GPS is returned only
            // when its time is strictly greater than the network time. For example, gps 5000
            // against net 4000 gives GPS, and equal times give the network fix. With only GPS
            // present, netTime 0 lets GPS win unless its time is not positive, in which case the
            // null network fix is returned.
            if (locationGPS == null && locationNet == null) {
                return null;
            }
            if (locationGPS != null) {
                gpsTime = locationGPS.getTime();
            }
            if (locationNet != null) {
                netTime = locationNet.getTime();
            }
        } catch (Exception e) {
            // An exception from either hook or a getTime call gives null rather than a partial
            // result.
            return null;
        }

        // 取两者中较新的位置
        return 0 < gpsTime - netTime ? locationGPS : locationNet;
    }

    private static void initJoinPoints() {
        Factory factory = new Factory("LocationCreator.java", LocationCreator.class);
        gpsJoinPoints = factory.makeSJP("method-call",
                factory.makeMethodSig("1", "getLastKnownLocation", "android.location.LocationManager", "java.lang.String",
                "provider", "", "android.location.Location"), 91);
        networkJoinPoints = factory.makeSJP("method-call",
                factory.makeMethodSig("1", "getLastKnownLocation", "android.location.LocationManager", "java.lang.String",
                "provider", "", "android.location.Location"), 92);
    }

    /**
     * Called by GpsLocationClosure.run; returns the manager's last known location for the given
     * provider.
     */
    static final Location queryLastLocation(LocationManager manager, String provider, JoinPoint joinPoint) {
        return manager.getLastKnownLocation(provider);
    }

    /**
     * Called by NetworkLocationClosure.run; it reads the last known location the same way.
     */
    static final Location queryNetworkLocation(LocationManager manager, String provider, JoinPoint joinPoint) {
        return manager.getLastKnownLocation(provider);
    }

    /**
     * 获取安全的经纬度坐标
     *
     * @param def 默认值
     * @return 经纬度，无法获取时为 null
     */
    @Size(2)
    @Nullable
    public static DoublePair getLocation(String def) {
        TeemoContext teemoContext = TeemoContext.getInstance();
        if (teemoContext == null)
            return null;
        // 功能必须打开且经纬度权限已经使用
        if (!(teemoContext.isSwitcherOn(Switcher.LOCATION)
                && teemoContext.isPrivacyAllowed(PrivacyControl.C_GPS))) {
            return null;
        }
        // 首先执行自定义获取的经纬度
        DoublePair loc = TextUtils.isEmpty(def) ? null : DoublePair.parse(def);
        if (loc != null) {
            return loc;
        }
        // 非测试环境下是没有采集经纬度
        if (!teemoContext.isLocalDebug()) {
            return null;
        }
        Context context = teemoContext.getContext();
        if (context == null || teemoContext.isGdprEnabled()) {
            return null;
        }
        LocationManager locationManager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return null;
        }
        // Both coarse and fine location permissions are required, not just one of them.
        if (PermissionPolicy.isGranted(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                && PermissionPolicy.isGranted(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
            final Location location = getBestLocation(locationManager);
            if (location == null) {
                return null;
            }
            // Longitude goes first and latitude second.
            return new DoublePair(location.getLongitude(), location.getLatitude());
        }
        return null;
    }
}
