/*
 * Wraps MtSecret.desEncode so callers get null instead of an exception: null or empty input skips
 * the call, and any thrown exception is logged and also yields null.
 */
package com.renvozo.libmtsns.framwork.secret;

import android.text.TextUtils;

import com.renvozo.libmtsns.framwork.util.SNSLog;
import com.renvozo.secret.MtSecret;

public class SecretUtil {

    public static String decrypt(String info, boolean toDecrypt) {
        String infoDecrypt = null;
        if (!TextUtils.isEmpty(info)) {
            try {
                // The flag is forwarded unchanged; PlatformConfig passes false.
                infoDecrypt = MtSecret.desEncode(info, toDecrypt);
            } catch (Exception e) {
                SNSLog.d(e.toString());
            }
        }
        return infoDecrypt;
    }
}
