/*
 * Builds the encrypted request packet for a gid lookup and parses the signed reply to it. The
 * constructor draws a random AES key and takes a snapshot of the app key, the RSA public key,
 * device info and the update count. buildRequestData encrypts the JSON body with that key, signs
 * it with MD5 over a timestamp, RSA-wraps the key into the header and puts a 7-byte prefix in
 * front of it all. parseResponse decrypts with the same AES key, so a reply can only be parsed by
 * the instance that built its request; the result is written into the current GidInfo passed to
 * the constructor.
 */
package com.renvozo.library.analytics.gid;

import android.content.Context;
import android.os.Build;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.renvozo.library.analytics.sdk.content.TeemoContext;
import com.renvozo.library.analytics.sdk.codec.crypto.CipherUtils;
import com.renvozo.library.analytics.sdk.codec.crypto.RsaUtils;
import com.renvozo.library.analytics.sdk.device.HexUtil;
import com.renvozo.library.analytics.sdk.device.JsonUtil;
import com.renvozo.library.analytics.sdk.device.Md5Util;
import com.renvozo.library.analytics.sdk.device.StringUtil;
import com.renvozo.library.analytics.sdk.device.DeviceUtil.CpuUtil;
import com.renvozo.library.analytics.sdk.device.DeviceUtil.NetworkUtil;
import com.renvozo.library.analytics.sdk.logging.TeemoLogger;
import com.renvozo.library.analytics.sdk.storage.StorageKey;
import com.renvozo.library.analytics.sdk.storage.StorageManager;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

import org.json.JSONObject;

/**
 * 网络data编解码，打包和解析data的byte协议
 */
class GidPacketCodec {

    // 新旧设备信息
    private final GidInfo currentInfo;
    private final GidInfo oldInfo;

    // 公共部分
    private final byte[] aesKey;
    private final String appKey;
    private final String rsaPublicKey;
    private final JSONObject deviceInfo;

    private final short headerType;
    private final String androidUpdateCount;

    // 测试用：强制修改返回的gid状态
    private final short overrideStatus;

    GidPacketCodec(TeemoContext teemoContext, GidInfo currentInfo, GidInfo oldInfo) {
        this.currentInfo = currentInfo;
        this.oldInfo = oldInfo;

        this.aesKey = HexUtil.hexToBytes(CipherUtils.randomKey());
        this.appKey = teemoContext.getAppKey();
        // The app password is used as the RSA public key: buildHeader encrypts aesKey with it, and
        // parseResponse verifies the reply signature with it.
        this.rsaPublicKey = teemoContext.getAppPassword();
        deviceInfo = buildDeviceInfo(teemoContext.getContext());

        // This value becomes the first two bytes of the request header.
        this.headerType = teemoContext.getEtVersion();
        StorageManager registry = teemoContext.getRegistry();
        // Read from the registry once, at construction, and sent as android_update_count.
        this.androidUpdateCount = registry.get(StorageKey.androidUpdateCount);
        //测试用
        this.overrideStatus = 0;
    }

    /**
     * Collected once per codec and embedded unchanged in every request JSON as device_info.
     */
    private JSONObject buildDeviceInfo(Context context) {
        return JsonUtil.wrap(new JSONObject())
                .put("device_model", Build.MODEL)
                .put("brand", Build.BRAND)
                .put("os_type", "Android")
                .put("os_version", Build.VERSION.RELEASE)
                .put("carrier", NetworkUtil.getOperatorName(context, null))
                .put("network", NetworkUtil.getNetworkType(context, null))
                .put("cpu_processor", CpuUtil.getHardware(context))
                .put("cpu_abis", CpuUtil.getSupportedAbis())
                .getJson();
    }

    /**
     * Compares only imei, iccId, mac, androidId, adsId and guuId. vaid, oaid and aaid are sent in
     * requests, but a change in those alone returns false.
     */
    static boolean isInfoChanged(GidInfo current, GidInfo old) {
        return !StringUtil.equalsOrBothEmpty(current.imei, old.imei)
                || !StringUtil.equalsOrBothEmpty(current.iccId, old.iccId)
                || !StringUtil.equalsOrBothEmpty(current.mac, old.mac)
                || !StringUtil.equalsOrBothEmpty(current.androidId, old.androidId)
                || !StringUtil.equalsOrBothEmpty(current.adsId, old.adsId)
                || !StringUtil.equalsOrBothEmpty(current.guuId, old.guuId);
    }

