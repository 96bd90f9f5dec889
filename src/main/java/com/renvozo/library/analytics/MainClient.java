/*
 * Analytics client for the main process. Before the base init it fills missing device identifiers
 * into the registry, unless GDPR is enabled. It then wires collectors, uploaders and cloud-control
 * tasks onto the context's event bus. It marks its context as internal, which lets
 * MdidIdentifierTrigger run. It also relays upload results to an EventCallback and session
 * broadcasts to a SessionListener. GID updates reach the app through a listener that drops
 * repeated values.
 */
package com.renvozo.library.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.renvozo.library.analytics.consumer.DataCallback;
import com.renvozo.library.analytics.consumer.EventUploader;
import com.renvozo.library.analytics.core.AppLifecycleMonitor;
import com.renvozo.library.analytics.gid.GidTrigger;
import com.renvozo.library.analytics.migrate.OldDataMigrationHelper;
import com.renvozo.library.analytics.migrate.ParamsMigrationTrigger;
import com.renvozo.library.analytics.sdk.collector.AppListCollector;
import com.renvozo.library.analytics.sdk.collector.EventCleaner;
import com.renvozo.library.analytics.sdk.collector.PrivacyStateCollector;
import com.renvozo.library.analytics.sdk.collector.WifiCollector;
import com.renvozo.library.analytics.sdk.content.TeemoContext;
import com.renvozo.library.analytics.sdk.device.DeviceUtil.DeviceIdentifier;
import com.renvozo.library.analytics.sdk.device.DeviceUtil.NetworkUtil;
import com.renvozo.library.analytics.sdk.device.StringUtil;
import com.renvozo.library.analytics.sdk.contract.Callbacks.GidChangeListener;
import com.renvozo.library.analytics.sdk.contract.Callbacks.GidInfoResult;
import com.renvozo.library.analytics.sdk.network.HttpClient.HttpResponse;
import com.renvozo.library.analytics.sdk.logging.TeemoLogger;
import com.renvozo.library.analytics.sdk.storage.StorageKey;
import com.renvozo.library.analytics.sdk.storage.StorageManager;
import com.renvozo.library.analytics.task.CloudControlRequester;
import com.renvozo.library.analytics.task.EmergencyCloudControlRequester;

final class MainClient extends BaseClient implements DataCallback {

    /**
     * Receives every upload result passed to onDataBuilt; while null, those results are dropped.
     */
    private EventCallback listener;
    /**
     * 监听SDK会话变化的广播接收器
     */
    private SessionReceiver sessionReceiver;

    MainClient(Teemo.Builder builder) {
        super(builder);
    }

    @Override
    protected boolean isMainClient() {
        return true;
    }

    /**
     * Fills identifiers only into empty registry slots, so a value stored earlier is kept rather
     * than re-read from the device.
     */
    private void initDefaults(TeemoContext sContext) {
        StorageManager registry = sContext.getRegistry();
        Context context = sContext.getContext();
        // With GDPR enabled no identifier is read or stored at all, and the registry keeps
        // whatever it already holds.
        if (sContext.isGdprEnabled()) {
            return;
        }

        // Each of the five keys follows the same rule: a null or empty stored string triggers one
        // lookup, whose result is stored as returned.
        if (TextUtils.isEmpty((String) registry.get(StorageKey.imei))) {
            registry.put(StorageKey.imei, DeviceIdentifier.getImei(context, null));
        }
        if (TextUtils.isEmpty((String) registry.get(StorageKey.iccId))) {
            registry.put(StorageKey.iccId, DeviceIdentifier.getIccid(context, null));
        }
        if (TextUtils.isEmpty((String) registry.get(StorageKey.androidId))) {
            registry.put(StorageKey.androidId, DeviceIdentifier.getAndroidId(context, null));
        }
        if (TextUtils.isEmpty((String) registry.get(StorageKey.mac))) {
            registry.put(StorageKey.mac, NetworkUtil.getMacAddress(context, null));
        }
        if (TextUtils.isEmpty((String) registry.get(StorageKey.gUuid))) {
            registry.put(StorageKey.gUuid, DeviceIdentifier.getUuid(context, null));
        }
    }

    /**
     * A null app listener yields no GID listener; otherwise the listener is wrapped so it only
     * hears real changes.
     */
    @Override
    GidChangeListener createGidChangeListener(@Nullable StringIntListener listener) {
        return listener == null ? null : new ValueChangeListener(listener);
    }

    /**
     * Maps the response onto EventCallback: HTTP code as action, body as name, isSuccess as
     * success and error type as failReason.
     */
    @Override
    public void onDataBuilt(long time, @NonNull HttpResponse response) {
        if (listener != null) {
            // The body bytes are decoded with the platform default charset; a null body is passed
            // on as a null name.
            listener.onEvent(response.getCode(),
                    response.getBody() == null ? null : new String(response.getBody()),
                    time, response.isSuccess(), response.getErrorType()
            );
        }
    }

    /**
     * Only the first non-null listener registers a receiver; later calls reuse it, so the receiver
     * is never registered twice.
     */
    @Override
    void setSessionListener(SessionListener sessionListener) {
        // A null listener before any registration does nothing. A null after registration is
        // stored, and onReceive then ignores every broadcast.
        if (sessionReceiver == null && sessionListener != null) {
            sessionReceiver = new SessionReceiver(sessionListener);
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.renvozo.library.analytics.ACTION_SESSION_START");
            filter.addAction("com.renvozo.library.analytics.ACTION_SESSION_END");
            LocalBroadcastManager.getInstance(core.getContext()).registerReceiver(sessionReceiver, filter);
        } else if (sessionReceiver != null) {
            // 更新 SessionListener
            sessionReceiver.sessionListener = sessionListener;
        }
    }

