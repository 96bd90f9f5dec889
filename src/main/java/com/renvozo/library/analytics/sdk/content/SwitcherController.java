/*
 * Decides whether each Switcher is on, using a JSON object kept in StorageManager under
 * StorageKey.switcher. initialize loads that JSON, or builds a default object when none is stored,
 * before the base initializer runs, and isInitialized holds once a config object exists. Each
 * isSwitcherEnabled call first awaits initialization, then reloads if the stored text differs from
 * the text last loaded, so a newly stored config takes effect on the next query.
 */
package com.renvozo.library.analytics.sdk.content;

import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import com.renvozo.library.analytics.sdk.device.JsonUtil;
import com.renvozo.library.analytics.sdk.device.StringUtil;
import com.renvozo.library.analytics.sdk.observer.ObserverRegistry;
import com.renvozo.library.analytics.sdk.observer.Subject;
import com.renvozo.library.analytics.sdk.storage.StorageKey;
import com.renvozo.library.analytics.sdk.storage.StorageManager;
import com.renvozo.library.analytics.sdk.thread.BaseInitializer;
import com.renvozo.library.analytics.sdk.thread.Initializer;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public class SwitcherController extends BaseInitializer implements Initializer,
                                                                   Subject<SwitcherController.SwitcherEvent> {

    /**
     * Parsed config read by isSwitcherEnabled; loadSwitchers replaces it as a whole, and it is
     * null until the first load.
     */
    private volatile JsonUtil.JsonWrapper switcherConfig;

    private volatile Set<String> enabledSwitchers = new HashSet();

    /**
     * Raw JSON text behind switcherConfig, compared with the stored text to detect changes.
     */
    private volatile String cachedJson;

    private ObserverRegistry<SwitcherEvent> dispatcher;

    private final StorageManager settings;

    private final boolean networkAllowed;

    SwitcherController(@NonNull StorageManager settings, boolean networkAllowed) {
        this.settings = settings;
        this.networkAllowed = networkAllowed;
    }

    public interface SwitcherEvent {}

    /**
     * Default used when a switcher's key is absent from the config: only NETWORK can default to
     * on, and only when network use was allowed at construction.
     */
    private boolean isNetworkAllowed(Switcher switcher) {
        if (switcher == Switcher.NETWORK) {
            return networkAllowed;
        }
        return false;
    }

    @WorkerThread
    private void refreshIfChanged() {
        String json = settings.get(StorageKey.switcher);
        // An empty store leaves the current config as it is, so defaults built by loadSwitchers
        // stay until a config is stored.
        if (TextUtils.isEmpty(json)) {
            return;
        }
        if (!StringUtil.equalsOrBothEmpty(json, cachedJson)) {
            loadSwitchers();
        }
    }

    @Override
    public void attach(ObserverRegistry<SwitcherEvent> dispatcher) {
        this.dispatcher = dispatcher;
    }

    boolean isConfigMissing() {
        return switcherConfig == null;
    }

    boolean isSwitcherEnabled(@NonNull Switcher switcher) {
        awaitInitialized();
        refreshIfChanged();
        // Read into a local once so a concurrent reload can't swap the config in the middle of the
        // expression. Example: with networkAllowed true and no NETWORK key in the JSON, NETWORK
        // resolves to true, while LOCATION resolves to false.
        JsonUtil.JsonWrapper config = switcherConfig;
        return enabledSwitchers.contains(switcher.getName()) ||
               config.opt(switcher.getName(), isNetworkAllowed(switcher));
    }

    @WorkerThread
    void loadSwitchers() {
        String json = settings.get(StorageKey.switcher);
        JsonUtil.JsonWrapper jsonConfig;
        if (TextUtils.isEmpty(json)) {
            // No stored config, so build one with NETWORK set to networkAllowed and LOCATION, WIFI
            // and APP_LIST set to false.
            jsonConfig = JsonUtil.wrap(new JSONObject());
            jsonConfig.put(Switcher.NETWORK.getName(), isNetworkAllowed(Switcher.NETWORK));
            jsonConfig.put(Switcher.LOCATION.getName(), isNetworkAllowed(Switcher.LOCATION));
            jsonConfig.put(Switcher.WIFI.getName(), isNetworkAllowed(Switcher.WIFI));
            jsonConfig.put(Switcher.APP_LIST.getName(), isNetworkAllowed(Switcher.APP_LIST));
            cachedJson = jsonConfig.toString();
        } else {
            cachedJson = json;
            jsonConfig = JsonUtil.parse(cachedJson);
        }

        switcherConfig = jsonConfig;
    }

    @Override
    public void initialize() {
        loadSwitchers();
        super.initialize();
    }

    @Override
    public boolean isInitialized() {
        return !isConfigMissing();
    }
}
