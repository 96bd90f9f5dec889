/*
 * Turns one chunk of event bytes into an upload request: gzip, encrypt with a per-packer AES key,
 * digest, then add a header carrying the RSA-encrypted AES key. The result is an 8-byte length
 * prefix, then the header, then the ciphertext. The digest covers the ciphertext and the same
 * timestamp that is written into the header, so both must come from one signTime value. Any step
 * that yields null makes buildRequest log and return null.
 */
package com.renvozo.library.analytics.consumer;

import android.support.annotation.Nullable;

import com.renvozo.library.analytics.sdk.content.TeemoContext;
import com.renvozo.library.analytics.sdk.codec.crypto.CipherUtils;
import com.renvozo.library.analytics.sdk.codec.crypto.RsaUtils;
import com.renvozo.library.analytics.sdk.device.HexUtil;
import com.renvozo.library.analytics.sdk.device.Md5Util;
import com.renvozo.library.analytics.sdk.logging.TeemoLogger;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.zip.GZIPOutputStream;

/**
 * Pack request data. Handle data encrypt process:
 *
 * <p>1. Compress chunk data with GZip compress algorithm.</p>
 * <p>2. Encrypt chunk data with AES algorithm.</p>
 * <p>3. Integrate encrypt info into request header.</p>
 *
 */
class RequestPacker {
    // AES key, sent RSA-encrypted in the request header.
    private final byte[] aesKey;
    /**
     * Hex string that must decode to exactly 8 bytes, or buildHeader fails.
     */
    private final String appKey;
    /**
     * RSA key used to encrypt aesKey for the header.
     */
    private final String publicKey;
    private final short version;
    /**
     * Its bytes are appended after the data before digesting.
     */
    private final String signKey;
    private final byte type;

    RequestPacker(final TeemoContext context) {
        super();
        // Generated once per packer, so every request built by one packer uses the same AES key;
        // each request still carries that key RSA-encrypted.
        this.aesKey = HexUtil.hexToBytes(CipherUtils.randomKey());
        this.appKey = context.getAppKey();
        this.publicKey = context.getAppPassword();
        this.version = context.getEtVersion();
        this.signKey = context.getRsaKey();
        this.type = context.getDataVersion();
    }

    /**
     * Build request header includes RSA encrypted AES key, version and signature.
     */
    @Nullable
    private static byte[] buildHeader(final byte dataVersion, final short etVersion, final String appKey,
            final String publicKey, final byte[] aesKey,
            final long timestamp, final byte[] signature) {
        byte[] encryptKey;
        try {
            encryptKey = RsaUtils.encrypt(publicKey, aesKey);
        } catch (final Exception e) {
            TeemoLogger.error("DataSecurity", "Failed call generateHeader, RsaUtils.encrypt:" + e.getMessage());
            return null;
        }
        // Of the 40 fixed bytes, 8 hold two version fields, a constant byte and a zero int, then 8
        // hold the app key, 8 the timestamp, and the remaining 16 the signature. The RSA output
        // follows. A signature longer than 16 bytes would overflow the buffer.
        byte[] data = new byte[40 + encryptKey.length];
        final ByteBuffer buffer = ByteBuffer.wrap(data);
        buffer.putShort(etVersion);
        buffer.put(dataVersion);
        buffer.put((byte) 0x2c);
        buffer.putInt(0);

        final byte[] appKeyData = HexUtil.hexToBytes(appKey);
        // For example, a 16-character hex app key decodes to 8 bytes and passes; any other length
        // returns null.
        if (appKeyData.length != 8) {
            TeemoLogger.error("DataSecurity", "Failed call generateHeader, appKey hex byte len:" + appKeyData.length);
            return null;
        }

        buffer.put(appKeyData);
        buffer.putLong(timestamp);
        buffer.put(signature);
        buffer.put(encryptKey);
        return data;
    }

