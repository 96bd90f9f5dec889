/*
 * Keeps the device's gid current. getGidInfo returns the record cached in a weak reference, or
 * decoded from the registry, and may call requestGidUpdate, which checks GDPR, permission and
 * privacy switches, the record's version, an in-progress flag and a ten-second throttle before
 * posting a new instance's updater to ThreadManager. The updater waits for an Android id, retrying
 * up to three times with growing delays; updateGid then snapshots the local and current info, asks
 * needUpdate whether a refresh is due and posts a request built by GidPacketCodec. Depending on
 * the response status, the new record is saved, cleared or the request is retried. Static fields
 * hold the cache, throttle and retry count shared by all instances.
 */
package com.renvozo.library.analytics.gid;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.renvozo.library.analytics.sdk.contract.Callbacks.GidChangeListener;
import com.renvozo.library.analytics.sdk.contract.Callbacks.GidInfoResult;
import com.renvozo.library.analytics.sdk.contract.Callbacks.GidInfoSupplier;
import com.renvozo.library.analytics.sdk.content.PrivacyControl;
import com.renvozo.library.analytics.sdk.content.TeemoContext;
import com.renvozo.library.analytics.sdk.device.DeviceUtil;
import com.renvozo.library.analytics.sdk.network.HttpClient;
import com.renvozo.library.analytics.sdk.network.HttpClientFactory;
import com.renvozo.library.analytics.sdk.logging.TeemoLogger;
import com.renvozo.library.analytics.sdk.permission.PermissionPolicy;
import com.renvozo.library.analytics.sdk.storage.StorageKey;
import com.renvozo.library.analytics.sdk.thread.ThreadManager;

import java.lang.ref.WeakReference;

public class GidUpdater {
    /**
     * Held weakly so the decoded record can be collected; saveGidInfo nulls it so the next read
     * decodes the registry again.
     */
    private static WeakReference<GidInfo> cachedGidInfo;
    private static String adsId;
    /**
     * updating and lastActiveTime are static, so the in-progress guard and the throttle apply
     * across all instances and contexts.
     */
    private static boolean updating = false;
    private static long lastActiveTime = 0;
    private static final GidInfoSupplier gidInfoSupplier = new GidInfoSupplier() {
        @Override
        public GidInfoResult getGidInfo(TeemoContext context, boolean updateRequired) {
            // A refresh is requested only when the caller asks for one and the context reports
            // itself internal.
            return GidUpdater.getGidInfo(context, updateRequired && context.isInternal());
        }
    };
    private static int updateCount = 0;
    private final TeemoContext sdkContext;
    private GidInfo currentGidInfo;
    private GidInfo localGidInfo;
    /**
     * Extra posts allowed when the server answers status 100; prepareGidInfo resets it to 1 before
     * each run.
     */
    private int retryCount = 1;

    private GidUpdater(@NonNull TeemoContext context) {
        sdkContext = context;
    }

    public static GidInfo getGidInfo(TeemoContext context, boolean refreshRequired) {
        // The cached record is returned even when a refresh is triggered; the refresh runs later
        // on ThreadManager, so a new gid shows up only on a later call or through the change
        // listener.
        GidInfo current = getCachedGidInfo(context);
        if (refreshRequired) {
            requestGidUpdate(context);
        }
        return current;
    }

    public static GidInfoSupplier getGidInfoSupplier() {
        return gidInfoSupplier;
    }

    private void saveGidInfo(@Nullable final GidInfo info) {
        // A null info stores null under the gid key, which the next getCachedGidInfo decodes into
        // an empty record.
        String gidString = info == null ? null : info.encode();
        sdkContext.getRegistry().put(StorageKey.gid, gidString);
        cachedGidInfo = null;
        GidChangeListener gidChangeListener = sdkContext.getGidChangeListener();
        if (gidChangeListener != null) {
            // The listener runs on the thread executing the updater and receives the saved record,
            // or null when it was cleared.
            gidChangeListener.onGidChanged(info);
        }
    }

