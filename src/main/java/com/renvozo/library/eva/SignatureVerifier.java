/*
 * Checks the APK payload signature: loadPublicKey reads an RSA public key from assets, and
 * verifySignature tests the payload's UTF-8 bytes against it with MD5withRSA.
 */
package com.renvozo.library.eva;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

final class SignatureVerifier {

    /**
     * Expects the asset eva/public.key to hold a Base64 X.509 key encoding; returns null if the
     * asset is missing or the key can't be built, which makes verifySignature return false.
     */
    public static PublicKey loadPublicKey(Context context) {
        android.content.res.AssetManager am = context.getAssets();
        InputStream is = null;
        try {
            is = am.open("eva/public.key");
            int lenght = is.available();
            byte[] buffer = new byte[lenght];
            is.read(buffer);

            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(Base64.decode(buffer, Base64.DEFAULT));
            KeyFactory factory = KeyFactory.getInstance("RSA");
            PublicKey publicKey = factory.generatePublic(keySpec);
            return publicKey;
        } catch (Exception e) {

        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    // ignored
                }
            }
        }
        return null;
    }

    public static boolean verifySignature(String payload, byte[] signature, PublicKey publicKey) {
        // An empty payload, a missing or empty signature, or no key counts as a failed check, as
        // does any exception below.
        if (TextUtils.isEmpty(payload)
                || signature == null || signature.length <= 0
                || publicKey == null) {
            return false;
        }

        try {
            byte[] data = payload.getBytes("UTF-8");
            java.security.Signature signature2 = java.security.Signature.getInstance("MD5withRSA");
            signature2.initVerify(publicKey);
            signature2.update(data);
            return signature2.verify(signature);
        } catch (Exception e) {

        }

        return false;
    }

}
