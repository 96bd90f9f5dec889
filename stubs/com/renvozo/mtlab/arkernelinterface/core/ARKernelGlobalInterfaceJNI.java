// Stand-in for the AR kernel's global settings (native ARKernel library, not served): keeps the
// settings; the application context given here is where the kernel reads its configurations.
package com.renvozo.mtlab.arkernelinterface.core;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Settings shared by every AR kernel instance.
 */
public class ARKernelGlobalInterfaceJNI {
    private static int internalLogLevel;
    private static Context context;
    private static String builtinDirectory;
    private static final Map<String, String> customDirectories = new HashMap<>();

    public static void setInternalLogLevel(int level) {
        internalLogLevel = level;
    }

    public static void setContext(Context appContext) {
        context = appContext;
    }

    public static void setBuiltinDirectory(String directory) {
        builtinDirectory = directory;
    }

    public static void setCustomDirectory(String directory, String key) {
        customDirectories.put(key, directory);
    }

    static Context getContext() {
        return context;
    }
}