    public static void requestGidUpdate(TeemoContext context) {
        if (context.isGdprEnabled()) {
            return;
        }
        if (PermissionPolicy.canRefresh(context, "GidHelper")
                && context.isPrivacyAllowed(PrivacyControl.C_GID)
                && context.isPrivacyAllowed(PrivacyControl.C_GID_STATUS)) {
            GidInfo local = getCachedGidInfo(context);

            // With serverVersion 1, only a local record whose Ver exceeds 1 cancels the refresh;
            // records stamped by update carry 1 and ones without Ver carry 0.
            int serverVersion = 1;
            if (local.getVersion() > serverVersion) {
                TeemoLogger.info("GidHelper", "Cancel refresh current version(%s) less than local(%s).", serverVersion, local.getVersion());
                return;
            }
            if (updating) {
                return;
            }
            // A request within 10,000 ms of the last start or finish is dropped, so a request
            // 5,000 ms after one is skipped and one 12,000 ms after proceeds.
            if (System.currentTimeMillis() - lastActiveTime < 10 * 1000) {
                return;
            }
            // Stamping here, before the task runs, makes a burst of calls post only one task.
            lastActiveTime = System.currentTimeMillis();
            ThreadManager.getInstance().post(new GidUpdater(context).updater);
        }
    }

    @NonNull
    private static GidInfo getCachedGidInfo(TeemoContext context) {
        WeakReference<GidInfo> local = cachedGidInfo;
        if (local != null) {
            GidInfo cached = local.get();
            if (cached != null) {
                return cached;
            }
        }

        String encodeGid = context.getRegistry().get(StorageKey.gid);
        GidInfo gidInfo = new GidInfo(encodeGid);
        cachedGidInfo = new WeakReference<>(gidInfo);
        return gidInfo;
    }

    static String getAdsId() {
        return adsId;
    }

    private boolean prepareGidInfo() {
        // localGidInfo is the stored record and currentGidInfo a fresh device snapshot; needUpdate
        // and GidPacketCodec compare the two.
        localGidInfo = getCachedGidInfo(sdkContext);
        TeemoLogger.warn("GidHelper", "mLocalGidInfo -> " + localGidInfo);
        currentGidInfo = new GidInfo(sdkContext);
        TeemoLogger.warn("GidHelper", "mCurGidInfo -> " + currentGidInfo);
        retryCount = 1;
        return true;
    }

    /**
     * Returns false only for status 202, telling updateGid to run the updater again; every other
     * outcome, including an empty request, no response body or an unparseable response, returns
     * true and ends the run.
     */
    private boolean postGidRequest() {
        TeemoLogger.info("GidHelper", "Post: started.");
        TeemoContext context = this.sdkContext;
        GidPacketCodec packetCodec = new GidPacketCodec(sdkContext, currentGidInfo, localGidInfo);
        byte[] requestData = packetCodec.buildRequestData();
        if (requestData == null || requestData.length == 0) {
            TeemoLogger.warn("GidHelper", "Post: failed build request data.");
            // invalid none data request.
            // don't post data.
            return true;
        }
        TeemoLogger.debug("GidHelper", "Post: request data len:" + requestData.length);
        String url = context.getGidRefreshUrl();
        HttpClient.HttpResponse response = HttpClientFactory.createClient(url).post(url, requestData);
        // Download the server response.
        byte[] responseData = response.getBody();
        if (responseData == null) {
            TeemoLogger.warn("GidHelper", "Post: h ttp response data is null. code:" + response.getCode());
            // Receive response error.
            return true;
        }

        TeemoLogger.debug("GidHelper", "Post: http response code:" + response.getCode());

        // Decode the response to object.
        GidInfo respResult;
        try {
            // Any exception while decoding is handled like an unparseable body.
            respResult = packetCodec.parseResponse(responseData);
        } catch (Exception e) {
            e.printStackTrace();
            respResult = null;
        }

        if (respResult == null) {
            TeemoLogger.warn("GidHelper", "Post: http response data parse error, length=" + responseData.length);
            // Decode error response.
            return true;
        }

        int gidStatus = respResult.getStatus();
        TeemoLogger.debug("GidHelper", "Post: http response gid status:" + gidStatus);
        switch (gidStatus) {
            // Retries recursively while retryCount stays non-negative: starting at 1 it drops to 0
            // and retries, then to -1 and stops, so one run posts at most twice.
            case 100:
                retryCount--;
                if (retryCount >= 0) {
                    TeemoLogger.info("GidHelper", "Post: server error, try again with count:" + retryCount);
                    return postGidRequest();
                }
                TeemoLogger.info("GidHelper", "Post: server error, do stop.");
                return true;
            // After clearing, the next run finds an empty local gid, so needUpdate reports it
            // missing and a request goes out.
            case 202:
                // Clear local device id.
                saveGidInfo(null);
                TeemoLogger.info("GidHelper", "Post: cleared local info and try again.");
                return false;
            // The decoded response becomes the new local record and is passed to the change
            // listener.
            case 1:
            case 2:
                // Update local.
                saveGidInfo(respResult);
                TeemoLogger.debug("GidHelper", "Post: updated local info:" + respResult.toString());
                break;
            // Any other status leaves the stored record untouched.
            default:
                TeemoLogger.warn("GidHelper", "Post: other error, do self~~");
                break;
        }
        return true;
    }

