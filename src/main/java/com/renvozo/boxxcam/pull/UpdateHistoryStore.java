/*
 * Keeps the most recent update offer as a Parcelable under one MMKV key; each save replaces the
 * previous record. SilentUpdateProcessor treats a null result from getHistory as no history.
 */
package com.renvozo.boxxcam.pull;

import com.tencent.mmkv.MMKV;

public class UpdateHistoryStore {
    public static UpdateHistory getHistory() {
        return MMKV.defaultMMKV().decodeParcelable("update history", UpdateHistory.class);
    }
    public static void saveHistory(UpdateHistory data) {
        MMKV.defaultMMKV().encode("update history", data);
    }
}
