/*
 * Turns a payload into an encrypted, signed binary packet. encrypt gzips the payload, encrypts it
 * with a fresh random key and encrypts that key with the given public key. It signs the timestamp,
 * the ciphertext and the appKey argument, then joins an 8-byte prefix, a header and the
 * ciphertext. A null from any step, or an exception from the key encryption, makes encrypt return
 * null.
 */
package com.renvozo.library.analytics.migrate.security;

import android.util.Log;

import com.renvozo.library.analytics.sdk.codec.crypto.CipherUtils;
import com.renvozo.library.analytics.sdk.codec.crypto.RsaUtils;
import com.renvozo.library.analytics.sdk.device.Md5Util;
import com.renvozo.library.analytics.sdk.device.RandomUtil;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.zip.GZIPOutputStream;

public class DataSecurity {
    private static final String TAG = "AnalyticsDataSecurity";

    /**
     * Returns the position of c in the uppercase digit string, so '0'..'9' give 0..9 and 'A'..'F'
     * give 10..15. Callers uppercase first.
     */
    private static byte hexValue(char c) {
        return (byte) "0123456789ABCDEF".indexOf(c);
    }

    /**
     * 随机生成key
     */
    private static byte[] randomKey() {
        // The 32-character string becomes 16 bytes, two characters per byte.
        return hexToBytes(randomString());
    }

    /**
     * Writes two fixed bytes, then the big-endian total packet length and the offset where the
     * body starts, both counting these 8 prefix bytes. Example: header 168 and payload 1000 give
     * 1176 and 176.
     */
    private static byte[] buildPrefix(int payloadSize, int headerLength) {
        byte[] data = new byte[8];
        ByteBuffer byteBuffer = ByteBuffer.wrap(data);
        byteBuffer.put((byte) 0x01);
        byteBuffer.put((byte) 0x01);
        byteBuffer.putInt(payloadSize + headerLength + 8);
        byteBuffer.putShort((short) (headerLength + 8));
        return data;
    }

    /**
     * Starts with 8 fixed bytes, then the 8-byte hex-decoded key, the timestamp, the signature and
     * the encrypted key. Fixed bytes, key and timestamp take 24 of the 8 + 32 reserved bytes, so
     * the buffer fills exactly when the signature is 16 bytes.
     */
    private static byte[] buildHeader(int headerLength, short bizType, byte ver, String appKey, long timestamp, byte[] signature, byte[] encryptedKey) {
        byte[] headerData = new byte[headerLength];
        ByteBuffer byteBuffer = ByteBuffer.wrap(headerData);
        byteBuffer.putShort(bizType);
        byteBuffer.put(ver);
        byteBuffer.put((byte) 44);
        byteBuffer.put((byte) 0);
        byteBuffer.put((byte) 0);
        byteBuffer.putShort((short) 0);

        byte[] appKeyBytes = hexToBytes(appKey);
        // Only a 16-character hex string decodes to 8 bytes, and any other key yields no header.
        if (appKeyBytes.length != 8) {
            Log.e(TAG, "Failed call generateHeader, appKey hex byte len:" + appKeyBytes.length);
            return null;
        }
        byteBuffer.put(appKeyBytes);
        byteBuffer.putLong(timestamp);
        byteBuffer.put(signature);
        byteBuffer.put(encryptedKey);

        return headerData;
    }

    /**
     * Digests the 8-byte timestamp, the encrypted payload and the groupId bytes, in that order.
     * encrypt passes its appKey argument in as groupId.
     */
    private static byte[] buildSignature(long timestamp, byte[] encryptedPayload, String groupId) {
        byte[] routeId = groupId.getBytes();
        //ts + body + routeId
        ByteBuffer byteBuffer = ByteBuffer.allocate(8 + encryptedPayload.length + routeId.length);
        byteBuffer.putLong(timestamp);
        byteBuffer.put(encryptedPayload);
        byteBuffer.put(routeId);
        return Md5Util.md5Digest(byteBuffer.array());
    }

    /**
     * Reads characters in pairs, high nibble first, and an odd trailing character is ignored.
     * Example: "0a1B" becomes "0A1B" and then {0x0A, 0x1B}.
     */
    private static byte[] hexToBytes(String hex) {
        hex = hex.toUpperCase();

        int bytesCount = (hex.length() / 2);
        char[] chars = hex.toCharArray();
        byte[] bytes = new byte[bytesCount];


        int offset;
        for (int i = 0; i < bytesCount; i++) {
            offset = i * 2;
            bytes[i] = (byte) (hexValue(chars[offset]) << 4 | hexValue(chars[offset + 1]));
        }
        return bytes;
    }

    public static byte[] encrypt(String groupId, String appKey, String pubKey, short bizType, int ver, byte[] payload) {

        // Compression runs before encryption because ciphertext does not compress.
        byte[] compressedPayload = gzip(payload);
        if (compressedPayload == null) {
            return null;
        }
        byte[] aesKey = DataSecurity.randomKey();
        byte[] encryptedPayload = CipherUtils.encrypt(aesKey, compressedPayload);
        if (encryptedPayload == null) {
            return null;
        }

        byte[] encryptedKey;
        try {
            encryptedKey = RsaUtils.encrypt(pubKey, aesKey);
        } catch (Exception e) {
            return null;
        }

        // 头部长度
        int headerLength = encryptedKey.length + 8 + 32;
        byte[] prefix = DataSecurity.buildPrefix(encryptedPayload.length, headerLength);

        // The signature and the header must carry this same timestamp value.
        long timestamp = System.currentTimeMillis();
        byte[] signature = DataSecurity.buildSignature(timestamp, encryptedPayload, appKey);
        if (signature == null) {
            Log.e(TAG, "bizHeaderSign is null");
            return null;
        }

        // This returns null if the header key is not 8 bytes; no packet is built then.
        byte[] header = DataSecurity.buildHeader(headerLength, bizType, (byte) ver, groupId, timestamp, signature, encryptedKey);
        if (header == null) {
            return null;
        }

        // prefix header body
        return concat(prefix, header, encryptedPayload);
    }

    /**
     * finish() writes the gzip trailer before the bytes are read, and without it the output would
     * be cut short. Errors are logged and give null.
     */
    private static byte[] gzip(byte[] raw) {
        ByteArrayOutputStream compress = null;
        GZIPOutputStream gzip = null;
        try {
            compress = new ByteArrayOutputStream();
            gzip = new GZIPOutputStream(compress);
            gzip.write(raw);
            gzip.finish();
            return compress.toByteArray();
        } catch (Exception oops) {
            Log.e(TAG, "Failed processGzip:" + oops.getMessage());
        } finally {
            if (null != gzip) {
                try {
                    gzip.close();
                } catch (Exception e) {
                }
            }
            if (null != compress) {
                try {
                    compress.close();
                } catch (Exception e) {
                }
            }
        }

        return null;
    }

    private static byte[] concat(byte[] prefix, byte[] header, byte[] body) {
        byte[] packet = new byte[prefix.length + header.length + body.length];
        ByteBuffer byteBuffer = ByteBuffer.wrap(packet);
        byteBuffer.put(prefix);
        byteBuffer.put(header);
        byteBuffer.put(body);
        return packet;

    }

    /**
     * 生成 32 位字符串，用作密钥
     */
    private static String randomString() {
        return RandomUtil.randomString(32);
    }
}
