/*
 * Parses an X.509-encoded RSA public key from base64 text and uses it to check MD5withRSA
 * signatures or to encrypt data of any length in PKCS#1 blocks. Signature checking turns every
 * failure into false, while encryption passes each JCE exception on to the caller.
 */
package com.renvozo.library.analytics.sdk.codec.crypto;

import android.util.Base64;

import com.renvozo.library.analytics.sdk.device.StreamUtils;

import java.io.ByteArrayOutputStream;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * rsa加解密及签名工具类.
 */
public class RsaUtils {
    /**
     * 解析公钥base64字符串
     *
     * @param publicKey 公钥base64字符串
     * @return 解析后的RSA公钥
     * @throws Exception 如果解析失败则抛出该异常
     */
    public static RSAPublicKey parsePublicKey(String publicKey) throws Exception {
        try {
            // A null string makes the decode throw NullPointerException, which is rethrown with
            // the empty-data message; malformed base64 is not one of the caught types, so
            // Android's IllegalArgumentException passes through unchanged.
            byte[] keyBytes = Base64.decode(publicKey, Base64.DEFAULT);
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyBytes);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return (RSAPublicKey) keyFactory.generatePublic(keySpec);
        } catch (NoSuchAlgorithmException e) {
            throw new Exception("无此算法");
        } catch (InvalidKeySpecException e) {
            throw new Exception("公钥非法");
        } catch (NullPointerException e) {
            throw new Exception("公钥数据为空");
        }
    }

    /**
     * 公钥验证签名
     *
     * @param data  原文的byte数据
     * @param sign  签名的byte数据
     * @param pubKey 公钥base64字符串
     * @return 是否验签通过
     */
    public static boolean verifySignature(byte[] data, byte[] sign, String pubKey) {
        try {
            // Any failure, from parsing the key text to a malformed signature, lands in the catch
            // below, so false means either a signature that does not match or input that cannot be
            // used.
            RSAPublicKey publicKey = parsePublicKey(pubKey);
            Signature sig = Signature.getInstance("MD5withRSA");
            sig.initVerify(publicKey);
            sig.update(data);
            return sig.verify(sign);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 用RSA公钥加密, 按117个字节分段
     * @param publicKey RSA公钥
     * @param plainTextData 明文数据
     * @return 密文
     */
    public static byte[] encrypt(String publicKey, byte[] plainTextData)
            throws InvalidKeyException, NoSuchAlgorithmException,
            InvalidKeySpecException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {
        // The key is decoded here directly rather than through parsePublicKey, so a null or
        // malformed key string surfaces as the raw exception instead of the wrapped messages.
        byte[] keyBytes = Base64.decode(publicKey, Base64.DEFAULT);
        X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(keyBytes);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        PublicKey key = keyFactory.generatePublic(x509KeySpec);
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        int inputLen = plainTextData.length;
        ByteArrayOutputStream out = null;
        try {
            out = new ByteArrayOutputStream();
            int offSet = 0;
            byte[] cache;
            int i = 0;
            // 对数据分段加密
            while (inputLen - offSet > 0) {
                // Each block takes at most 117 plaintext bytes; with a 1024-bit key that is the
                // 128-byte modulus less the 11 bytes PKCS#1 padding needs, and each doFinal emits
                // one modulus-sized cipher block.
                if (inputLen - offSet > 117) {
                    cache = cipher.doFinal(plainTextData, offSet, 117);
                } else {
                    cache = cipher.doFinal(plainTextData, offSet, inputLen - offSet);
                }
                out.write(cache, 0, cache.length);
                i++;
                // Example: 300 bytes give blocks at offsets 0, 117 and 234 with lengths 117, 117
                // and 66, so the output holds three cipher blocks; an empty input skips the loop
                // and returns an empty array.
                offSet = i * 117;
            }
            return out.toByteArray();
        } finally {
            StreamUtils.closeQuietly(out);
        }
    }
}
