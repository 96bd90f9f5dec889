/*
 * Checks that MethodAspect holds back a reflective getSSID call until the privacy policy is
 * accepted. Before consent the woven call yields null; afterwards it yields the same value as a
 * direct call. invokeThroughAspect builds by hand the join point and closure state that woven
 * Method.invoke code passes, so the aspect runs without any weaving.
 */
package com.renvozo.boxxcam.aspect;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.renvozo.boxxcam.utils.PrivacyPolicyUtil;
import com.renvozo.boxxcam.utils.ReflectInvokeClosure;
import com.renvozo.library.application.BaseApplication;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class MethodAspectTest {

    @Test
    public void identifierReadRunsOnlyAfterPrivacyConsent() throws Exception {
        Context context = BaseApplication.getApplication();
        WifiInfo wifiInfo = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();

        // Before acceptPolicy, the aspect returns null instead of the SSID.
        assertNull(invokeThroughAspect(wifiInfo, "getSSID"));

        PrivacyPolicyUtil.acceptPolicy(context);

        // The direct call does not go through the aspect and reads the shadow WifiInfo. It must be
        // non-null so that the equality below proves the call went through.
        assertNotNull(wifiInfo.getSSID());
        assertEquals(wifiInfo.getSSID(), invokeThroughAspect(wifiInfo, "getSSID"));
    }

    /** Weaves target.method() the way the code weaves Method.invoke: join point plus closure. */
    private static Object invokeThroughAspect(Object target, String name) throws Exception {
        Factory factory = new Factory("MethodAspectTest.java", MethodAspectTest.class);
        JoinPoint.StaticPart staticPart = factory.makeSJP("method-call", factory.makeMethodSig("181", "invoke",
                "java.lang.reflect.Method", "java.lang.Object:[Ljava.lang.Object;", "arg0:arg1", "",
                "java.lang.Object"), 1);
        Method method = target.getClass().getMethod(name);
        Object[] args = new Object[0];
        // The join point has no this; its target is the Method and its arguments are the real
        // target and the argument array, matching Method.invoke(obj, args).
        JoinPoint joinPoint = Factory.makeJP(staticPart, null, method, target, args);
        Object[] state = new Object[]{method, target, args, joinPoint};
        return MethodAspect.getInstance().hookMethodInvoke(new ReflectInvokeClosure(state).linkClosureAndJoinPoint(16));
    }
}