    /**
     * Build request length pair. Include total length and header length.
     */
    private static byte[] buildLengthPrefix(final int dataLength, final short headerLength) {
        // Two constant bytes, the 4-byte total length and the 2-byte header length, in big-endian
        // ByteBuffer order.
        byte[] prefstring = new byte[8];
        final ByteBuffer buffer = ByteBuffer.wrap(prefstring);
        buffer.put((byte) 1);
        buffer.put((byte) 3);
        buffer.putInt(dataLength);
        buffer.putShort(headerLength);
        return prefstring;
    }

    /**
     * Sign the data. The signature = md5 of (time + rawData + rsakey).
     */
    private byte[] sign(final byte[] rawData, final long timestamp, final String rsaKey) {
        // The key string is encoded with the default charset; the digest input is the 8-byte
        // timestamp, then the data, then the key bytes.
        final byte[] rsaKeyData = rsaKey.getBytes();
        final ByteBuffer buffer = ByteBuffer.allocate(8 + rawData.length + rsaKeyData.length);
        buffer.putLong(timestamp);
        buffer.put(rawData);
        buffer.put(rsaKeyData);

        return Md5Util.md5Digest(buffer.array());
    }

    /**
     * Process GZip algorithm to compress data.
     */
    private byte[] gzip(final byte[] rawData) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream gzip = null;
        try {
            gzip = new GZIPOutputStream(out);
            gzip.write(rawData);
            // finish writes the gzip trailer before the buffer is read; any failure yields null.
            gzip.finish();

            return out.toByteArray();
        } catch (final Exception e) {
            TeemoLogger.error("DataSecurity", "Failed processGzip:" + e.getMessage());
            return null;
        } finally {
            if (gzip != null) {
                try {
                    gzip.close();
                } catch (final Exception e) {
                    // ignore
                }
            }
            try {
                out.close();
            } catch (final Exception e) {
                // ignore
            }
        }
    }

    /**
     * Encrypt compressed data with AES algorithm.
     */
    @Nullable
    private byte[] encryptAes(final byte[] compressData) {
        return CipherUtils.encrypt(aesKey, compressData);
    }

    /**
     * Build upload request for server parsing.
     *
     * @return the encrypted request data or null if an error occurs.
     */
    byte[] buildRequest(final byte[] chunkData) {
        // failReason is used only for the log message.
        String failReason = "";

        // Gzip raw data.
        final byte[] compressData = gzip(chunkData);
        if (compressData == null) {
            failReason = "Failed call processGzip, data isnull.";
            TeemoLogger.error("DataSecurity", failReason);
            return null;
        }

        // Aes encrypt gzipData.
        final byte[] encryptData = encryptAes(compressData);
        if (encryptData == null) {
            failReason = "Failed call encryptWithAes, data isnull.";
            TeemoLogger.error("DataSecurity", failReason);
            return null;
        }

        // Sign gzipData which has been encrypted.
        final long signTime = System.currentTimeMillis();
        final byte[] signData = sign(encryptData, signTime, signKey);
        if (signData == null) {
            failReason = "Failed call buildRequestData, bodySign isnull.";
            TeemoLogger.error("DataSecurity", failReason);
            return null;
        }

        // Build header data.
        final byte[] headerData = buildHeader(type, version, appKey, publicKey, aesKey, signTime, signData);
        if (headerData == null) {
            failReason = "Failed call buildRequestData, header isnull.";
            TeemoLogger.error("DataSecurity", failReason);
            return null;
        }

        // Create final data.
        final int realHeaderLength = (short) headerData.length + 8;
        final int fullLength = realHeaderLength + encryptData.length;
        final byte[] lengthData = buildLengthPrefix(fullLength, (short) realHeaderLength);
        // Sized to fullLength, so the three puts fill it exactly.
        final byte[] result = new byte[fullLength];
        final ByteBuffer byteBuffer = ByteBuffer.wrap(result);
        byteBuffer.put(lengthData);
        byteBuffer.put(headerData);
        byteBuffer.put(encryptData);

        return result;
    }
}
