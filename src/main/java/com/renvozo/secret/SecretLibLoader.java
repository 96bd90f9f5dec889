/*
 * Loads the native mtcrypt library once, when the class is initialized. It uses ReLinker when
 * AppContextHolder has a Context and System.loadLibrary otherwise. A link failure is logged with
 * the message for the path taken and is not rethrown, so later native calls can still fail.
 */
package com.renvozo.secret;

import android.util.Log;

import com.getkeepsafe.relinker.ReLinker;

public class SecretLibLoader {
    static {
        loadSecretLibrary();
    }

    public static void loadSecretLibrary(){
        String msg = "";
        try{
            if(AppContextHolder.context != null){
                msg = "ReLinker loadLibrary error";
                ReLinker.loadLibrary(AppContextHolder.context, "mtcrypt");
            }else{
                msg = "System loadLibrary error";
                System.loadLibrary("mtcrypt");

            }
        }catch (UnsatisfiedLinkError e){
            Log.e("loadSecretLibrary", msg);
            return;
        }
    }
}
