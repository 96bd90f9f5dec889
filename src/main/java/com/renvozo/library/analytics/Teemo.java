/*
 * Static entry point for the analytics library. An app configures a Builder from newBuilder, and
 * start() validates it and runs setup. Setup creates MainClient in the main process or
 * NonMainClient elsewhere, and stores that client in the builder's SdkConfigHolder. Each record
 * method forwards to the EventRecorder returned by BaseClient.getInstance().
 */
package com.renvozo.library.analytics;

import android.app.Application;

import com.renvozo.library.analytics.sdk.content.PrivacyControl;
import com.renvozo.library.analytics.sdk.content.SensitiveData;
import com.renvozo.library.analytics.sdk.device.AppUtils;
import com.renvozo.library.analytics.sdk.logging.TeemoLogger;
import com.renvozo.library.analytics.sdk.observer.intent.IntentSpec;
import com.renvozo.library.analytics.task.EventRecorder;

import java.security.InvalidParameterException;
import java.util.HashMap;

public class Teemo {

    static EventRecorder getClient() {
        return BaseClient.getInstance();
    }

    public static Builder newBuilder(Application application) {
        return new Builder(application);
    }

    public static void recordEvent(String tag) {
        getClient().setTag(tag);
    }

    public static void recordEventWithParams(String tag, IntentSpec.Rule... rules) {
        getClient().setListener(new EventListener(tag, 0, 0, rules));
    }

    public static void recordEventWithoutParams(String tag) {
        // The cast makes the varargs array itself null rather than an empty array.
        recordEventWithParams(tag, (IntentSpec.Rule[]) null);
    }

    public static void recordStartEvent(String tag, IntentSpec.Rule... rules) {
        getClient().record(tag, rules);
    }

    public static void recordEndEvent(String tag, IntentSpec.Rule... rules) {
        getClient().recordOnce(tag, rules);
    }

    /**
     * Fills in a DefaultConfigHolder when none was given, so holder is non-null before setConfig
     * is called.
     */
    private static void setup(Builder builder) {
        final long start = System.currentTimeMillis();
        // The process check alone decides the client type; every other builder setting is passed
        // on to that client's constructor.
        final boolean isMainProcess = AppUtils.isMainProcess(builder.application);
        final BaseClient client;
        if (builder.holder == null) {
            builder.holder = new SdkConfigHolder.DefaultConfigHolder();
        }
        if (isMainProcess) {
            client = new MainClient(builder);
        } else {
            client = new NonMainClient(builder);
        }
        builder.holder.setConfig(client);
        // Measures client construction only. Example: a start of 1000 ms and an end of 1012 ms
        // logs 12ms.
        long timeElapsed = System.currentTimeMillis() - start;
        TeemoLogger.info("Teemo", "TimeElapsed(%s):%sms", "Teemo.setup", timeElapsed);
    }

    public static class Builder {
        final Application application;
        StringIntListener listener;

        LogLevel consoleLevel = LogLevel.VERBOSE;
        LogLevel fileLevel = LogLevel.DEBUG;
        boolean enabled = true;

        int bufferSize = 273;

        SdkConfigHolder holder = null;

        boolean uploadEnabled = true;

        SessionListener sessionListener = null;
        /**
         * 额外的参数
         */
        HashMap<String, String> extras = null;

        /**
         * Indexed by PrivacyControl ordinal, so its length must match values(); the constructor
         * writes the defaults into it.
         */
        boolean[] privacyControls = new boolean[PrivacyControl.values().length];


        /**
         * One level per SensitiveData constant, indexed the same way; every entry starts at 0.
         */
        int[] sensitiveDataLevels = new int[SensitiveData.values().length];

        Builder(Application application) {
            this.application = application;
            PrivacyControl.setDefaultPrivacyControls(privacyControls);
        }

        public Builder setConsoleLevel(LogLevel consoleLevel) {
            this.consoleLevel = consoleLevel;
            return this;
        }

        public Builder enablePrivacyControl(PrivacyControl privacyControl) {
            // Only switches a control on; the builder has no call here that turns one off.
            privacyControls[privacyControl.ordinal()] = true;
            return this;
        }


        public Builder setEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        /**
         * Throws InvalidParameterException for a null application or a null console or file level,
         * before any client is created.
         */
        public void start() {
            if (application == null) {
                throw new InvalidParameterException("mApplication isn't null.");
            }
            if (consoleLevel == null || fileLevel == null) {
                throw new InvalidParameterException(
                        "LogConsoleLevel and LogFileLevel isn't null.");
            }
            Teemo.setup(Builder.this);
        }

        public Builder setFileLevel(LogLevel fileLevel) {
            this.fileLevel = fileLevel;
            return this;
        }

        public Builder setUploadEnabled(boolean uploadEnabled) {
            this.uploadEnabled = uploadEnabled;
            return this;
        }
    }
}
