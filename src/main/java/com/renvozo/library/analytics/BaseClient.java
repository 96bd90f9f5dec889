/*
 * Base of the analytics client, which can be set up only once per process and is reached through a
 * static holder. The constructor stores itself in the builder's holder, sets log levels, reads an
 * optional debug XML file from external storage, and builds a TeemoContext wired with collectors,
 * streams, privacy settings and the callbacks given here. Subclasses add settings through
 * configureContext and react through onContextCreated, in that order. After that it persists
 * builder extras (main client only), registers the context's activity lifecycle callbacks and
 * installs a crash reporter. The recording and listener methods then forward to the context's page
 * collector, log sink or event store.
 */
package com.renvozo.library.analytics;

import android.app.Application;
import android.content.ContentValues;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Xml;

import com.renvozo.library.analytics.core.ActivityInfoCache;
import com.renvozo.library.analytics.core.ActivityPageInscriber;
import com.renvozo.library.analytics.core.ActivityTaskSender;
import com.renvozo.library.analytics.gid.GidUpdater;
import com.renvozo.library.analytics.sdk.contract.Callbacks.GidChangeListener;
import com.renvozo.library.analytics.sdk.contract.ListenerSetter;
import com.renvozo.library.analytics.sdk.contract.TrackListener;
import com.renvozo.library.analytics.sdk.collector.EventCollector;
import com.renvozo.library.analytics.sdk.collector.PageCollector;
import com.renvozo.library.analytics.sdk.content.TeemoContext;
import com.renvozo.library.analytics.sdk.content.TeemoEnv;
import com.renvozo.library.analytics.sdk.db.EventContentProvider;
import com.renvozo.library.analytics.sdk.db.EventStoreManager;
import com.renvozo.library.analytics.sdk.device.StreamUtils;
import com.renvozo.library.analytics.sdk.logging.TeemoLogger;
import com.renvozo.library.analytics.sdk.observer.intent.IntentSpec;
import com.renvozo.library.analytics.task.CrashReporter;
import com.renvozo.library.analytics.task.EventRecorder;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

/**
 * Client基类
 */
abstract class BaseClient implements EventRecorder, TeemoContext.InitCallback {

	private static volatile SdkConfigHolder instance = null;

	/**
	 * If the static field is still empty, it is filled from the content provider's hub when that
	 * provider exists. It throws until a client has been stored through the constructor, and it
	 * returns that client.
	 */
	static EventRecorder getInstance() {
		if (instance == null && EventContentProvider.instance != null) {
			instance = (SdkConfigHolder) EventContentProvider.instance.contentHub;
		}
		if (instance == null || instance.getConfig() == null) {
			throw new UnsupportedOperationException(
					"Please, initialize Teemo by calling 'Teemo.setup(Application).start()' before this invocation!");
		}
		return instance.getConfig();
	}

	final TeemoContext core;

	/**
	 * A second construction throws once a config is stored. The holder gets this client before the
	 * context is built, so getInstance already works while the subclass hooks run.
	 */
	BaseClient(Teemo.Builder builder) {
		if (instance != null && instance.getConfig() != null) {
			throw new UnsupportedOperationException("Teemo should be initialized for once only.");
		}
		instance = builder.holder;
		instance.setConfig(this);
		// 初始化日志等级
		TeemoLogger.setLevels(
				builder.consoleLevel.value,
				builder.fileLevel.value);
		// 读取外部调试配置
		final Map<String, String> extraParams = onConfigure(builder);

		// 构建TeemoContext环境
		TeemoContext.Builder contentBuilder = new TeemoContext.Builder(builder.application, builder.holder)
				.setExtraParams(extraParams)
				.setCloudEnabled(builder.enabled)
				.setInitCallback(this) // 初始化核心库完成的监听
				.setGidInfoSupplier(GidUpdater.getGidInfoSupplier())
				.setGidChangeListener(createGidChangeListener(builder.listener))
				.setLogSink(new EventCollector())
				.setPageCollector(new PageCollector())
				.setActivityStream(new ActivityInfoCache(builder.bufferSize))
				.setSessionStream(new ActivityTaskSender())
				.setEventStream(new ActivityPageInscriber())
				.setSessionEnabled(builder.uploadEnabled)
				.setPrivacyControls(builder.privacyControls)
				.setSensitiveLevels(builder.sensitiveDataLevels);
		//子类可添加其它配置
		configureContext(contentBuilder);
		// 构建环境
		core = contentBuilder.build();

		// Runs only after core is assigned, so subclasses can rely on the finished context here.
		onContextCreated(core);

		// Extras become global event parameters only when the subclass reports itself as the main
		// client.
		if (builder.extras != null && isMainClient()) {
			persistValues(builder.extras);
		}

		Application.ActivityLifecycleCallbacks callbacks = core.getLifecycleCallbacks();

		builder.application.registerActivityLifecycleCallbacks(callbacks);

		setSessionListener(builder.sessionListener);

		// Replaces the process-wide default handler for uncaught exceptions, which covers every
		// thread that has no handler of its own.
		Thread.setDefaultUncaughtExceptionHandler(new CrashReporter());
	}

