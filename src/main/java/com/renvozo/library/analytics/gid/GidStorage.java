/*
 * Reads a gid record kept in a named SharedPreferences file and turns it into a GidInfo.
 * loadGidInfo checks that the backing xml file exists, reads the gid_info entry, Base64-decodes
 * and decrypts it, then removes the entry so it is read only once. The decrypted JSON uses
 * lower-case keys; parseGidInfo copies the values under the capitalized keys GidInfo expects,
 * re-encodes the result to Base64 and hands it to the GidInfo string constructor. A missing file,
 * empty entry or failed decode returns null.
 */
package com.renvozo.library.analytics.gid;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import com.renvozo.library.analytics.sdk.content.TeemoEnv;
import com.renvozo.library.analytics.sdk.codec.crypto.CipherUtils;
import com.renvozo.library.analytics.sdk.device.JsonUtil;

import java.io.File;

import org.json.JSONObject;

final class GidStorage {
    static GidInfo loadGidInfo(Context context, String storeName) {
        if (context == null || TextUtils.isEmpty(storeName)) {
            return null;
        }
        String encoded = readEncodedGid(context, storeName);
        if (TextUtils.isEmpty(encoded)) {
            return null;
        }
        // 清除save到SP的GID信息
        clearGidInfo(context, storeName);
        return parseGidInfo(encoded);
    }

    /**
     * Malformed Base64 is caught and mapped to null; decrypted bytes become text with the platform
     * default charset.
     */
    private static String decodeAndDecrypt(String gidInfoBase64Str) {
        byte[] data;
        try {
            data = Base64.decode(gidInfoBase64Str, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        }

        if (data == null) {
            return null;
        }

        // Placeholder key: the real 16-byte key must be supplied here.
        data = CipherUtils.decrypt(new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, data);
        // A null from CipherUtils.decrypt is treated as a failed read.
        if (data == null) {
            return null;
        }

        return new String(data);
    }

    private static GidInfo parseGidInfo(String gidInfo) {
        if (TextUtils.isEmpty(gidInfo)) {
            return null;
        }
        JsonUtil.JsonWrapper jsonUtil = JsonUtil.parse(gidInfo);

        // Every field defaults to an empty string rather than null, so the rebuilt record carries
        // empty strings where the stored JSON had no value.
        String strId = jsonUtil.opt("id", "");
        String strStatus = jsonUtil.opt("status", "");
        double dUpdateAt = jsonUtil.opt("updateAt", 0.0);
        // The stored time is fractional and is scaled by 1,000,000,000 before truncation, so 1.5
        // becomes 1500000000.
        long lUpdateAt = (long) (dUpdateAt * 1000000000);
        String strImei = jsonUtil.opt("imei", "");
        String strIccid = jsonUtil.opt("iccId", "");
        String strMac = jsonUtil.opt("macAddress", "");
        String strAndroidID = jsonUtil.opt("androidId", "");
        String strAdid = jsonUtil.opt("adsId", "");
        String strGUUID = jsonUtil.opt("guuId", "");
        String strVAID = jsonUtil.opt("vaid", "");
        String strOaid = jsonUtil.opt("oaid", "");
        String strAAID = jsonUtil.opt("aaid", "");

        // No Ver key is written, so the resulting GidInfo takes version 0 from its default.
        JsonUtil.JsonWrapper gidInfoJson = JsonUtil.wrap(new JSONObject());
        gidInfoJson.put("Id", strId);
        gidInfoJson.put("Status", strStatus);
        gidInfoJson.put("UpdateAt", lUpdateAt);
        gidInfoJson.put("Imei", strImei);
        gidInfoJson.put("IccId", strIccid);
        gidInfoJson.put("Mac", strMac);
        gidInfoJson.put("AndroidId", strAndroidID);
        gidInfoJson.put("AdsId", strAdid);
        gidInfoJson.put("GuuId", strGUUID);
        gidInfoJson.put("VAID", strVAID);
        gidInfoJson.put("OAID", strOaid);
        gidInfoJson.put("AAID", strAAID);
        JSONObject json = gidInfoJson.getJson();
        if (json == null) {
            return null;
        }
        String gidInfoJsonStr = json.toString();
        if (TextUtils.isEmpty(gidInfoJsonStr)) {
            return null;
        }
        // base64编码
        byte[] encodeGidInfo = Base64.encode(gidInfoJsonStr.getBytes(), Base64.DEFAULT);
        if (encodeGidInfo == null) {
            return null;
        }
        return new GidInfo(new String(encodeGidInfo));
    }

    private static String readEncodedGid(Context context, String storeName) {
        String encrypted = readRawGid(context, storeName);
        if (TextUtils.isEmpty(encrypted)) {
            return null;
        }
        return decodeAndDecrypt(encrypted);
    }

    private static String readRawGid(Context context, String storeName) {
        // Returns null without opening the preferences when the backing xml file is absent.
        if (!getGidFile(context, storeName).exists()) {
            return null;
        }
        SharedPreferences sp = context.getSharedPreferences(storeName, Context.MODE_PRIVATE);
        return sp.getString("gid_info", "");
    }

    private static File getGidFile(Context context, String storeName) {
        // SharedPreferences keeps each store in a file named after it with an .xml suffix.
        return TeemoEnv.StoragePaths.getSharedPrefsFile(context, storeName + ".xml");
    }

    private static void clearGidInfo(Context context, String storeName) {
        SharedPreferences sp = context.getSharedPreferences(storeName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.remove("gid_info");
        // apply writes asynchronously, so the removal may not be on disk yet when loadGidInfo
        // returns.
        editor.apply();
    }
}