    private void updateGid() {
        // Prepare to update.
        if (!prepareGidInfo()) {
            TeemoLogger.warn("GidHelper", "Gid prepare Failed.");
            // Prepare failed.
            return;
        }

        // Check need to update.
        if (!needUpdate()) {
            TeemoLogger.info("GidHelper", "Gid need not update on check.");
            // Need not to update.
            return;
        }

        // Start to update.
        if (!postGidRequest()) {
            TeemoLogger.warn("GidHelper", "Gid update Failed! try the second refresh.");
            // Runs on the same thread, repeating the Android id check and the full prepare after
            // status 202 cleared the record.
            updater.run();
        } else {
            TeemoLogger.info("GidHelper", "Gid update completed.");
        }
    }

    private Runnable updater = new Runnable() {
        @Override
        public void run() {
            TeemoLogger.debug("GidHelper", "Gid updater started with LAST_ACTIVE_TIME:" + lastActiveTime);
            String androidId = DeviceUtil.DeviceIdentifier.getAndroidId(sdkContext.getContext(), null);
            // An empty Android id schedules a new updater after updateCount seconds (1, 2, then 3
            // s); on the fourth miss updateCount resets to 0 and the gid update goes ahead without
            // it.
            if (androidId == null || androidId.equals("")) {
                if (updateCount < 3) {
                    updateCount++;
                    // The attempt count is also written to the registry on each retry.
                    sdkContext.getRegistry().put(StorageKey.androidUpdateCount, String.valueOf(updateCount));
                    TeemoLogger.warn("GidHelper", "mUpdater Android id == null updateCount = " + updateCount + "delayTime = " + updateCount * 1000);
                    ThreadManager.getInstance().postDelayed(new GidUpdater(sdkContext).updater, updateCount * 1000);
                } else {
                    // 连续三次取不到Android id就放弃，继续更新gid
                    updateCount = 0;
                }
            } else {
                updateCount = 0;
                // The registry copy is written only when the Android id differs from the stored
                // one.
                if (!androidId.equals(sdkContext.getRegistry().get(StorageKey.oAndroidId))) {
                    sdkContext.getRegistry().put(StorageKey.oAndroidId, androidId);
                }
                TeemoLogger.warn("GidHelper", "mUpdater Android id != null updateCount = " + updateCount);
            }

            // updateCount is 0 only when an Android id was found or the retries ran out; otherwise
            // a delayed updater is pending and this run does nothing more.
            if (updateCount == 0) {
                // updating blocks requestGidUpdate while updateGid runs, and stamping
                // lastActiveTime again afterwards makes the ten-second throttle count from the end
                // of the run.
                updating = true;
                lastActiveTime = System.currentTimeMillis();
                updateGid();
                updating = false;
                lastActiveTime = System.currentTimeMillis();
            }
        }
    };

    /**
     * True when the local gid is empty, older than the threshold, or the device identifiers differ
     * as judged by GidPacketCodec.isInfoChanged; with the 24-hour threshold a record updated 25
     * hours ago is refreshed.
     */
    boolean needUpdate() {
        TeemoContext context = getSdkContext();
        TeemoLogger.info("GidHelper", "Check: started with ads:" + getAdsId());

        String msg;
        GidInfo local = getLocalGidInfo();
        if (TextUtils.isEmpty(local.getGid())) {
            msg = "Check: not find!";
        } else {
            // Check times.
            long threshold;
            if (context.isInternalTest()) {
                // Internal updates every 5 minutes, 5 * 60 * 1000.
                threshold = 300000;
            } else {
                // Default updates every 24 hours, 24 * 60 * 60 * 1000.
                threshold = 86400000;
            }

            long localUpdateAt = local.getUpdateAt();
            // A record with a gid but updateAt 0 counts as timed out.
            if (System.currentTimeMillis() - localUpdateAt > threshold) {
                msg = "Check: timed out!";
            } else {
                // Check info changed.
                if (GidPacketCodec.isInfoChanged(getCurrentGidInfo(), local)) {
                    msg = "Check: device changed!";
                } else {
                    // Don't need to update.
                    return false;
                }
            }
        }
        TeemoLogger.info("GidHelper", msg);
        return true;
    }

    TeemoContext getSdkContext() {
        return sdkContext;
    }

    GidInfo getCurrentGidInfo() {
        return currentGidInfo;
    }

    GidInfo getLocalGidInfo() {
        return localGidInfo;
    }
}
