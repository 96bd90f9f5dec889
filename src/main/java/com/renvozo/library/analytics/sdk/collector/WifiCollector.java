/*
 * Reports the connected Wi-Fi network as analytics data. onEvent registers, at most once, a
 * receiver for network-state broadcasts when GDPR mode is off and the WIFI switcher is on, and
 * each broadcast runs collectWifiInfo. That method passes privacy, permission and connection
 * checks. It then reads BSSID and SSID through MethodAspect using the BssidCall and SsidCall
 * closures, which call back into getBssid and getSsid, optionally MD5-hashes the BSSID and passes
 * the entry to saveWifiInfo. Saving updates EventStoreManager's BSSID at once and queues a
 * wifi_info event insert on the worker thread.
 */
package com.renvozo.library.analytics.sdk.collector;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.renvozo.boxxcam.aspect.MethodAspect;
import com.renvozo.library.analytics.sdk.content.PrivacyControl;
import com.renvozo.library.analytics.sdk.content.SensitiveData;
import com.renvozo.library.analytics.sdk.content.SensitiveDataControl;
import com.renvozo.library.analytics.sdk.content.SwitcherController;
import com.renvozo.library.analytics.sdk.content.Switcher;
import com.renvozo.library.analytics.sdk.content.TeemoContext;
import com.renvozo.library.analytics.sdk.db.EventStoreManager;
import com.renvozo.library.analytics.sdk.logging.TeemoLogger;
import com.renvozo.library.analytics.sdk.observer.Event;
import com.renvozo.library.analytics.sdk.observer.EventListener;
import com.renvozo.library.analytics.sdk.permission.PermissionPolicy;
import com.renvozo.library.analytics.sdk.device.Md5Util;
import com.renvozo.library.analytics.sdk.model.EventInfo;
import com.renvozo.library.analytics.sdk.model.WifiEntity;
import com.renvozo.library.analytics.sdk.thread.ThreadManager;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class WifiCollector implements SwitcherController.SwitcherEvent, EventListener {
    private static final String TAG = "WifiCollector";
    private Context context;
    /**
     * Read and written under registerReceiver's lock; it becomes true only after registration
     * succeeds.
     */
    private boolean registered = false;
    /**
     * The entry most recently passed to saveWifiInfo; its extra is checked against each newly read
     * BSSID.
     */
    private WifiEntity lastWifi;
    private BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Uses the application context of the broadcast's context rather than the stored
            // field.
            collectWifiInfo(context.getApplicationContext());
        }
    };

    public WifiCollector(@NonNull Context context) {
        this.context = context.getApplicationContext();
    }

    private void registerIfEnabled() {
        // Both conditions are checked on each event; nothing here unregisters the receiver if they
        // later turn false.
        if (!TeemoContext.getInstance().isGdprEnabled() && isWifiEnabled()) {
            registerReceiver();
        }
    }

    private void collectWifiInfo(Context context) {

        TeemoContext teemoContext = TeemoContext.getInstance();
        if (teemoContext == null) {
            return;
        }
        if (!teemoContext.isPrivacyAllowed(PrivacyControl.C_BSSID)) {
            return;
        }
        if (!PermissionPolicy.isGranted(context, Manifest.permission.ACCESS_WIFI_STATE)) {
            return;
        }
        WifiInfo wifiInfo = getWifiInfo(context);
        // Only a connection whose supplicant state is COMPLETED is reported; a null info or any
        // other state ends collection.
        if (wifiInfo == null || wifiInfo.getSupplicantState() == null ||
                wifiInfo.getSupplicantState() != SupplicantState.COMPLETED) {
            return;
        }

        // The hook receives the BssidCall closure linked with a join point made from
        // bssidJoinPoint; the closure's run ends in getBssid, which returns wifiInfo.getBSSID().
        String bssid = (String) MethodAspect.getInstance().hookStringCachedO(new BssidCall(new Object[]{this, wifiInfo, Factory.makeJP(bssidJoinPoint, this, wifiInfo)}).linkClosureAndJoinPoint(4112));
        // An empty BSSID or the all-zero address ends collection with nothing saved.
        if (TextUtils.isEmpty(bssid) || bssid.equalsIgnoreCase("00:00:00:00:00:00")) {
            return;
        }
        String ssid = (String) MethodAspect.getInstance().hookStringCachedN(new SsidCall(new Object[]{this, wifiInfo, Factory.makeJP(ssidJoinPoint, this, wifiInfo)}).linkClosureAndJoinPoint(4112));
        if (TextUtils.isEmpty(ssid)) {
            return;
        }
        // A broadcast for the same network as the last saved entry is skipped; the comparison uses
        // the raw BSSID read above.
        if (lastWifi != null && TextUtils.equals(lastWifi.extra, bssid)) {
            return;
        }

        WifiEntity wifiEntity = new WifiEntity();
        wifiEntity.time = System.currentTimeMillis();
        // Under MD5 control the stored and reported value is Md5Util.md5Hex of the BSSID; any
        // other control keeps it unchanged.
        if (teemoContext.getSensitiveDataControl(SensitiveData.BSSID) == SensitiveDataControl.MD5) {
            wifiEntity.extra = Md5Util.md5Hex(bssid);
        } else {
            wifiEntity.extra = bssid;
        }

        wifiEntity.name = ssid;
        // lastWifi is set synchronously, before saving, so the next broadcast sees it even before
        // the queued insert runs.
        lastWifi = wifiEntity;

        saveWifiInfo(context, wifiEntity);
    }

    private void saveWifiInfo(@NonNull final Context context, @NonNull final WifiEntity wifiEntity) {

        // setBssid runs on the calling thread; only the event insert is deferred to the worker.
        EventStoreManager.setBssid(wifiEntity.extra);

        ThreadManager.getInstance().post(new Runnable() {
            @Override
            public void run() {
                EventInfo eventInfo = new EventInfo.EventInfoBuilder()
                        .setTime(wifiEntity.time)
                        .setEventType(3)
                        .setEventSource(1)
                        .setEventId("wifi_info")
                        .putParam("wifi_name", wifiEntity.name)
                        .putParam("bssid", wifiEntity.extra)
                        .build();
                EventStoreManager.insertEvent(context, eventInfo);
            }
        });
    }
    /**
     * 获取当前的所连接的 WiFi
     *
     * @param context The {@link Context}.
     * @return The current {@link WifiInfo}.
     */
    @SuppressLint("MissingPermission")
    @Nullable
    private static WifiInfo getWifiInfo(Context context) {
        if (context == null || context.getApplicationContext() == null) {
            return null;
        }
        TeemoContext teemoContext = TeemoContext.getInstance();
        if (teemoContext == null) {
            return null;
        }
        // Returns null unless isLocalDebug is true, so collectWifiInfo records nothing outside
        // that mode.
        if (!teemoContext.isLocalDebug()) {
            return null;
        }
        Object service = context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (service == null || !(service instanceof WifiManager)) {
            return null;
        }

        WifiManager wifiManager = (WifiManager) service;
        // Connection info is read only while Wi-Fi is enabled; an exception from getConnectionInfo
        // is printed and yields null.
        if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
            try {
                return wifiManager.getConnectionInfo();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    private boolean isWifiEnabled() {
        return TeemoContext.getInstance().isSwitcherOn(Switcher.WIFI);
    }

    private synchronized void registerReceiver() {
        // The method is synchronized, so concurrent onEvent calls register at most once; a failed
        // registration leaves the flag false and a later event tries again.
        if (registered) {
            return;
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        try {
            context.registerReceiver(wifiReceiver, intentFilter);
            registered = true;
        } catch (Exception e) {
            TeemoLogger.warn(TAG, "unable to register network-state-changed receiver");
            e.printStackTrace();
        }

        TeemoLogger.debug(TAG, "Start get wifi info.");
    }

    @Override
    public void onEvent(Event<String> event) {
        registerIfEnabled();
    }

    static {
        // Runs at class load, before any collectWifiInfo call builds join points from the two
        // static parts.
        initJoinPoints();
    }

    /**
     * Assigned by the static block above. Because these fields have no initializer, Java's
     * textual-order static initialization keeps that assignment, whereas adding "= null" here
     * would reset them after initJoinPoints ran.
     */
    private static JoinPoint.StaticPart ssidJoinPoint;

    /**
     * Target of SsidCall.run; _this and join_point only match the closure's state layout and are
     * not used here.
     */
    static final String getSsid(WifiCollector _this, WifiInfo wifiInfo, JoinPoint join_point) {
        return wifiInfo.getSSID();
    }

    private static JoinPoint.StaticPart bssidJoinPoint;

    /**
     * Target of BssidCall.run; like getSsid, it ignores _this and join_point.
     */
    static final String getBssid(WifiCollector _this, WifiInfo wifiInfo, JoinPoint join_point) {
        return wifiInfo.getBSSID();
    }

    private static void initJoinPoints() {
        // Builds static parts describing calls to WifiInfo.getBSSID and getSSID, both returning
        // String, which collectWifiInfo passes to Factory.makeJP on each read.
        Factory factory = new Factory("WifiCollector.java", WifiCollector.class);

        bssidJoinPoint = factory.makeSJP("method-call", factory.makeMethodSig("1", "getBSSID", "android.net.wifi.WifiInfo", "", "", "", "java.lang.String"), 115);

        ssidJoinPoint = factory.makeSJP("method-call", factory.makeMethodSig("1", "getSSID", "android.net.wifi.WifiInfo", "", "", "", "java.lang.String"), 120);

    }
}
