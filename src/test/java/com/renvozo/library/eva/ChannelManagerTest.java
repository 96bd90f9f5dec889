/*
 * Checks how the channel is resolved from the host test APK and how a signed channel payload is
 * verified. The first test reads the Robolectric application's own package file, which carries no
 * signed payload. The config map stays empty and the channel comes back as "official". The second
 * test signs a small JSON payload with a fresh RSA key pair and checks that it verifies only for
 * that exact text and key.
 */
package com.renvozo.library.eva;

import android.content.Context;

import com.renvozo.library.application.BaseApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ChannelManagerTest {

    @Test
    public void hostApkWithoutPayloadGivesTheAssetChannel() {
        Context context = BaseApplication.getApplication();
        File apk = new File(context.getPackageResourcePath());
        Map<String, Object> config = new HashMap<>();

        // ChannelReader fills the given map in place, so an empty map afterwards means nothing was
        // read from the APK.
        ChannelReader.loadSignedPayload(context, apk, config);

        assertTrue(config.isEmpty());
        // No public key is found for this context, so nothing could be verified even if a payload
        // were present.
        assertNull(SignatureVerifier.loadPublicKey(context));
        assertEquals("official", ChannelManager.getChannel(context));
    }

    @Test
    public void payloadIsTrustedOnlyWithItsOwnSignature() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair keys = generator.generateKeyPair();
        String payload = "{\"channel\":\"store_a\"}";
        Signature signer = Signature.getInstance("MD5withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(payload.getBytes(StandardCharsets.UTF_8));
        byte[] signature = signer.sign();

        assertTrue(SignatureVerifier.verifySignature(payload, signature, keys.getPublic()));
        // The same signature over different text must fail, and a null key gives false rather than
        // an exception.
        assertFalse(SignatureVerifier.verifySignature("{\"channel\":\"store_b\"}", signature, keys.getPublic()));
        assertFalse(SignatureVerifier.verifySignature(payload, signature, null));
    }
}