	/**
	 * 创建事件处理
	 */
	GidChangeListener createGidChangeListener(@Nullable StringIntListener listener) {
		// The base version ignores the listener and hands null to the context builder unless a
		// subclass overrides it.
		GidChangeListener result = null;
		return result;
	}

	@Override
	public void setListener(EventListener listener) {
		// Does nothing when the context was built without a log sink.
		TrackListener sink = core.getLogSink();
		if (sink == null) {
			return;
		}
		sink.onEvent(listener);
	}

	/**
	 * Returns null when the storage dir or the file is absent, or when any exception occurs; a
	 * null result discards any entries parsed before the failure.
	 */
	private static Map<String, String> onConfigure(Teemo.Builder builder) {
		Map<String, String> map = null;
		String dirFlie = TeemoEnv.StoragePaths.getExternalStorageDir();
		if (dirFlie == null) {
			return map;
		}
		BufferedInputStream stream = null;
		String str_filePath = dirFlie + File.separator + "AnalyticsConfig.xml";
		// 判断文件是否存在
		File file = new File(str_filePath);
		if (!file.exists()) {
			return map;
		}
		// This is set before parsing, so a file that exists but fails to parse still turns debug
		// mode on.
		TeemoEnv.debugMode = true;

		try {
			stream = new BufferedInputStream(new FileInputStream(file));
			XmlPullParser paser = Xml.newPullParser();
			paser.setInput(stream, "UTF-8");

			map = new HashMap<>(16);
			int eventType = paser.getEventType();
			// 判断当前事件是否是文档结束事件
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
					case XmlPullParser.START_TAG:
						// 以第一个属性值为键，标签文本为值
						if (paser.getAttributeCount() > 0) {
							String text = paser.getAttributeValue(0);
							// Each start tag with at least one attribute maps its first attribute
							// value to its text; for example, an element with attribute name="k"
							// and text v yields k -> v. nextText throws on an element that has
							// child elements, and the catch below then returns null.
							String nextText = paser.nextText();
							map.put(text, nextText);
						}
						break;
				}
				//进入下一个元素并触发相应事件
				eventType = paser.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
			map = null;
		} finally {
			StreamUtils.closeQuietly(stream);
		}

		return map;
	}

	abstract void configureContext(TeemoContext.Builder contentBuilder);

	protected abstract boolean isMainClient();

	abstract void onContextCreated(TeemoContext core);

	/**
	 * No-op here; subclasses may override it to accept the builder's session listener.
	 */
	void setSessionListener(SessionListener listener) {
	}

	@Override
	public void onInit(TeemoContext content) {
	}

	@Override
	public void setTag(String tag) {
		// The tag is stored as the "channel" event parameter through the event store.
		EventStoreManager.updateEventParams(core.getContext(), "channel", tag);
	}

	@Override
	public void record(String key, IntentSpec.Rule... values) {
		// Returns silently when the context has no page collector; otherwise the key and rules go
		// to onPageStart.
		final ListenerSetter provider = core.getPageCollector();
		if (provider == null) {
			return;
		}
		provider.onPageStart(key, values);
	}

	@Override
	public void recordOnce(String key, IntentSpec.Rule... values) {
		// Same null guard as record, but this forwards to onPageStop.
		ListenerSetter provider = core.getPageCollector();
		if (provider == null) {
			return;
		}
		provider.onPageStop(key, values);
	}

	/**
	 * 持久化事件属性, 只针对所有事件都有效
	 */
	public void persistValues(HashMap<String, String> extras) {
		// Null values become empty strings and null or empty keys are dropped; for example, {"a":
		// null, "": "x"} writes only a = "". All kept pairs are written in one updateGlobalParams
		// call.
		ContentValues values = new ContentValues();
		for (Map.Entry<String, String> entry : extras.entrySet()) {
			final String key = entry.getKey();

			String value = entry.getValue();
			if (value == null) {
				value = "";
			}

			if (!TextUtils.isEmpty(key)) {
				values.put(key, value);
			}
		}
		EventStoreManager.updateGlobalParams(core.getContext(), values);
	}
}
