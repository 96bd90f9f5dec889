/*
 * Declares native encryption and check methods that are resolved from the mtcrypt library, which
 * the parent loader loads when the class initializes. The one public method, desEncode, passes its
 * input to the native encoder.
 */
package com.renvozo.secret;

import android.content.Context;
import android.util.Log;

public class MtSecret extends SecretLibLoader {

    private static native boolean mtShiftCrypt(String input);
    private static native byte[] mtShiftCryptPre100(byte[] input, boolean isOnlyData);

    private static native String nMtRsaDecrypt(String message, String path);
    private static native String nMtRsaEncrypt(String message, String path);

    private static native String mtDesEncode(String val, String key, boolean buglyEnable, boolean encodeValueOnly);
    private static native String mtDesEncodeWithSecondKey(String val, String key, boolean buglyEnable, boolean useSecondKey, boolean encodeValueOnly);

    private static native boolean apkValidate(Context context);
    private static native boolean securityCheck();
    private static native boolean debugMode();
    private static native String DesEncodeWithKeyIndex(String val, int keyIndex);
    private static native String desVsEncode(String value, boolean flag);

    /**
     * Returns null without calling native code when val is null. If the first native call throws,
     * the library is loaded again and the call is tried once more. A throw from that second call
     * reaches the caller.
     */
    public static String desEncode(String val, boolean flag){
        String result = null;
        if(val != null) {
            try{
                result = desVsEncode(val, flag);
            }catch (Throwable throwable){
                // 本地库可能尚未加载，重新加载后重试
                loadSecretLibrary();
                result = desVsEncode(val, flag);
            }
        }else{
            Log.e("lier","val is null");
        }

        return result;
    }
}