    /**
     * Every stage returns null on failure, and the whole call then returns null, so callers must
     * treat null as nothing to send. The timestamp is taken once and used both in the body
     * signature and in the header, so the receiver can recompute the sign.
     */
    @Nullable
    byte[] buildRequestData() {
        String jsonData = buildRequestJson();
        TeemoLogger.error("GidNetWrapper", "Gid info jsonData ->" + jsonData);

        if (TextUtils.isEmpty(jsonData)) {
            TeemoLogger.error("GidNetWrapper", "Failed call buildRequestData, jsonData isnull.");
            return null;
        }

        byte[] bodyData = encryptBody(jsonData);
        if (bodyData == null) {
            TeemoLogger.error("GidNetWrapper", "Failed call buildRequestData, bodyData isnull.");
            return null;
        }

        long timestamp = System.currentTimeMillis();
        byte[] bodySign = signBody(bodyData, timestamp);
        if (bodySign == null) {
            TeemoLogger.error("GidNetWrapper", "Failed call buildRequestData, bodySign isnull.");
            return null;
        }

        byte[] headerData = buildHeader(headerType, appKey, rsaPublicKey, aesKey, timestamp, bodySign);
        if (headerData == null) {
            TeemoLogger.error("GidNetWrapper", "Failed call buildRequestData, header isnull.");
            return null;
        }

        // The packet is the 7-byte prefix, then the header, then the encrypted body. Example: a
        // 128-byte RSA-wrapped key gives a 162-byte header, so a 200-byte body makes totalLength
        // 200 + 162 + 7 = 369. The short cast requires a header under 32768 bytes.
        short headerLength = (short) headerData.length;
        int totalLength = bodyData.length + headerLength + 7;
        byte[] prefix = buildHeaderPrefix(totalLength, headerLength);

        byte[] result = new byte[totalLength];
        ByteBuffer buffer = ByteBuffer.wrap(result);
        buffer.put(prefix);
        buffer.put(headerData);
        buffer.put(bodyData);

        return result;
    }

    /**
     * When the old record has no gid, old_info is sent as an empty object, so old identifiers are
     * reported only for a device that already holds a gid. The gid field still carries the old,
     * possibly empty, value.
     */
    @Nullable
    private String buildRequestJson() {
        GidInfo current = this.currentInfo;
        GidInfo old = this.oldInfo;
        String gid = old.getGid();

        JSONObject oldInfo;
        if (TextUtils.isEmpty(gid)) {
            oldInfo = new JSONObject();
        } else {
            oldInfo = JsonUtil.wrap(new JSONObject())
                    .put("imei", old.imei)
                    .put("iccid", old.iccId)
                    .put("android_id", old.androidId)
                    .put("mac_addr", old.mac)
                    .put("advertising_id", old.adsId)
                    .put("g_uuid", old.guuId)
                    .put("vaid", old.vaid)
                    .put("oaid", old.oaid)
                    .put("aaid", old.aaid)
                    .getJson();
        }

        JSONObject currentInfo = JsonUtil.wrap(new JSONObject())
                .put("imei", current.imei)
                .put("iccid", current.iccId)
                .put("android_id", current.androidId)
                .put("mac_addr", current.mac)
                .put("advertising_id", current.adsId)
                .put("g_uuid", current.guuId)
                .put("vaid", current.vaid)
                .put("oaid", current.oaid)
                .put("aaid", current.aaid)
                .getJson();

        return JsonUtil.wrap(new JSONObject())
                .put("gid", gid)
                .put("sdk_version", "4.5.5")
                .put("old_info", oldInfo)
                .put("current_info", currentInfo)
                .put("device_info", deviceInfo)
                .put("android_update_count", androidUpdateCount)
                .getJson().toString();
    }

    /**
     * ByteBuffer is big-endian by default, so the prefix is a version byte of 1, then the 4-byte
     * total length (which counts these 7 bytes), then the 2-byte header length.
     */
    private static byte[] buildHeaderPrefix(int dataLength, short headerLength) {
        byte[] prefix = new byte[7];
        ByteBuffer byteBuffer = ByteBuffer.wrap(prefix);
        byteBuffer.put((byte) 1);
        byteBuffer.putInt(dataLength);
        byteBuffer.putShort(headerLength);

        return prefix;
    }

    /**
     * Returns null when UTF-8 is unavailable. Otherwise it passes on the result of
     * CipherUtils.encrypt, and buildRequestData treats a null result as failure.
     */
    @Nullable
    private byte[] encryptBody(String jsonData) {
        byte[] jsonBytes;
        try {
            jsonBytes = jsonData.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            TeemoLogger.error("GidNetWrapper", "Failed call encryptWithAes, UnsupportedEncodingException.");
            return null;
        }

        return CipherUtils.encrypt(aesKey, jsonBytes);
    }

