/*
 * Builds random strings from the 62 digits and ASCII letters in ALPHABET.
 */
package com.renvozo.library.analytics.sdk.device;

import java.util.Random;

public final class RandomUtil {
    private static final byte[] ALPHABET = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".getBytes();

    /**
     * 生成随机字符串
     */
    public static String randomString(int length) {
        // Zero or negative length gives "".
        if (length <= 0) {
            return "";
        }

        StringBuilder builder = new StringBuilder();
        Random random = new Random();
        int l = ALPHABET.length;
        for (int i = 0; i < length; i++) {
            // Each character is drawn independently and uniformly, so randomString(4) might give
            // "a9Zq".
            builder.append((char) ALPHABET[random.nextInt(l)]);
        }
        return builder.toString();
    }
}
