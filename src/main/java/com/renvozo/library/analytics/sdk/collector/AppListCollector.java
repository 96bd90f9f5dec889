/*
 * Reports which apps from a package list are installed, as an app_list event stored through
 * EventStoreManager. The Lifecycle start checks GDPR and the APP_LIST switch, throttles with a
 * timestamp kept in the registry under lastTimeGetApps, and then posts the work to ThreadManager.
 * On that thread, collectAppList rechecks the privacy and switch flags and takes the package list
 * from the state store, falling back to the built-in KnownAppList. It probes each name through the
 * PackageManager and can replace each name with its MD5 hex. stop does nothing.
 */
package com.renvozo.library.analytics.sdk.collector;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.annotation.Nullable;

import com.renvozo.library.analytics.sdk.content.PrivacyControl;
import com.renvozo.library.analytics.sdk.content.SensitiveData;
import com.renvozo.library.analytics.sdk.content.SensitiveDataControl;
import com.renvozo.library.analytics.sdk.content.Switcher;
import com.renvozo.library.analytics.sdk.content.TeemoContext;
import com.renvozo.library.analytics.sdk.observer.Lifecycle;
import com.renvozo.library.analytics.sdk.observer.intent.IntentSpec;
import com.renvozo.library.analytics.sdk.db.EventStoreManager;
import com.renvozo.library.analytics.sdk.device.Md5Util;
import com.renvozo.library.analytics.sdk.model.EventInfo;
import com.renvozo.library.analytics.sdk.storage.StorageKey;
import com.renvozo.library.analytics.sdk.thread.ThreadManager;

import java.util.ArrayList;
import java.util.List;

public class AppListCollector implements Lifecycle {
    /**
     * Returns null in five cases: GDPR is on, the privacy flag or switch is off, the context is
     * null, or none of the listed packages is found. Otherwise it returns a non-empty array in the
     * order of the source list.
     */
    @Nullable
    public static String[] collectAppList(TeemoContext teemoContext) {
        if (!teemoContext.isGdprEnabled() && teemoContext.isPrivacyAllowed(PrivacyControl.C_APP_LIST)
                && teemoContext.isSwitcherOn(Switcher.APP_LIST)) {
            Context context = teemoContext.getContext();
            if (context == null) {
                return null;
            }
            // A null or empty list from the state store means none was delivered, so the built-in
            // default is probed instead.
            String[] packages = teemoContext.getStateStore().getAppList();
            if (packages == null || packages.length == 0) {
                packages = KnownAppList.PACKAGES;
            }
            PackageManager packageManager = context.getPackageManager();
            // 16 is only the starting capacity; the list grows as packages are found.
            List<String> installed = new ArrayList<>(16);
            for (String packageName : packages) {
                try {
                    // getPackageGids throws for a package that is not installed, and the catch
                    // below turns that into a skip. Only names that yield a non-null array are
                    // kept.
                    if (packageManager.getPackageGids(packageName) != null) {
                        // The control setting is checked for each package. Under MD5 the returned
                        // array holds hex digests in place of package names.
                        if (teemoContext.getSensitiveDataControl(SensitiveData.APP_LIST) == SensitiveDataControl.MD5) {
                            packageName = Md5Util.md5Hex(packageName);
                        }
                        installed.add(packageName);
                    }
                } catch (Exception ignored) {
                    // 未安装的应用会抛出异常，直接跳过
                }
            }
            if (installed.isEmpty()) {
                return null;
            }
            return installed.toArray(new String[installed.size()]);
        }
        return null;
    }

