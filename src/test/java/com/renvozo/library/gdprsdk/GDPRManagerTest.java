/*
 * Checks how GDPRManager.isInGdpr decides from the locale and the SIM. With no ready SIM the
 * answer follows the locale: false for the default qualifiers and true for German. Once the SIM
 * reports ready, its operator code decides instead, so the same de-DE context can give either
 * answer.
 */
package com.renvozo.library.gdprsdk;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.renvozo.library.application.BaseApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTelephonyManager;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GDPRManagerTest {

    @Test
    public void hostWithoutSimAnswersByLocale() {
        Context context = BaseApplication.getApplication();
        assertFalse(GDPRManager.isInGdpr(context));
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void readySimOutranksTheLocale() {
        Context context = BaseApplication.getApplication();
        ShadowTelephonyManager telephony = shadowOf(telephony(context));
        assertTrue(GDPRManager.isInGdpr(context));

        // The SIM is marked ready and the German locale is left unchanged, so only the operator
        // code can turn the answer to false for "46000".
        telephony.setSimState(TelephonyManager.SIM_STATE_READY);
        telephony.setSimOperator("46000");
        assertFalse(GDPRManager.isInGdpr(context));

        telephony.setSimOperator("26201");
        assertTrue(GDPRManager.isInGdpr(context));
    }

    private static TelephonyManager telephony(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }
}
