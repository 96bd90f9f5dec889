/*
 * Launches the program three times to follow the privacy consent dialog. Refused, the dialog
 * closes and sensitive access stays off; accepted on the next launch, access turns on; the third
 * launch shows no new dialog.
 */
package com.renvozo.boxxcam;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;

import com.renvozo.boxxcam.utils.PrivacyPolicyUtil;
import com.renvozo.boxxcam.widget.view.CommonAlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PrivacyConsentTest {

    @Test
    public void consentIsAskedAtStartUntilAcceptedForThisVersion() throws Exception {
        // A stored acceptance keyed by version 2.7.0 does not count for the current version, so
        // the dialog still appears.
        RuntimeEnvironment.getApplication().getSharedPreferences("private_protocol_record", Context.MODE_PRIVATE)
                .edit().putString("2.7.0", "2.7.0").commit();
        StartProgram.launch();
        AlertDialog refused = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(refused instanceof CommonAlertDialog && refused.isShowing());
        assertTrue(shadowOf(refused).getMessage().toString().contains(PrivacyPolicyUtil.privacyTermsUrl));

        click(refused, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(refused.isShowing());
        assertFalse(AppApplication.isSensitiveAccessAllowed());

        StartProgram.launch();
        AlertDialog accepted = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotSame(refused, accepted);
        click(accepted, DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppApplication.isSensitiveAccessAllowed());

        StartProgram.launch();
        // No new dialog was created, so the latest one is still the accepted one.
        assertSame(accepted, ShadowDialog.getLatestDialog());
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling the main looper runs any work the click posted before the caller checks the
        // result.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