    @Override
    public void start() {
        final TeemoContext teemoContext = TeemoContext.getInstance();
        if (!teemoContext.isGdprEnabled() && teemoContext.isSwitcherOn(Switcher.APP_LIST)) {
            // Time in millis of the last collection, as stored in the registry.
            long lastTime = teemoContext.getRegistry().get(StorageKey.lastTimeGetApps).longValue();
            final long now = System.currentTimeMillis();
            // The throttle window is 300000 ms (5 minutes) for internal tests and 86400000 ms (24
            // hours) otherwise. For example, with lastTime 1000 and now 200000, an internal test
            // returns early because 199000 <= 300000.
            if (now - lastTime <= (teemoContext.isInternalTest() ? 300000L : 86400000L)) {
                return;
            }
            // The timestamp is saved before the background task runs. A later start inside the
            // window is therefore skipped even if this collection finds nothing and inserts no
            // event.
            teemoContext.getRegistry().put(StorageKey.lastTimeGetApps, Long.valueOf(now));
            ThreadManager.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    // Runs on the ThreadManager thread. The captured now, not the moment the list
                    // is read, becomes the event time.
                    String[] packages = collectAppList(teemoContext);
                    if (packages == null) {
                        return;
                    }
                    // Wraps the package array under the package_name key; putParam below reads the
                    // rule's prefix and value fields.
                    IntentSpec.Rule param = new IntentSpec.Rule("package_name", packages);
                    EventInfo eventInfo = new EventInfo.EventInfoBuilder()
                            .setTime(now)
                            .setEventType(3)
                            .setEventSource(1)
                            .setEventId("app_list")
                            .putParam(param.prefix, param.value)
                            .build();
                    // The event is stored with type 3 and source 1, the same pair EventCleaner
                    // uses for its log_delete record.
                    EventStoreManager.insertEvent(teemoContext.getContext(), eventInfo);
                }
            });
        }
    }

    @Override
    public void stop() {
    }

    // 云控未下发应用列表时使用的默认包名
    private static class KnownAppList {

        /**
         * collectAppList checks these in order. The trailing comma before the closing brace is
         * allowed in Java array initializers and adds no element.
         */
        private static final String[] PACKAGES = new String[]{"com.tencent.mm",
                "com.eg.android.AlipayGphone",
                "com.sina.weibo",
                "com.ss.android.article.news",
                "com.netease.newsreader.activity",
                "com.hupu.games",
                "com.huxiu",
                "com.tencent.reading",
                "com.netease.cloudmusic",
                "com.youdao.dict",
                "air.tv.douyu.android",
                "com.duowan.kiwi",
                "com.bugua.fight",
                "com.mogujie",
                "com.meilishuo",
                "com.p1.mobile.putong",
                "com.duowan.bi",
                "cn.ibuka.manga.ui",
                "com.idol.android",
                "com.wenba.bangbang",
                "com.MobileTicket",
                "ctrip.android.view",
                "com.taobao.idlefish",
                "com.android.chrome",
                "tv.danmaku.bili",
                "com.baozoumanhua.android",
                "com.douban.frodo",
                "com.zhihu.android",
                "com.cubic.autohome",
                "com.taobao.taobao",
                "com.achievo.vipshop",
                "com.tmall.wireless",
                "com.jingdong.app.mall",
                "so.ofo.labofo",
                "com.mobike.mobikeapp",
                "com.beastbike.bluegogo",
                "com.sdu.didi.psnger",
                "com.duoduo.child.story",
                "com.sinyee.babybus.talk2kiki",
                "com.baidu.BaiduMap",
                "com.autonavi.minimap",
                "com.smile.gifmaker",
                "com.nangua.xinfruit.tencent",
                "com.crocoware.android.wow",
                "com.blizzard.wtcg.hearthstone",
                "com.qqgame.hlddz",
                "com.yipiao",
                "com.hunantv.imgo.activity",
                "com.sankuai.meituan",
                "com.dianping.v1",
                "com.xunmeng.pinduoduo",
                "com.baidu.lbs.waimai",
                "com.kaola",
                "com.tencent.qt.qtl",
                "com.baidu.homework",
                "com.yangcong345.android.phone",
                "com.renvozo.wheecam",
                "com.wxw.meiyanpaipai",
                "com.renvozo.poster",
                "com.renvozo.makeup",
                "com.beauty.selfieplus",
                "com.magicv.airbrush",
                "com.renvozo.meipailite",
                "com.mt.mtxx.mtxx",
                "com.renvozo.meipaimv",
                "com.commsource.beautyplus",
                "com.commsource.beautyplus2017",
                "com.coe.zob",
                "com.renvozo.beautyplusme",
                "com.renvozo.meiyancamera",
                "com.renvozo.meiyancamerapad",
                "com.renvozo.meipu",
                "com.renvozo.partynow",
        };
    }
}
