/*
 * Keeps process-wide static registries of social-platform handlers and their configs.
 * getPlatformConfig parses the config list through SnsXmlParser on first use and returns the entry
 * whose class shares a package with the asking class. obtainHandler builds each handler class once
 * by reflection on its Activity constructor and caches it by simple class name; later calls only
 * reattach the new Activity. dispatchActivityResult, releaseAll and dispatchIntent then fan calls
 * out over the cached handlers, so they reach only handlers created earlier through getHandler or
 * obtainHandler.
 */
package com.renvozo.libmtsns.framwork;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.renvozo.libmtsns.framwork.i.PlatformConfig;
import com.renvozo.libmtsns.framwork.i.PlatformHandler;
import com.renvozo.libmtsns.framwork.util.ClassNameUtil;
import com.renvozo.libmtsns.framwork.util.SnsXmlParser;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.List;

public class PlatformManager {

    /**
     * Keyed by the handler class's getSimpleName, so handler classes with equal simple names in
     * different packages map to the same entry; created on first use in obtainHandler.
     */
    private static HashMap<String, PlatformHandler> platformHandlers;
    private static List<PlatformConfig> platformConfigs;

    public static PlatformConfig getPlatformConfig(Context context, Class<?> clazz) {
        // Parses again when the list is missing or empty, so an empty parse is retried on the next
        // call.
        if (platformConfigs == null || platformConfigs.size() == 0) {
            platformConfigs = SnsXmlParser.parseConfigs(context);
        }

        // Matching is by package, not by class: a handler in package x.y matches whichever config
        // class also lives in x.y.
        String platFormClass = ClassNameUtil.getPackageName(clazz);
        String configClass = null;
        for (int i = 0; i < platformConfigs.size(); i++) {
            PlatformConfig config = platformConfigs.get(i);
            configClass = ClassNameUtil.getPackageName(config.getClass());
            // Entries where either package name is null are skipped rather than compared.
            if (configClass == null || platFormClass == null) {
                continue;
            }
            //此处拿到相应的PlatformConfig
            if (configClass.equals(platFormClass)) {
                return config;
            }
        }
        // Reached when nothing matches, including an empty list; the message reports the last
        // config package compared.
        throw new RuntimeException("The platform has not init the platformConfig: configPack-" + configClass + " platFormPack-" + platFormClass + " equal:" + (configClass != null && configClass.equals(platFormClass)) + " mConfigList--len:" + (platformConfigs != null ? platformConfigs.size() : null));
    }

    /**
     * Same as obtainHandler with attach true, so a cached handler is always moved to the given
     * Activity.
     */
    public synchronized static PlatformHandler getHandler(Activity activity, Class<?> clazz) {
        return obtainHandler(activity, clazz, true);
    }

    public synchronized static PlatformHandler obtainHandler(Activity activity, Class<?> clazz, boolean attach) {
        if(clazz == null) return null;
        if (platformHandlers == null) {
            platformHandlers = new HashMap<String, PlatformHandler>(4);
        }
        PlatformHandler result = platformHandlers.get(clazz.getSimpleName());
        if (result == null) {
            // With no cached handler and no Activity there is nothing to build, so the caller gets
            // null.
            if (activity == null) {
                return null;
            }
            try {
                // Handler classes need a constructor taking exactly an Activity; it may be private
                // because setAccessible is called. Any failure is printed and leaves result null,
                // so nothing is cached and the next call tries again.
                Constructor handlerConstructor = clazz.getDeclaredConstructor(Activity.class);
                handlerConstructor.setAccessible(true);
                result = (PlatformHandler) handlerConstructor.newInstance(activity);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (result != null) {
                platformHandlers.put(clazz.getSimpleName(), result);
            }
        } else if(activity != null && attach) {
            result.attachActivity(activity);
        }
        return result;
    }

    /**
     * Delivers the result to every cached handler whose getRequestCodes contains requestCode;
     * handlers returning null or an empty array are skipped.
     */
    public static void dispatchActivityResult(int requestCode, int resultCode, Intent data) {
        if(platformHandlers != null) {
            for(String key : platformHandlers.keySet()) {
                PlatformHandler handler = platformHandlers.get(key);
                if(handler.getRequestCodes() == null || handler.getRequestCodes().length <= 0) continue;
                for(int i : handler.getRequestCodes()) {
                     if(requestCode == i) {
                         handler.onActivityResult(requestCode, resultCode , data);
                         // Stops scanning this handler's codes after the first match; other
                         // handlers are still checked.
                         break;
                     }
                }
            }
        }
    }

    /**
     * Always unbinds the context, meaning execute runs on every cached handler.
     */
    public static void release(boolean rebind, boolean unbindListener) {
        releaseAll(rebind, unbindListener, true);
    }

    /**
     * @param unbindListener 是否断开当前绑定监听器
     */
    public static void releaseAll(boolean rebind, boolean unbindListener, boolean unbindContext) {
        if(platformHandlers == null) return;
        for(String key : platformHandlers.keySet()) {
            PlatformHandler handler = platformHandlers.get(key);
            if(handler == null) continue;
            // Per handler the order is execute, then reexecute, then clearing the listener; with
            // the default reexecute, rebind true makes execute run twice.
            if(unbindContext) {
                handler.execute();
            }
            if(rebind) {
                handler.reexecute();
            }
            if(unbindListener) {
                handler.setListener(null);
            }
        }
    }

    /**
     * Forwards the intent only when the cached handler for clazz is attached to this same Activity
     * instance, and returns true only in that case.
     */
    public static boolean dispatchIntent(Activity context, Class<? extends PlatformHandler> clazz, Intent intent) {
        if(platformHandlers != null && context != null && clazz != null && intent != null) {
            PlatformHandler handler = platformHandlers.get(clazz.getSimpleName());
            if(handler != null) {
                if(handler.getActivity() == context) {
                    handler.onNewIntent(intent);
                    return true;
                }
            }
        }
        return false;
    }
}
