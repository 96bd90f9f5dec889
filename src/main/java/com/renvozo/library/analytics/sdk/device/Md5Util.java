/*
 * Computes MD5 digests with MessageDigest and renders them as hex through HexUtil.
 */
package com.renvozo.library.analytics.sdk.device;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util {

    public static String md5Hex(String str) {
        // null or empty input gives null, while a missing MD5 algorithm gives "". Bytes come from
        // the platform default charset.
        if(str != null && str.length() != 0) {
            byte[] messageDigest = md5Digest(str.getBytes());
            return messageDigest != null ? HexUtil.toHexString(messageDigest):"";
        } else {
            return null;
        }
    }

    public static String md5Hex(byte[] bytes) {
        byte[] messageDigest = md5Digest(bytes);
        return messageDigest != null ? HexUtil.toHexString(messageDigest):"";
    }

    public static byte[] md5Digest(byte[] bytes) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(bytes);
            return digest.digest();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            // The null here is what both md5Hex overloads turn into "".
            return null;
        }
    }
}