    /**
     * Internal contexts let MdidIdentifierTrigger.onEvent proceed; NonMainClient sets this to
     * false.
     */
    @Override
    void configureContext(TeemoContext.Builder builder) {
        builder.setInternal(true);
    }

    @Override
    void onContextCreated(TeemoContext sContext) {

    }


    /**
     * Registration order on the bus: identifier and params tasks, GID, migration, event cleanup
     * and upload, collectors, cloud control, then privacy state.
     */
    @Override
    public void onInit(TeemoContext sContext) {
        // Runs before super.onInit, so the stored identifiers are already in the registry when the
        // base init reads it.
        initDefaults(sContext);
        super.onInit(sContext);
        Context context = sContext.getContext();
        TeemoContext.EventBus bus = sContext.getEventBus();
        // internal
        // 权限控制
        PrivacyStateCollector stateCollector = new PrivacyStateCollector();

        // Its onEvent starts the background OAID/VAID/AAID lookup only because this context is
        // internal.
        bus.dispatchProcessEvent(new MdidIdentifierTrigger());

        // params
        bus.dispatchProcessEvent(new ParamsMigrationTrigger());

        // data migrate
        OldDataMigrationHelper oldDataMigrationHelper = new OldDataMigrationHelper();

        //  gid 任务
        GidTrigger gidTrigger = new GidTrigger();
        // The same GidTrigger instance is registered on both the process and SDK channels, as are
        // the WiFi, cloud-control and privacy collectors below.
        bus.dispatchProcessEvent(gidTrigger);
        bus.dispatchSdkEvent(gidTrigger);

        bus.dispatchSdkEvent(oldDataMigrationHelper);

        // event
        bus.dispatchProcessEvent(new EventCleaner());
        bus.dispatchInfoEvent(new EventUploader(this));
        // collector
        bus.dispatchSdkEvent(new AppListCollector());
        // The monitor listens for info events, while its bool registrar separately listens on the
        // SDK channel.
        AppLifecycleMonitor monitor = new AppLifecycleMonitor(sContext.getContext());
        bus.subscribeInfoEvents(monitor);
        bus.subscribeSdkEvents(monitor.getBoolRegistrar());

        bus.subscribeInfoEvents(sContext.getLogSink());
        bus.subscribeInfoEvents(sContext.getPageCollector());

        // Registered for process events and for switcher events, so both kinds of event reach this
        // one collector.
        WifiCollector collector = new WifiCollector(context);
        bus.dispatchProcessEvent(collector);
        bus.dispatchSwitcherEvent(collector);

        CloudControlRequester controlRequester = new CloudControlRequester();
        bus.dispatchProcessEvent(controlRequester);
        bus.dispatchSdkEvent(controlRequester);

        EmergencyCloudControlRequester emergencyCloudControlRequester = new EmergencyCloudControlRequester();
        bus.dispatchProcessEvent(emergencyCloudControlRequester);
        bus.dispatchSdkEvent(emergencyCloudControlRequester);
        // config
        bus.dispatchSwitcherEvent(stateCollector);
        // Created at the top of onInit but registered last, after the other tasks.
        bus.dispatchSdkEvent(stateCollector);

        TeemoLogger.info("SetupMainClient", "On initialized done!");
    }

    /**
     * Forwards local session start/end broadcasts to the current SessionListener, which
     * setSessionListener may replace.
     */
    private static class SessionReceiver extends BroadcastReceiver {
        private SessionListener sessionListener;

        private SessionReceiver(SessionListener sessionListener) {
            this.sessionListener = sessionListener;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String sessionId = intent.getStringExtra("EXTRA_SESSION_ID");
            // A broadcast without a non-empty EXTRA_SESSION_ID, or arriving while no listener is
            // set, is ignored; other actions fall through unhandled.
            if (TextUtils.isEmpty(sessionId) || sessionListener == null) {
                return;
            }
            if ("com.renvozo.library.analytics.ACTION_SESSION_START".equals(action)) {
                sessionListener.onSessionStart(sessionId);
            } else if ("com.renvozo.library.analytics.ACTION_SESSION_END".equals(action)) {
                sessionListener.onSessionEnd(sessionId);
            }
        }
    }

    /**
     * Holds the last GID and status it delivered, so the app callback fires only when either one
     * changes.
     */
    private static class ValueChangeListener implements GidChangeListener {
        @NonNull
        private final StringIntListener callback;
        private String lastValue;
        private int lastCount;

        ValueChangeListener(@NonNull StringIntListener callback) {
            this.callback = callback;
        }

        @Override
        public void onGidChanged(GidInfoResult value) {
            // A null result is treated as a null GID with status 0.
            String gid = value == null ? null : value.getGid();
            int count = value == null ? 0 : value.getStatus();
            // Example: ("a1",2) is delivered, an identical ("a1",2) is suppressed, and ("a1",3) is
            // delivered again because the status changed.
            if (StringUtil.equalsOrBothEmpty(lastValue, gid) && lastCount == count) {
                return;
            }
            lastValue = gid;
            lastCount = count;
            callback.onValue(gid, count);
        }
    }
}
