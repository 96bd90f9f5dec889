/*
 * Fetches the pull document from one URL and hands the parsed container to registered processors
 * in a fixed priority. The update processor runs first, and the inner-push processor runs only
 * when the update processor shows nothing. PendingProcessor remembers which processor currently
 * owns a dialog; while one is set, pull() sends no request and calls that processor's onReset
 * instead. The constructor wires every processor to a listener whose onDone clears that slot, and
 * Callback reports start, success and errors to the caller.
 */
package com.renvozo.boxxcam.pull;

import android.text.TextUtils;

import com.renvozo.boxxcam.bean.PullContainerBean;
import com.renvozo.boxxcam.utils.NetworkUtil;
import com.renvozo.grace.http.HttpManager;
import com.renvozo.grace.http.HttpRequest;
import com.renvozo.grace.http.HttpResponse;
import com.renvozo.grace.http.callback.HttpCallback;
import com.renvozo.library.camera.util.DebugLog;

import java.util.HashMap;
import java.util.Map;

/**
 * 拉取数据引擎类，负责拉取数据，每次拉取一次。
 * <ol>
 * <li>获取数据后交给配置的Processor进行派发处理；</li>
 * <li>拉取过程需要有网络连接，没有网络时不发送请求。</li>
 * </ol>
 */
public class PullEngine {
    private final String logTag = PullEngine.class.getSimpleName();
    private final String url;
    /**
     * Keyed by DataProcessorTypeEnum names; dispatchBean reads only the CHECK_UPDATE and
     * INNER_PUSH entries.
     */
    private final Map<String, PullProcessor> processors;

    private final Callback callback;

    private final PendingProcessor pending;
    /**
     * A single slot that holds the processor whose content is still outstanding; when empty, the
     * next pull may send a request.
     */
    private class PendingProcessor {
        private PullProcessor processor;

        public void setProcessor(PullProcessor processor) {
            this.processor = processor;
        }

        public boolean hasProcessor() {
            return this.processor != null;
        }

        public PullProcessor getProcessor() {
            return processor;
        }

        public void clear() {
            this.processor = null;
        }
    }
    /**
     * All processors share this one listener, so an onDone from any processor clears the slot,
     * whichever processor it holds.
     */
    PullProcessor.Listener processorListener = new PullProcessor.Listener() {
        @Override
        public void onDone() {
            pending.clear();
        }
    };

    /**
     * 拉取错误的枚举类型
     */
    public enum PullErrorCodeEnum {
        /**
         * 网络不可用
         */
        NETWORK_ERROR,
        /**
         * 拉取异常
         */
        PULL_ERROR
    }

    /**
     * 发起拉取请求的回调
     */
    public interface Callback {
        /**
         * 拉取开始
         */
        void onStart();
        /**
         * 拉取成功
         */
        void onSuccess();
        /**
         * 拉取出现错误
         */
        void onError(PullErrorCodeEnum code);
    }

    /**
     * 构建拉取引擎类的建造者，方便构建对象并对对象赋值；
     */
    public static class Builder {
        private String url;
        private Map<String, PullProcessor> processors;
        private Callback callback;

        public Builder() {
            // Sized to the number of processor types.
            processors = new HashMap<>(DataProcessorTypeEnum.values().length);
        }

        public Builder setCallback(Callback callback) {
            this.callback = callback;
            return this;
        }

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        public Builder addProcessor(String key, PullProcessor processor) {
            this.processors.put(key, processor);
            return this;
        }

        public PullEngine build() {
            return new PullEngine(this);
        }
    }

    public PullEngine(Builder builder) {
        url = builder.url;
        processors = builder.processors;
        callback = builder.callback;

        // Attaches the shared listener to every non-null processor, so its onDone releases the
        // engine.
        for (Map.Entry<String, PullProcessor> entry : processors.entrySet()) {
            PullProcessor processor = entry.getValue();
            if (processor != null) {
                processor.setListener(processorListener);
            }
        }

        pending = new PendingProcessor();
    }

    /**
     * The slot is set before processBean because a processor may call onDone synchronously, for
     * example when no update is needed, and that clears it. For example, if the update processor
     * returns true, the push processor is not consulted on this pull. If it returns false, the
     * slot is cleared and the push processor gets the same container.
     */
    private void dispatchBean(PullContainerBean bean) {
        if (processors.containsKey(DataProcessorTypeEnum.CHECK_UPDATE.mName)) {
            PullProcessor processor = processors.get(DataProcessorTypeEnum.CHECK_UPDATE.mName);
            pending.setProcessor(processor);
            if (processor.processBean(bean)) {
                return;
            } else {
                pending.clear();
                if (!processors.containsKey(DataProcessorTypeEnum.INNER_PUSH.mName)) {
                    return;
                }
            }
        } else if (!processors.containsKey(DataProcessorTypeEnum.INNER_PUSH.mName)) {
            return;
        }
        PullProcessor processor = processors.get(DataProcessorTypeEnum.INNER_PUSH.mName);
        pending.setProcessor(processor);
        if (!processor.processBean(bean)) {
            pending.clear();
        }
    }

    /**
     * Checks run in order: missing URL, then an outstanding processor, then no network. Each
     * returns without sending a request, and onStart fires only when a request is actually queued.
     */
    public void pull() {
        if (url == null) {
            DebugLog.logDebug(logTag, "pullConfig is null");
            return;
        } else if (pending.hasProcessor()) {
            pending.getProcessor().onReset();
            return;
        } else if (! NetworkUtil.isNetworkAvailable()) {
            if (callback != null) {
                callback.onError(PullErrorCodeEnum.NETWORK_ERROR);
            }
            return;
        }

        if (callback != null) {
            callback.onStart();
        }

        HttpManager.getInstance().enqueue(new HttpRequest(null, url), new HttpCallback() {
            @Override
            public void onFail(HttpRequest httpRequest, Exception e) {
                if (callback != null) {
                    callback.onError(PullErrorCodeEnum.PULL_ERROR);
                }
            }

            @Override
            public void onResponse(HttpResponse httpResponse) {
                // onSuccess is reported for any response, before the body is parsed or dispatched.
                if (callback != null) {
                    callback.onSuccess();
                }
                // 去掉返回结果中多余的换行标记
                String json = httpResponse.getBodyString();
                // Removes each "<br \/>" sequence from the body before parsing; an empty body is
                // passed on unchanged.
                PullContainerBean bean = PullContainerBean.parsePullData(!TextUtils.isEmpty(json) ? json.replace("<br \\/>", "") : json);
                dispatchBean(bean);
            }
        });
    }
}
