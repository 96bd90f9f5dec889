/*
 * Reads the mobile network operator name and returns the caller's default unless READ_PHONE_STATE
 * is granted, a TelephonyManager exists and the SIM is ready. The getNetworkOperatorName call is
 * wrapped in a TelephonyClosure, together with a join point built from a static part that the
 * static initializer prepares once. That closure goes to MethodAspect's hookBoolCached, and its
 * String result is returned when not null. Any exception on the way falls back to the default.
 */
package com.renvozo.library.analytics.migrate.util;

import android.Manifest;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.renvozo.boxxcam.aspect.MethodAspect;
import com.renvozo.library.analytics.sdk.permission.PermissionPolicy;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class TelephonyUtils {

    /**
     * Describes the getNetworkOperatorName call. initJoinPoints fills it in the static
     * initializer, before getSafeOperatorName can build a join point from it.
     */
    private static JoinPoint.StaticPart operatorNameJoinPoint = null;

    static {
        initJoinPoints();
    }

    /**
     * get telephone operator name.
     *
     * @param context The Context
     * @param def     Default value if the operator name can't be read
     * @return The operator name
     */
    public static String getSafeOperatorName(Context context, String def) {
        try {
            if (!PermissionPolicy.isGranted(context, Manifest.permission.READ_PHONE_STATE)) {
                return def;
            }

            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (manager == null) {
                return def;
            }

            // 判断设备状态是否完整可获取运营商信息
            if (manager.getSimState() == TelephonyManager.SIM_STATE_READY) {
                JoinPoint joinPoint = Factory.makeJP(operatorNameJoinPoint, null, manager);
                MethodAspect aspect = MethodAspect.getInstance();
                // The order is fixed: TelephonyClosure.run casts index 0 to the manager and index
                // 1 to the join point.
                Object[] state = {manager, joinPoint};
                // A null result falls through to the default returned after the try block.
                String operator = (String) aspect.hookBoolCached(new TelephonyClosure(state).linkClosureAndJoinPoint(16));
                if (operator != null) {
                    return operator;
                }
            }
        } catch (Exception ignored) {
            // 读取失败时返回默认值
        }
        return def;
    }

    /**
     * Target that TelephonyClosure.run calls. It reads the operator name straight from the
     * manager.
     */
    static final String queryOperatorName(TelephonyManager manager, JoinPoint joinPoint) {
        return manager.getNetworkOperatorName();
    }

    private static void initJoinPoints() {
        Factory factory = new Factory("TelephonyUtils.java", TelephonyUtils.class);
        operatorNameJoinPoint = factory.makeSJP("method-call",
                factory.makeMethodSig("1", "getNetworkOperatorName", "android.telephony.TelephonyManager", "", "", "",
                "java.lang.String"), 28);
    }
}
