/*
 * Looks up OAID, VAID and AAID through MdidSdkHelper on a background thread and stores changed
 * values in the registry. onEvent starts the lookup only for an internal context. DeviceIdThread
 * then calls InitSdk with this object as listener and logs the return code and elapsed time. The
 * ids themselves arrive in OnSupport, which writes each non-empty id that differs from the stored
 * one. The thread field refers to the running lookup and is cleared when it ends or fails to
 * start.
 */
package com.renvozo.library.analytics;

import android.content.Context;

import com.bun.miitmdid.core.IIdentifierListener;
import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.supplier.IdSupplier;
import com.renvozo.library.analytics.sdk.content.TeemoContext;
import com.renvozo.library.analytics.sdk.logging.TeemoLogger;
import com.renvozo.library.analytics.sdk.observer.Event;
import com.renvozo.library.analytics.sdk.observer.EventListener;
import com.renvozo.library.analytics.sdk.storage.StorageKey;
import com.renvozo.library.analytics.sdk.storage.StorageManager;

public class MdidIdentifierTrigger implements IIdentifierListener, EventListener {
    /**
     * Set while a lookup thread exists; reset to null in run's finally block or when start throws.
     */
    private DeviceIdThread thread;

    /**
     * 初始化MdidSdk
     *
     * @param context 应用上下文
     * @return ErrorCode
     */
    private int initMdidSdk(Context context) {
        // Passes this object as the listener, so the ids come back through OnSupport; the returned
        // code is only logged.
        return MdidSdkHelper.InitSdk(context, true, this);
    }

    @Override
    public void OnSupport(boolean isSupport, IdSupplier _supplier) {
        // A null supplier is ignored, which leaves all three stored ids untouched.
        if (_supplier == null) {
            return;
        }
        try {
            if (_supplier.isSupported()) {
                TeemoLogger.error("MdIdTrigger", "OnSupport ->MdidSdk 支持设备");
                StorageManager reg = TeemoContext.getInstance().getRegistry();
                String oaid = _supplier.getOAID();
                // Writes only a non-empty id that differs from the stored one, so repeated
                // callbacks with the same OAID cause no new write.
                if (!oaid.isEmpty() && !oaid.equals(reg.get(StorageKey.deviceIdOaid))) {
                    TeemoLogger.error("MdIdTrigger", "OnSupport ->MdidSdk OAID = " + oaid);
                    reg.put(StorageKey.deviceIdOaid, oaid);
                }
                String vaid = _supplier.getVAID();
                if (!vaid.isEmpty() && !vaid.equals(reg.get(StorageKey.deviceIdVaid))) {
                    TeemoLogger.error("MdIdTrigger", "OnSupport ->MdidSdk VAID = " + vaid);
                    reg.put(StorageKey.deviceIdVaid, vaid);
                }
                String aaid = _supplier.getAAID();
                if (!aaid.isEmpty() && !aaid.equals(reg.get(StorageKey.deviceIdAaid))) {
                    TeemoLogger.error("MdIdTrigger", "OnSupport ->MdidSdk AAID = " + aaid);
                    reg.put(StorageKey.deviceIdAaid, aaid);
                }
            } else {
                TeemoLogger.error("MdIdTrigger", "OnSupport ->MdidSdk 不支持设备");
            }
        } catch (Exception e) {
            // Any exception, including one from a null id string, ends the update here, so ids not
            // yet processed are not stored.
            e.printStackTrace();
        }
    }

    @Override
    public void onEvent(Event<String> event) {
        TeemoContext context = TeemoContext.getInstance();
        // Only a context marked internal (MainClient) starts the lookup.
        if (!context.isInternal()) {
            return;
        }
        startDeviceIdThread(context.getContext());
    }

    private void startDeviceIdThread(Context context) {
        // Taken before the thread starts, so the logged offset covers thread startup as well as
        // InitSdk.
        long startTime = System.currentTimeMillis();
        thread = new DeviceIdThread(context, startTime);
        try {
            thread.start();
        } catch (Exception e) {
            e.printStackTrace();
            thread = null;
        }
    }

    private class DeviceIdThread extends Thread {
        private long startTime;
        private Context context;

        DeviceIdThread(Context context, long startTime) {
            thread = this;
            this.startTime = startTime;
            this.context = context;
            setName("Teemo_Mdid_GetDeviceThread");
        }

        @Override
        public void run() {
            try {
                // InitSdk runs on this thread, not on the thread that dispatched the event.
                int errCode = initMdidSdk(context);
                long offset = System.currentTimeMillis() - startTime;
                // Five known return codes each get a descriptive log line; any other code gets
                // only the summary line below.
                if (errCode == 1008614) {
                    TeemoLogger.error("MdIdTrigger", "OnDirectCallCode ->ErrorCode = " + errCode + "# 获取接口是异步的，结果会在回调中返回，回调执行的回调可能在工作线程");
                } else if (errCode == 1008613) {
                    TeemoLogger.error("MdIdTrigger", "OnDirectCallCode ->ErrorCode = " + errCode + "# 加载配置文件出错");
                } else if (errCode == 1008611) {
                    TeemoLogger.error("MdIdTrigger", "OnDirectCallCode ->ErrorCode = " + errCode + "# 不支持的设备厂商");
                } else if (errCode == 1008612) {
                    TeemoLogger.error("MdIdTrigger", "OnDirectCallCode ->ErrorCode = " + errCode + "# 不支持设备");
                } else if (errCode == 1008615) {
                    TeemoLogger.error("MdIdTrigger", "OnDirectCallCode ->ErrorCode = " + errCode + "# 反射调用出错");
                }
                // Logged for every code. Example: start at 5000 ms and finish at 5042 ms logs
                // offset = 42.
                TeemoLogger.error("MdIdTrigger", "OnDirectCallCode ->ErrorCode = " + errCode + "# offset = " + offset);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs on success and on exception alike, so a finished lookup never stays
                // referenced.
                thread = null;
            }
        }
    }
}