    /**
     * The header is a 2-byte type, an 8-byte app key, an 8-byte timestamp and the 16-byte MD5 body
     * sign (the fixed 34 bytes), followed by the RSA-encrypted AES key. The appKey must hex-decode
     * to exactly 8 bytes; any other length returns null.
     */
    @Nullable
    private static byte[] buildHeader(short headerType, String appKey, String teemoPublicKey, byte[] aesKey, long timeStamp, byte[] bodySign) {
        byte[] rsaAesKey;
        try {
            rsaAesKey = RsaUtils.encrypt(teemoPublicKey, aesKey);
        } catch (Exception e) {
            TeemoLogger.error("GidNetWrapper", "Failed call generateHeader, RsaUtils.encrypt:" + e.getMessage());
            return null;
        }

        byte[] bytes = new byte[34 + rsaAesKey.length];
        ByteBuffer byteBuffer = ByteBuffer.wrap(bytes);
        byteBuffer.putShort(headerType);
        byte[] appKeyBytes = HexUtil.hexToBytes(appKey);
        if (appKeyBytes.length != 8) {
            TeemoLogger.error("GidNetWrapper", "Failed call generateHeader, appKey hex byte len:" + appKeyBytes.length);
            return null;
        }

        byteBuffer.put(appKeyBytes);
        byteBuffer.putLong(timeStamp);
        byteBuffer.put(bodySign);
        byteBuffer.put(rsaAesKey);

        return bytes;
    }

    /**
     * The signed data is the 8-byte big-endian timestamp followed by the encrypted body, not the
     * plain JSON.
     */
    @Nullable
    private byte[] signBody(byte[] encryptData, long timeStamp) {
        ByteBuffer byteBuffer = ByteBuffer.allocate(8 + encryptData.length);
        byteBuffer.putLong(timeStamp);
        byteBuffer.put(encryptData);

        return Md5Util.md5Digest(byteBuffer.array());
    }

    /**
     * The reply is a 4-byte total length, a 2-byte header length and a 2-byte gid status, followed
     * by the signature and the encrypted body. Status 1 or 2 carries a gid, which must pass the
     * signature check, decryption and a non-empty test. Any other status stores a null gid with
     * that status. Any format or check failure returns null and leaves currentInfo untouched.
     */
    @Nullable
    GidInfo parseResponse(byte[] data) {
        GidInfo info = currentInfo;
        if (data == null || data.length < 8) {
            TeemoLogger.error("GidNetWrapper", "ParseResponseData data length error.");
            return null;
        }
        ByteBuffer bb = ByteBuffer.wrap(data);
        int totalLength = bb.getInt();
        short headerLength = bb.getShort();
        short gidStatus = bb.getShort();

        if (gidStatus == 1 || gidStatus == 2) {
            // headerLength counts the status short plus the signature, and totalLength also counts
            // the 6 bytes of length fields. Example: totalLength 300 and headerLength 130 give a
            // 128-byte sign and a 300 - 130 - 6 = 164-byte body. Longs stop the subtraction from
            // wrapping before the range check against the bytes that remain.
            long signLength = (long) headerLength - 2;
            long bodyLength = (long) totalLength - headerLength - 6;
            if (signLength < 0 || bodyLength < 0 || signLength + bodyLength > bb.remaining()) {
                TeemoLogger.error("GidNetWrapper", "ParseResponseData length fields error.");
                return null;
            }
            byte[] sign = new byte[(int) signLength];
            bb.get(sign);
            byte[] responseBody = new byte[(int) bodyLength];
            bb.get(responseBody);

            // Only the encrypted body is verified, and against the same RSA key that wrapped the
            // request's AES key.
            boolean checkSign = RsaUtils.verifySignature(responseBody, sign, rsaPublicKey);
            if (!checkSign) {
                TeemoLogger.error("GidNetWrapper", "ParseResponseData check body sign error.");
                return null;
            }

            byte[] jsonBytes = CipherUtils.decrypt(aesKey, responseBody);
            if (jsonBytes == null) {
                TeemoLogger.error("GidNetWrapper", "ParseResponseData decrypt body error.");
                return null;
            }

            // new String uses the platform default charset, which is UTF-8 on Android.
            JsonUtil.JsonWrapper json = JsonUtil.parse(new String(jsonBytes));
            String gid = json.opt("gid", null);
            if (TextUtils.isEmpty(gid)) {
                TeemoLogger.error("GidNetWrapper", "ParseResponseData get gid from json error.");
                return null;
            }
            // update changes the shared currentInfo object, which is also the value this method
            // returns.
            info.update(gid, gidStatus);
        } else {
            info.update(null, gidStatus);
        }

        //测试用：强制修改返回的gid状态
        if (overrideStatus != 0 && (gidStatus == 1 || gidStatus == 2)) {
            // Applies only to status 1 or 2 replies; it keeps the received gid and replaces its
            // status.
            info.update(info.getGid(), overrideStatus);
            TeemoLogger.info("GidNetWrapper", "ParseResponseData override gid status; real:%s, test:%s.", gidStatus, overrideStatus);
        }

        return info;
    }
}
