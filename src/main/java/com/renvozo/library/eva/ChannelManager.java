/*
 * Builds the channel configuration once per process and answers channel queries from it. Entries
 * come first from the XML asset, then from the JSON payload in the installed APK's signing block,
 * so payload keys override asset keys of the same name. Whether the payload needs a valid
 * signature depends on a resource flag. The map is cached in configCache and wrapped in the
 * ChannelConfig held in channelSource.
 */
package com.renvozo.library.eva;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public final class ChannelManager {

    private static final Object lock = new Object();
    /**
     * Volatile so the double-checked load in loadChannelConfig publishes a complete map.
     */
    private static volatile Map<String, Object> configCache;

    private static ChannelSource channelSource;


    @Nullable
    public static String getChannel(@NonNull final Context context) {
        return getChannelSource(context).getChannel();
    }

    @NonNull
    public static ChannelSource getChannelSource(@NonNull final Context context) {
        // Always passes true, so verification is decided only by the eva_is_verify resource.
        return getOrCreateChannelSource(context, true);
    }

    @NonNull
    private static ChannelSource getOrCreateChannelSource(@NonNull final Context context, final boolean isVerify) {
        if (channelSource == null) {
            final Map<String, Object> channelConfig = loadChannelConfig(context, isVerify);
            channelSource = new ChannelConfig(channelConfig);
        }
        return channelSource;
    }

    private static Map<String, Object> loadChannelConfig(@NonNull Context context, boolean isVerify) {
        if (configCache == null) {
            synchronized (lock) {
                if (configCache == null) {
                    final HashMap<String, Object> channelConfig = new HashMap<>();
                    try {
                        ChannelReader.loadAssetConfig(context, channelConfig);
                        // The APK file this app runs from; if it is missing or can't be read, only
                        // the asset entries are used.
                        File file = new File(context.getPackageResourcePath());
                        if (file.exists() && file.canRead()) {
                            if (isVerifyEnabled(context, isVerify)) {
                                ChannelReader.loadSignedPayload(context, file, channelConfig);
                            } else {
                                ChannelReader.loadPayloadConfig(file, channelConfig);
                            }
                        }

                    } catch (Exception e) {
                        Log.e("Eva", "getChannelConfig failed.", e);
                    }

                    // Set even after a failure, so whatever was loaded before the exception is
                    // cached and loading is not retried.
                    configCache = channelConfig;
                }
            }
        }

        return configCache;
    }

    private static boolean isVerifyEnabled(Context context, boolean isVerify) {
        if (!isVerify) {
            return false;
        }

        //读取资源中的标记值
        return context.getResources().getBoolean(R.bool.eva_is_verify);
    }

}
