/*
 * Snapshots privacy switches and runtime-permission grants as two JSON objects of "1"/"0" strings
 * and hands both, serialized, to EventStoreManager.setStates. The same refreshTask runs
 * synchronously in the constructor and again on the worker thread on each start call; stop does
 * nothing. Each object is filled while holding its own lock, so two refreshes running on different
 * threads don't interleave writes to the same object.
 */
package com.renvozo.library.analytics.sdk.collector;

import android.Manifest;

import com.renvozo.library.analytics.sdk.content.PrivacyControl;
import com.renvozo.library.analytics.sdk.content.SensitiveData;
import com.renvozo.library.analytics.sdk.content.SwitcherController;
import com.renvozo.library.analytics.sdk.content.Switcher;
import com.renvozo.library.analytics.sdk.content.TeemoContext;
import com.renvozo.library.analytics.sdk.db.EventStoreManager;
import com.renvozo.library.analytics.sdk.device.JsonUtil;
import com.renvozo.library.analytics.sdk.observer.Lifecycle;
import com.renvozo.library.analytics.sdk.permission.PermissionPolicy;
import com.renvozo.library.analytics.sdk.thread.ThreadManager;

import org.json.JSONObject;

public class PrivacyStateCollector implements SwitcherController.SwitcherEvent, Lifecycle {

    /**
     * Holds keys for the feature switchers and for every PrivacyControl and SensitiveData name;
     * the same object is overwritten on each refresh.
     */
    private final JsonUtil.JsonWrapper switchParams = JsonUtil.wrap(new JSONObject());
    /**
     * Four permission keys. If a check throws, its key keeps the value from the previous refresh,
     * or stays absent on the first.
     */
    private final JsonUtil.JsonWrapper permissionParams = JsonUtil.wrap(new JSONObject());
    public PrivacyStateCollector() {
        // Runs once, synchronously, during construction so the states are set before start is
        // called. start later refreshes them on the worker thread.
        refreshTask.run();
    }

    @Override
    public void start() {
        ThreadManager.getInstance().post(refreshTask);
    }

    @Override
    public void stop() {

    }

    /**
     * Although declared after the constructor, this field initializer runs before the constructor
     * body, so refreshTask is already set when the constructor calls it.
     */
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            TeemoContext context = TeemoContext.getInstance();
            // With no TeemoContext instance nothing is updated and setStates is not called.
            if (context == null) {
                return;
            }
            synchronized (switchParams) {
                switchParams.put("s_app_list", context.isSwitcherOn(Switcher.APP_LIST) ? "1" : "0");
                switchParams.put("s_gps", context.isSwitcherOn(Switcher.LOCATION) ? "1" : "0");
                switchParams.put("s_wifi", context.isSwitcherOn(Switcher.WIFI) ? "1" : "0");
                switchParams.put("s_network", context.isSwitcherOn(Switcher.NETWORK) ? "1" : "0");
                switchParams.put("s_auto_location", context.isLocalDebug() ? "1" : "0");

                PrivacyControl[] privacyControls = PrivacyControl.values();
                for (int i = 0; i < privacyControls.length; i++) {
                    switchParams.put(privacyControls[i].getName(), context.isPrivacyAllowed(privacyControls[i]) ? "1" : "0");
                }

                SensitiveData[] sensitiveData = SensitiveData.values();
                for (int i = 0; i < sensitiveData.length; i++) {
                    // Stores the ordinal of the control value returned for each item, so the first
                    // enum constant becomes "0" and reordering that enum changes the stored
                    // values.
                    switchParams.put(sensitiveData[i].getName(), String.valueOf(context.getSensitiveDataControl(sensitiveData[i]).ordinal()));
                }
            }
            synchronized (permissionParams) {
                // Each permission check has its own try, so one failure still lets the other three
                // run.
                try {
                    permissionParams.put("p_sdcard", PermissionPolicy.isGranted(context.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) ? "1" : "0");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    permissionParams.put("p_imei", PermissionPolicy.isGranted(context.getContext(), Manifest.permission.READ_PHONE_STATE) ? "1" : "0");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    permissionParams.put("p_wifi", PermissionPolicy.isGranted(context.getContext(), Manifest.permission.ACCESS_WIFI_STATE) ? "1" : "0");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    permissionParams.put("p_location", PermissionPolicy.isGranted(context.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) ? "1" : "0");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Called after both locks are released, with the current serialized contents of each
            // object.
            EventStoreManager.setStates(switchParams.toString(), permissionParams.toString());
        }
    };


}
