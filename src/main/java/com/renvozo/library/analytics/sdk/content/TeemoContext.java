/*
 * Central SDK context. Builder gathers collaborators and flags, and build passes them to create,
 * which constructs the context, publishes it through the static TeemoHolder (and the content
 * provider's hub when that exists), and starts a background thread running an InitializerTask.
 * That task gets a follow-up that calls the init callback, attaches the switcher controller to the
 * event bus and posts the process id. initialize runs AppSettings, StorageManager and
 * SwitcherController in that order, and isInitialized requires all three. The other methods expose
 * loaded settings, derived URLs, file locations, privacy and sensitivity levels, and switcher
 * states.
 */
package com.renvozo.library.analytics.sdk.content;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import com.renvozo.library.analytics.sdk.R;
import com.renvozo.library.analytics.sdk.contract.Callbacks.GidChangeListener;
import com.renvozo.library.analytics.sdk.contract.Callbacks.GidInfoSupplier;
import com.renvozo.library.analytics.sdk.contract.ConfigSource;
import com.renvozo.library.analytics.sdk.contract.Converter;
import com.renvozo.library.analytics.sdk.contract.ListenerSetter;
import com.renvozo.library.analytics.sdk.contract.NodeWalker;
import com.renvozo.library.analytics.sdk.contract.SwitchSource;
import com.renvozo.library.analytics.sdk.contract.TrackListener;
import com.renvozo.library.analytics.sdk.collector.RemoteConfigReader;
import com.renvozo.library.analytics.sdk.collector.SwitchConfigReader;
import com.renvozo.library.analytics.sdk.db.EventContentProvider;
import com.renvozo.library.analytics.sdk.file.FileHelper;
import com.renvozo.library.analytics.sdk.lifecycle.LifecycleCallbacksFactory;
import com.renvozo.library.analytics.sdk.logging.TeemoLogger;
import com.renvozo.library.analytics.sdk.observer.Event;
import com.renvozo.library.analytics.sdk.observer.EventListener;
import com.renvozo.library.analytics.sdk.observer.Lifecycle;
import com.renvozo.library.analytics.sdk.observer.ObserverBroadcaster;
import com.renvozo.library.analytics.sdk.observer.ObserverRegistry;
import com.renvozo.library.analytics.sdk.observer.Subject;
import com.renvozo.library.analytics.sdk.observer.ValueListener;
import com.renvozo.library.analytics.sdk.observer.intent.IntentInfo;
import com.renvozo.library.analytics.sdk.storage.StorageManager;
import com.renvozo.library.analytics.sdk.thread.Initializer;
import com.renvozo.library.analytics.sdk.thread.InitializerTask;
import com.renvozo.library.gdprsdk.GDPRManager;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class TeemoContext implements Initializer {

    /**
     * Collects options for build; cloudEnabled and sessionEnabled default to true, and a null
     * privacyControls or sensitiveLevels means the context's defaults are used.
     */
    public static class Builder {

        final Context context;

        final TeemoHolder contentConfig;

        InitCallback initCallback;

        boolean internal;

        boolean cloudEnabled = true;

        boolean sessionEnabled = true;

        Map<String, String> extraParams;

        boolean[] privacyControls = null;

        int[] sensitiveLevels = null;

        ListenerSetter pageCollector;

        TrackListener logSink;

        @Nullable
        GidChangeListener gidChangeListener;

        GidInfoSupplier gidInfoSupplier;

        NodeWalker<Event<IntentInfo>> sessionStream;

        NodeWalker<Event<IntentInfo>> eventStream;

        Converter<Activity, IntentInfo> activityStream;

        public Builder(Context context, @NonNull TeemoHolder contentConfig) {
            this.context = context;
            this.contentConfig = contentConfig;
        }

        public Builder setSessionStream(
                NodeWalker<Event<IntentInfo>> sessionStream) {
            this.sessionStream = sessionStream;
            return this;
        }

        public Builder setEventStream(NodeWalker<Event<IntentInfo>> eventStream) {
            this.eventStream = eventStream;
            return this;
        }

        public Builder setActivityStream(
                Converter<Activity, IntentInfo> activityStream) {
            this.activityStream = activityStream;
            return this;
        }

        public Builder setGidInfoSupplier(GidInfoSupplier gidInfoSupplier) {
            this.gidInfoSupplier = gidInfoSupplier;
            return this;
        }

        public Builder setGidChangeListener(@Nullable GidChangeListener gidChangeListener) {
            this.gidChangeListener = gidChangeListener;
            return this;
        }

        public Builder setLogSink(TrackListener logSink) {
            this.logSink = logSink;
            return this;
        }

        public Builder setPageCollector(ListenerSetter pageCollector) {
            this.pageCollector = pageCollector;
            return this;
        }

        public Builder setCloudEnabled(boolean cloudEnabled) {
            this.cloudEnabled = cloudEnabled;
            return this;
        }

        public Builder setSessionEnabled(boolean sessionEnabled) {
            this.sessionEnabled = sessionEnabled;
            return this;
        }

        public Builder setExtraParams(Map<String, String> extraParams) {
            this.extraParams = extraParams;
            return this;
        }

        public Builder setInternal(boolean internal) {
            this.internal = internal;
            return this;
        }

        public Builder setInitCallback(InitCallback initCallback) {
            this.initCallback = initCallback;
            return this;
        }

        public Builder setSensitiveLevels(int[] sensitiveLevels) {
            this.sensitiveLevels = sensitiveLevels;
            return this;
        }

        public Builder setPrivacyControls(boolean[] privacyControls) {
            this.privacyControls = privacyControls;
            return this;
        }

        /**
         * Each call creates a new context and replaces the static instance; the returned context
         * is still initializing on a background thread.
         */
        public TeemoContext build() {
            return TeemoContext.create(this);
        }
    }

    /**
     * Loads app credentials, protocol version and endpoint URLs: from extraParams in internal_test
     * mode, and from app resources otherwise.
     */
    private class AppSettings implements Initializer {

        private final Map<String, String> params;

        private String appKey;

        private String appPassword;

        private String rsaKey;

        private short etVersion;

        private String gidRefreshUrl;

        private String uploadUrl;

        private String cloudControlUrl;

        private String emergencyControlUrl;

        private String abUrl;

        private String abAesKey;

        private byte abAesVersion;

        /**
         * Value of the teemo_mode parameter, or null when no params were given; isInternalTest and
         * isImmediateDebug compare it.
         */
        private String mode = null;

        /**
         * Set from Builder.sessionEnabled by the TeemoContext constructor and returned by
         * isLocalDebug.
         */
        private boolean dataEnabled = true;

        AppSettings(Map<String, String> params) {
            this.params = params;
        }

        @Override
        public void initialize() {
            // Null params give a null mode, which takes the resources branch below.
            mode = params == null ? null : params.get("teemo_mode");
            if ("internal_test".equals(mode)) {
                appKey = params.get("teemo_app_key");
                appPassword = params.get("teemo_app_password");
                rsaKey = params.get("teemo_rsa_key");
                // Short.parseShort throws NumberFormatException when this parameter is missing or
                // not a number, which ends initialize at this point.
                etVersion = Short.parseShort(params.get("teemo_et_version"));
                gidRefreshUrl = params.get("teemo_url_gid_refresh");
                uploadUrl = params.get("teemo_url_upload");
                cloudControlUrl = params.get("teemo_url_cloud_control");
                emergencyControlUrl = params.get("teemo_url_emergency_cloud_control");
                abUrl = params.get("teemo_url_ab");
                abAesKey = params.get("teemo_ab_aes_key");
                String abVersion = params.get("teemo_ab_aes_version");
                // The AB version is optional here; when it is absent it keeps its default of 0.
                if (abVersion != null && abVersion.length() > 0) {
                    abAesVersion = Byte.parseByte(abVersion);
                }
            } else {
                final Resources resources = TeemoContext.this.context.getResources();
                appKey = resources.getString(R.string.teemo_app_key);
                appPassword = resources.getString(R.string.teemo_app_password);
                rsaKey = resources.getString(R.string.teemo_rsa_key);
                etVersion = (short) resources.getInteger(R.integer.teemo_et_version);
                gidRefreshUrl = "https://gid.example/refresh_gid";
                uploadUrl = "https://upload.example/plain";
                cloudControlUrl = "https://upload.example/control?app_key=%s";
                emergencyControlUrl = "https://upload.example/urgent_control?app_key=%s";
                abUrl = "https://ab.example/ab_allot";
                // Missing AB resources are ignored. If the string lookup fails, the key stays null
                // and the version stays 0; if only the integer lookup fails, the key is set and
                // the version stays 0.
                try {
                    abAesKey = resources.getString(R.string.teemo_ab_aes_key);
                    abAesVersion = (byte) resources.getInteger(R.integer.teemo_ab_aes_version);
                } catch (Exception ignored) {
                }
            }
            TeemoLogger.info(TAG,
                             "Start with AppKey: %s%s",
                             appKey,
                             mode == null ? "" : " in mode " + mode);
        }

        /**
         * True once every required value is set and etVersion is positive.
         */
        @Override
        public boolean isInitialized() {
            // URLs and AB values are not checked, so settings can report ready without them.
            return !(TextUtils.isEmpty(appKey) || TextUtils.isEmpty(appPassword) ||
                   TextUtils.isEmpty(rsaKey) || etVersion <= 0);
        }
    }

    private static final String TAG = "TeemoContext";

    /**
     * Holder published by create and read by getInstance; it keeps the current context reachable
     * statically.
     */
    @SuppressLint("StaticFieldLeak")
    private static volatile TeemoHolder instance;

    private final Context context;

    private final AppSettings settings;

    private final StorageManager registry;

    private final boolean gdprEnabled;

    private final boolean internalMode;

    private final GidInfoSupplier gidInfoSupplier;

    @Nullable
    private final GidChangeListener gidChangeListener;

    private final TrackListener logSink;

    private final ListenerSetter pageCollector;

    private final ConfigSource stateStore;

    private final SwitchSource diagnostics;

    private final SwitcherController switcherController;

    private final Application.ActivityLifecycleCallbacks lifecycleCallbacks;

    private final NodeWalker<Event<IntentInfo>> sessionStream;

    private final NodeWalker<Event<IntentInfo>> eventStream;

    private final Converter<Activity, IntentInfo> activityStream;

    /**
     * Action handlers keyed by action name, consulted by handleAction.
     */
    private final HashMap<String, ActionHandler> handlers;

    private EventBus eventBus;

    /**
     * One flag per PrivacyControl, indexed by its ordinal.
     */
    private boolean[] privacyControls;

    /**
     * One level per SensitiveData, indexed by its ordinal; each value is an ordinal into
     * SensitiveDataControl.
     */
    int[] sensitiveLevels;

    private TeemoContext(final Builder builder) {
        context = builder.context;
        // GDPR state is read once at construction and not refreshed.
        gdprEnabled = GDPRManager.isInGdpr(context);
        internalMode = builder.internal;
        settings = new AppSettings(builder.extraParams);
        settings.dataEnabled = builder.sessionEnabled;
        // The three readers below share this StorageManager, so config stored through it is seen
        // by all of them.
        registry = new StorageManager(this);
        gidInfoSupplier = builder.gidInfoSupplier;
        gidChangeListener = builder.gidChangeListener;
        activityStream = builder.activityStream;
        sessionStream = builder.sessionStream;
        eventStream = builder.eventStream;
        logSink = builder.logSink;
        pageCollector = builder.pageCollector;
        stateStore = new RemoteConfigReader(registry);
        diagnostics = new SwitchConfigReader(registry);
        switcherController = new SwitcherController(registry, builder.cloudEnabled);
        lifecycleCallbacks = LifecycleCallbacksFactory.createCallbacks(this);
        handlers = new HashMap<>();
        // 隐私相关策略
        if (builder.privacyControls != null) {
            // Copied so later changes to the caller's array do not reach this context.
            privacyControls = Arrays.copyOf(builder.privacyControls, builder.privacyControls.length);
        } else {
            privacyControls = new boolean[PrivacyControl.values().length];
            // Without explicit controls, start from an array sized to PrivacyControl and let
            // PrivacyControl fill in its defaults.
            PrivacyControl.setDefaultPrivacyControls(privacyControls);
        }
        // 需要脱敏的内容
        if (builder.sensitiveLevels != null) {
            sensitiveLevels = Arrays.copyOf(builder.sensitiveLevels, builder.sensitiveLevels.length);
        } else {
            // All levels default to 0, so getSensitiveDataControl returns the first
            // SensitiveDataControl constant for every SensitiveData.
            sensitiveLevels = new int[SensitiveData.values().length];
        }
    }

    public static TeemoContext getInstance() {
        // When create has not run in this process but the content provider holds a hub, adopt that
        // hub as the holder. Returns null when neither exists.
        if (instance == null && EventContentProvider.instance != null) {
            instance = EventContentProvider.instance.contentHub;
        }
        return instance == null ? null : instance.getTeemo();
    }

    private static TeemoContext create(final Builder builder) {
        final TeemoContext teemo = new TeemoContext(builder);
        // The holder is published before the init thread starts, so getInstance can return this
        // context while it is still initializing.
        instance = builder.contentConfig;
        instance.setTeemo(teemo);

        if (EventContentProvider.instance != null) {
            EventContentProvider.instance.contentHub = instance;
        }

        // Follow-up handed to InitializerTask: it notifies the init callback, then gives the
        // switcher controller the bus's switcher registry and announces the process id to any
        // registered process observers.
        final Runnable initRunnable = new Runnable() {
            @Override
            public void run() {
                if (builder.initCallback != null) {
                    builder.initCallback.onInit(teemo);
                }
                final EventBus eventBus = teemo.getEventBus();
                teemo.switcherController.attach(eventBus.switcherEvents);
                eventBus.postProcessId();
            }
        };

        // Initialization runs off the calling thread, so build returns without waiting for it.
        new Thread(new InitializerTask(teemo, initRunnable), "MtAnalytics-init").start();

        return teemo;
    }

    public NodeWalker<Event<IntentInfo>> getEventStream() {
        return eventStream;
    }

    public Application.ActivityLifecycleCallbacks getLifecycleCallbacks() {
        return lifecycleCallbacks;
    }

    public ListenerSetter getPageCollector() {
        return pageCollector;
    }

    public TrackListener getLogSink() {
        return logSink;
    }

    public GidInfoSupplier getGidInfoSupplier() {
        return gidInfoSupplier;
    }

    @Nullable
    public GidChangeListener getGidChangeListener() {
        return gidChangeListener;
    }

    public ConfigSource getStateStore() {
        return stateStore;
    }

    public SwitchSource getDiagnostics() {
        return diagnostics;
    }

    @WorkerThread
    public EventBus getEventBus() {
        // Created on the first call and reused afterwards.
        if (eventBus == null) {
            eventBus = new EventBus();
        }
        return eventBus;
    }

    @MainThread
    public Bundle handleAction(TeemoContext teemo,
                               @NonNull String key,
                               @Nullable String namespace,
                               @Nullable Bundle params) {
        // An unknown key yields null rather than an error.
        ActionHandler handler = handlers.get(key);
        return handler == null ? null : handler.handle(teemo, key, namespace, params);
    }

    public interface ActionHandler {

        Bundle handle(TeemoContext teemo,
                      @NonNull String key,
                      @Nullable String namespace,
                      @Nullable Bundle params);
    }

    public SensitiveDataControl getSensitiveDataControl(SensitiveData sensitiveData) {
        // Maps the stored level for the given data kind to its control. Example: a level of 2
        // returns SensitiveDataControl.values()[2]; a level outside that range throws
        // ArrayIndexOutOfBoundsException.
        return SensitiveDataControl.values()[sensitiveLevels[sensitiveData.ordinal()]];
    }

    public boolean isPrivacyAllowed(PrivacyControl privacyControl) {
        return privacyControls[privacyControl.ordinal()];
    }

    /**
     * Switchers not limited to cloud control are answered by SwitcherController, which first
     * awaits its own initialization. Cloud-only APP_LIST and LOCATION come from the diagnostics
     * reader, and any other cloud-only switcher is off.
     */
    public boolean isSwitcherOn(Switcher switcher) {
        if (!switcher.isCloudControlOnly()) {
            return switcherController.isSwitcherEnabled(switcher);
        } else if (switcher == Switcher.APP_LIST) {
            return getDiagnostics().isAppListEnabled();
        } else if (switcher == Switcher.LOCATION) {
            return getDiagnostics().isGpsEnabled();
        } else {
            return false;
        }
    }

    public Context getContext() {
        return context;
    }

    @Override
    public void initialize() {
        // The registry is initialized before the switcher controller, which reads its config
        // through that registry.
        settings.initialize();
        registry.initialize();
        switcherController.initialize();
    }

    @Override
    public boolean isInitialized() {
        return settings.isInitialized() && registry.isInitialized() &&
               switcherController.isInitialized();
    }

    public boolean isGdprEnabled() {
        return gdprEnabled;
    }

    public boolean isImmediateDebug() {
        // The mode comes only from extraParams, so setups that load settings from resources never
        // report this.
        return "immediate_debug".equals(settings.mode);
    }

    public boolean isLocalDebug() {
        // Returns the Builder's sessionEnabled value, held in AppSettings.dataEnabled.
        return settings.dataEnabled;
    }

    public boolean isInternalTest() {
        return "internal_test".equals(settings.mode);
    }

    public boolean isInternal() {
        return internalMode;
    }

    public boolean isRestricted() {
        return false;
    }

    public String getAppKey() {
        return settings.appKey;
    }

    public String getAppPassword() {
        return settings.appPassword;
    }

    public short getEtVersion() {
        return settings.etVersion;
    }

    public String getRsaKey() {
        return settings.rsaKey;
    }

    public byte getDataVersion() {
        byte version = 9;
        return version;
    }

    @NonNull
    public StorageManager getRegistry() {
        return registry;
    }

    @NonNull
    public FileHelper getPrefsStorage() {
        // App-private directory named by TeemoEnv.dirName; unlike the files below, this one does
        // not depend on external storage.
        File parent = context.getDir(TeemoEnv.dirName, Context.MODE_PRIVATE);
        return new FileHelper(parent, "TeemoPrefs.mo");
    }

    @Nullable
    public FileHelper getTeemoDbFile() {
        // Null when external storage is not mounted or can't be read; the file name is the app key
        // with a .mo suffix.
        String path = TeemoEnv.StoragePaths.getTeemoDir();
        if (path == null) {
            return null;
        }
        return new FileHelper(new File(path), settings.appKey + ".mo");
    }

    @Nullable
    public FileHelper getSharePrefsFile() {
        // Null under the same external-storage conditions; the file name is fixed, not keyed by
        // the app key.
        String path = TeemoEnv.StoragePaths.getTeemoDir();
        if (path == null) {
            return null;
        }
        return new FileHelper(new File(path), "SharePrefs.mo");
    }

    @Nullable
    public FileHelper getLogFile() {
        // Same directory as the database file, named by the app key with a .log suffix.
        String path = TeemoEnv.StoragePaths.getTeemoDir();
        if (path == null) {
            return null;
        }
        return new FileHelper(new File(path), settings.appKey + ".log");
    }

    public String getGidRefreshUrl() {
        return settings.gidRefreshUrl;
    }

    public String getUploadUrl() {
        return settings.uploadUrl;
    }

    public String getCloudControlUrl() {
        // The template's %s receives the app key. Example: a template ending in app_key=%s with
        // key abc yields one ending in app_key=abc; a null or empty template gives an empty
        // string.
        return settings.cloudControlUrl == null || settings.cloudControlUrl.length() == 0 ? "" :
               String.format(settings.cloudControlUrl, getAppKey());
    }

    public String getEmergencyControlUrl() {
        // Same formatting as getCloudControlUrl, using the emergency template.
        return settings.emergencyControlUrl == null || settings.emergencyControlUrl.length() == 0 ?
               "" : String.format(settings.emergencyControlUrl, getAppKey());
    }

    public Converter<Activity, IntentInfo> getActivityStream() {
        return activityStream;
    }

    public NodeWalker<Event<IntentInfo>> getSessionStream() {
        return sessionStream;
    }

    public interface InitCallback {

        void onInit(TeemoContext teemo);
    }

    /**
     * Holds four observer registries, one per event type. Observers are added through the dispatch
     * methods, and subjects receive a registry through the subscribe methods, which call their
     * attach.
     */
    public static class EventBus {

        private final ObserverRegistry<Lifecycle> sdkEvents =
                new ObserverBroadcaster<Lifecycle>() {
                };

        private final ObserverRegistry<ValueListener> infoEvents =
                new ObserverBroadcaster<ValueListener>() {
                };

        private final ObserverRegistry<EventListener> processEvents =
                new ObserverBroadcaster<EventListener>() {
                };

        private final ObserverRegistry<SwitcherController.SwitcherEvent> switcherEvents =
                new ObserverBroadcaster<SwitcherController.SwitcherEvent>() {
                };

        private void postProcessId() {
            // Skipped when no process observers are registered; otherwise they receive one Event
            // carrying this process's pid as a string, delivered through the registry's proxy.
            if (processEvents.size() > 0) {
                Event processEvent =
                        new Event<>(String.valueOf(android.os.Process.myPid()));
                processEvents.getProxy().onEvent(processEvent);
            }
        }

        public void dispatchSwitcherEvent(SwitcherController.SwitcherEvent event) {
            // Adds the given object as an observer of the switcher registry, the same registry
            // handed to SwitcherController.attach during init.
            switcherEvents.addObserver(event);
        }

        public void dispatchSdkEvent(Lifecycle event) {
            sdkEvents.addObserver(event);
        }

        public void dispatchInfoEvent(ValueListener event) {
            infoEvents.addObserver(event);
        }

        public void subscribeSdkEvents(Subject<Lifecycle> subject) {
            // Hands the lifecycle registry to the subject through its attach method.
            subject.attach(sdkEvents);
        }

        public void dispatchProcessEvent(EventListener event) {
            processEvents.addObserver(event);
        }

        public void subscribeInfoEvents(Subject<ValueListener> subject) {
            subject.attach(infoEvents);
        }
    }
}
