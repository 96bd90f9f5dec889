/*
 * Turns an Activity into an IntentInfo record, reusing one record per activity hash code and
 * resolving a page name from the bit flags given at construction. On a miss in the info cache,
 * convert calls resolvePageName. That method tries the activity's own name provider, then a
 * per-class name cache, then the Named annotation, then the class name, and each of the uncached
 * steps is gated by its flag bit. Both caches hold soft references, so an entry can be cleared
 * under memory pressure and is then rebuilt on the next call.
 */
package com.renvozo.library.analytics.core;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.SparseArray;

import com.renvozo.library.analytics.annotation.Exported;
import com.renvozo.library.analytics.annotation.Named;
import com.renvozo.library.analytics.PageNameProvider;
import com.renvozo.library.analytics.sdk.contract.Converter;
import com.renvozo.library.analytics.sdk.observer.intent.IntentInfo;

import java.lang.annotation.Annotation;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

public class ActivityInfoCache implements Converter<Activity, IntentInfo> {
    /**
     * Holder stored per activity class; once a holder is found in the cache, resolvePageName
     * returns its name even when that name is empty.
     */
    private static class CachedName {
        @Nullable
        String name;

        CachedName(@Nullable String name) {
            this.name = name;
        }
    }

    /**
     * Keyed by class, so all instances of one activity type share a resolved name; when a
     * reference has been cleared, getCachedName reports a miss and the name is resolved again.
     */
    private Map<Class<Activity>, SoftReference<CachedName>> activityNameCache = new HashMap<Class<Activity>, SoftReference<CachedName>>();
    /**
     * Keyed by Activity.hashCode(), so each activity instance maps to one reused IntentInfo.
     */
    private SparseArray<SoftReference<IntentInfo>> infoCache = new SparseArray<SoftReference<IntentInfo>>();

    private final int flags;

    public ActivityInfoCache(int flags) {
        this.flags = flags;
    }

    @Nullable
    private CachedName getCachedName(Class<Activity> clazz) {
        SoftReference<CachedName> cachedNameRef = activityNameCache.get(clazz);
        if (cachedNameRef != null) {
            return cachedNameRef.get();
        }
        return null;
    }

    @Nullable
    private IntentInfo getCachedInfo(int hashCode) {
        SoftReference<IntentInfo> infoRef = infoCache.get(hashCode);
        if (infoRef != null) {
            return infoRef.get();
        }
        return null;
    }

    private void cacheInfo(int hashCode, IntentInfo info) {
        SoftReference<IntentInfo> infoRef = new SoftReference<IntentInfo>(info);
        infoCache.put(hashCode, infoRef);
    }

    private void cacheName(Class<Activity> clazz, CachedName name) {
        SoftReference<CachedName> nameRef = new SoftReference<CachedName>(name);
        activityNameCache.put(clazz, nameRef);
    }

    @Nullable
    private String resolvePageName(Activity activity) {
        Class clazz = activity.getClass();

        // A class marked Exported gets no page name at all, before any flag is checked, and
        // nothing is cached for it.
        Annotation exported = clazz.getAnnotation(Exported.class);
        if (exported != null) {
            return null;
        }

        String pageName = null;

        // bit 0x1: the activity supplies its own page name
        boolean fromMember = (flags & 1) == 1;
        if (fromMember && activity instanceof PageNameProvider) {
            pageName = ((PageNameProvider) activity).getPageName();
        }

        if (!TextUtils.isEmpty(pageName)) {
            return pageName;
        }

        // A provider-supplied name returns before this point and is never cached, so it is read
        // again on every call; only annotation and class-name results land in this cache.
        CachedName cachedName = getCachedName(clazz);
        if (cachedName != null) {
            return cachedName.name;
        }

        // bit 0x10: page name taken from the class annotation
        boolean fromAnnotation = (flags & 0x10) == 16;
        if (fromAnnotation) {
            Named named = (Named) clazz.getAnnotation(Named.class);
            if (named != null) {
                pageName = named.name();
                CachedName name = new CachedName(pageName);
                cacheName(clazz, name);
            }
        }

        if (!TextUtils.isEmpty(pageName)) {
            return pageName;
        }

        // bit 0x100: page name falls back to the class name
        boolean fromClassName = (flags & 0x100) == 256;
        // Example: flags 0x101 with an activity that is neither a PageNameProvider nor annotated
        // with Named yields the fully qualified class name, which is cached for later instances;
        // with flags 0 the method returns null.
        if (fromClassName) {
            pageName = clazz.getName();
            CachedName name = new CachedName(pageName);
            cacheName(clazz, name);
        }

        return pageName;
    }

    @NonNull
    @Override
    public IntentInfo convert(Activity activity) {
        int hashCode = activity.hashCode();
        IntentInfo cachedInfo = getCachedInfo(hashCode);
        boolean reused;
        if (cachedInfo != null) {
            reused = true;
        } else {
            reused = false;
        }

        // A reused record only has its summary refreshed from the current intent; its page name
        // stays as first resolved.
        if (reused) {
            cachedInfo.setSummary(activity.getIntent());
            return cachedInfo;
        }

        String pageName = resolvePageName(activity);
        IntentInfo info = new IntentInfo(hashCode, pageName, activity.getIntent());

        cacheInfo(hashCode, info);
        return info;
    }
}
