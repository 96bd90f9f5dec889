/*
 * Supplies a random key string and AES encryption and decryption of byte arrays, both with the
 * same transformation. Both cipher methods turn errors into a printed stack trace and a null
 * result, so callers must check for null.
 */
package com.renvozo.library.analytics.sdk.codec.crypto;

import android.support.annotation.Nullable;

import com.renvozo.library.analytics.sdk.device.RandomUtil;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * 加解密帮助类.
 */
public class CipherUtils {

    /**
     * 获取随机密码
     *
     * @return 随机密码
     */
    public static String randomKey() {
        // The 32 here is the character count of the returned string; the caller must turn it into
        // an AES key of 16, 24 or 32 bytes.
        return RandomUtil.randomString(32);
    }

    /**
     * AES加密
     *
     * @param rawKey    加密密钥
     * @param plaintext 加密明文
     * @return 加密后数据
     */
    @Nullable public static byte[] encrypt(byte[] rawKey, byte[] plaintext) {
        try {
            //算法/模式/补码方式
            final String transformation = "AES/ECB/PKCS5Padding";
            Cipher cipher = Cipher.getInstance(transformation);
            // SecretKeySpec accepts any non-empty length, so a key that is not 16, 24 or 32 bytes
            // fails here in init, and the method returns null.
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(rawKey, "AES"));
            return cipher.doFinal(plaintext);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * AES解密
     *
     * @param rawKey     解密密钥
     * @param ciphertext 密文
     * @return 明文
     */
    public static byte[] decrypt(byte[] rawKey, byte[] ciphertext) {
        // Only the listed checked exceptions are caught here, so a runtime exception, such as the
        // one SecretKeySpec throws for a null or empty key, reaches the caller; a wrong key or
        // damaged ciphertext usually ends in BadPaddingException and null.
        try {
            SecretKeySpec skeySpec = new SecretKeySpec(rawKey, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);
            return cipher.doFinal(ciphertext);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        }
        return null;
    }
}
