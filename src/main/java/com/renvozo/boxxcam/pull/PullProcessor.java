/*
 * Base class for handlers that receive the parsed pull container from PullEngine. processBean
 * tells the engine whether this processor will show something. The engine-supplied Listener must
 * then get onDone once that content is finished, so the engine can pull again. onReset is called
 * when a new pull arrives while this processor is still pending.
 */
package com.renvozo.boxxcam.pull;

import android.app.Activity;
import android.support.annotation.WorkerThread;

import com.renvozo.boxxcam.bean.PullContainerBean;

/**
 * Pull处理类
 */
public abstract class PullProcessor<T>{
    protected final String TAG = SilentUpdateProcessor.class.getSimpleName();

    public interface Listener {
        void onDone();
    }
    protected PullProcessor.Listener listener;

    protected final Activity activity;

    public PullProcessor(Activity activity) {
        this.activity = activity;
    }

    /**
     * Does nothing by default; subclasses override it to react to a pull request made while they
     * are still pending.
     */
    public void onReset() {}

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * 处理容器类，由拉取引擎类处理后分发到处理类中进行业务处理；
     * <p><strong>注意：每个Processor实例仅管理自己的数据，不需要也不应该关心与处理无关的数据；</strong></p>
     * @param bean 容器类的{@link PullContainerBean}
     * @return 如果这个Processor有数据需要展示则为true,否则应为false
     */
    @WorkerThread
    public abstract boolean processBean(PullContainerBean bean);
}
