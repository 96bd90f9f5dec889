package com.renvozo.library.analytics.core.provider;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.renvozo.library.analytics.sdk.content.TeemoContext;
import com.renvozo.library.analytics.sdk.db.EventStoreManager;
import com.renvozo.library.analytics.sdk.device.StringUtil;
import com.renvozo.library.analytics.sdk.model.EventInfo;
import com.renvozo.library.analytics.sdk.logging.TeemoLogger;
import com.renvozo.library.analytics.sdk.storage.StorageKey;

import java.util.Map;

public class DefaultLaunchRecorder implements LaunchRecorder {

    private long lastLaunchTime = -1;

    @NonNull
    private String resolveSource(String intent) {
        if (TextUtils.isEmpty(intent)) {
            return "";
        }
        Map<String, String> values = StringUtil.queryToMap(intent);
        if (values.size() == 0) {
            return "";
        }
        String data = values.get("data");
        if (!TextUtils.isEmpty(data)) {
            // 存在 data 字段，解析 data，根据其中字段构建 source
            Uri uri = Uri.parse(data);
            String source = SourceIdBuilder.buildSourceId(uri);
            if (!TextUtils.isEmpty(source)) {
                return source;
            }
        }

        String action = values.get("action");
        if (TextUtils.isEmpty(action)) {
            return "";
        }
        String category = values.get("categories");
        boolean isMainCategory = Intent.ACTION_MAIN.equals(action)
                && category != null
                && category.contains(Intent.CATEGORY_LAUNCHER);
        if (isMainCategory) {
            // 常规启动
            return "";
        } else if (Intent.ACTION_MAIN.equals(action)) {
            return "";
        }
        return "";
    }

    private void saveLaunchTime(long now) {
        lastLaunchTime = now;
        TeemoContext.getInstance().getRegistry().put(StorageKey.lastTimeLaunchStarted, now);
    }

    private boolean isFirstLaunch() {
        final SharedPreferences preferences = TeemoContext.getInstance().getRegistry().getPreferences();
        boolean result = preferences.getBoolean("ApkFirstLaunch", true);
        if (result) // 第一次打开则打上标记
            preferences.edit().putBoolean("ApkFirstLaunch", false).apply();
        return result;
    }

    private long getLastLaunchTime() {
        if (lastLaunchTime == -1) {
            lastLaunchTime = TeemoContext.getInstance().getRegistry().get(StorageKey.lastTimeLaunchStarted).longValue();
            if (lastLaunchTime == 0) {
                final SharedPreferences mPrefer = TeemoContext.getInstance().getRegistry().getPreferences();
                lastLaunchTime = mPrefer.getLong("LastLaunchStartTime", 0L);
            }
        }
        return lastLaunchTime;
    }

    @Override
    public long recordLaunchStart(boolean isCold, boolean isFirstStart, long startTime, String intent, String source, ContentValues values) {
        int isFirstLaunch;
        if (isCold && isFirstLaunch()) {
            isFirstLaunch = 1;
        } else {
            isFirstLaunch = 0;
        }
        String exposeSource;
        if (source == null) {
            exposeSource = resolveSource(intent);
            TeemoLogger.debug("LaunchCollector", "SourceBuild: [%s] to [%s]", intent, exposeSource);
        } else {
            TeemoLogger.debug("LaunchCollector", "SourceBuild: [%s]", source);
            exposeSource = source;
        }

        EventInfo infoBuilder = new EventInfo.EventInfoBuilder()
                .setEventId("app_start")
                .setTime(startTime).setEventType(1)
                .setEventSource(1)
                .putContentValues(values)
                .putParam("first_start", isFirstStart ? "1" : "0")
                .putParam("first_launch", isFirstLaunch == 1 ? "1" : "0")
                .putParam("launch_type", isCold ? "0" : "1")
                .putParam("last_upload_time", String.valueOf(getLastLaunchTime()))
                .putParam("$launch_source", exposeSource)
                .build();
        saveLaunchTime(startTime);
        return EventStoreManager.insertEvent(TeemoContext.getInstance().getContext(), infoBuilder);
    }

    @Override
    public long recordLaunchEnd(boolean isCold, long stopTime, String intent, ContentValues values) {
        EventInfo stopInfoBuilder = new EventInfo.EventInfoBuilder()
                .setEventId("app_end")
                .setDuration(stopTime - lastLaunchTime)
                .setTime(stopTime).setEventType(1)
                .setEventSource(1)
                .putContentValues(values)
                .putParam("end_type","0")
                .build();
        return EventStoreManager.insertEvent(TeemoContext.getInstance().getContext(), stopInfoBuilder);
    }

    public static final class SourceIdBuilder {
        public static String buildSourceId(Uri data) {
            if (data != null) {
                String sourceType = data.getQueryParameter("source_type");
                String originAppKey = data.getQueryParameter("origin_app_key");
                String sourcePositionId = data.getQueryParameter("position_id");
                String creativeId = data.getQueryParameter("creative_id");
                if (TextUtils.isEmpty(originAppKey) || TextUtils.isEmpty(sourcePositionId) || TextUtils.isEmpty(creativeId)) {
                    // 其中一项为空，就认为失败
                    return null;
                }
                return joinSourceParts(TextUtils.isEmpty(sourceType) ? "0" : sourceType,
                        originAppKey, sourcePositionId, creativeId);
            }
            return null;
        }

        public static String joinSourceParts(String sourceType, String originAppKey, String sourcePositionId, String creativeId) {
            return "" + ((sourceType == null || sourceType.length() == 0) ? "0" : sourceType) +
                    '\u0007' +
                    originAppKey +
                    '\u0007' +
                    sourcePositionId +
                    '\u0007' +
                    creativeId;
        }
    }
}
