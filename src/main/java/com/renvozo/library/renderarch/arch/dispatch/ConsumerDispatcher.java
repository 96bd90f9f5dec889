/*
 * Routes each rendered frame from the GL thread through a fixed chain of two consumers. The first
 * is a DetectConsumer, whose callback runs the session's ready result nodes when the session
 * carries byte data. The second is an internal consumer that checks the stream id, copies frame
 * state to RenderCallback listeners, feeds detection results to render nodes, lets the listener
 * manager replace the display surface and notifies FrameReceivers. Separately, onOutputTexture
 * hands an output texture to each registered RenderStage in order. Receiver-list changes run on
 * the render thread when possible, and engine lifecycle hooks attach or detach receivers and
 * create or discard the shared FrameSlot.
 */
package com.renvozo.library.renderarch.arch.dispatch;

import android.support.annotation.NonNull;
import android.support.annotation.RestrictTo;

import com.renvozo.library.camera.node.NodesServer;
import com.renvozo.library.camera.node.RenderNode;
import com.renvozo.library.camera.node.ResultNode;
import com.renvozo.library.camera.node.listener.RenderCallback;
import com.renvozo.library.camera.listener.BaseListener;
import com.renvozo.library.camera.util.DebugLog;
import com.renvozo.library.camera.util.MethodTimeUtils;
import com.renvozo.library.renderarch.arch.ArchListeners;
import com.renvozo.library.renderarch.arch.FrameContext;
import com.renvozo.library.renderarch.arch.RenderFrame;
import com.renvozo.library.renderarch.arch.consumer.detect.DetectConsumer;
import com.renvozo.library.renderarch.arch.detect.Detector;
import com.renvozo.library.renderarch.arch.frame.snapshot.FrameSlot;
import com.renvozo.library.renderarch.arch.frame.snapshot.RenderSession;
import com.renvozo.library.renderarch.arch.lifecycle.api.EglEngine;
import com.renvozo.library.renderarch.arch.stage.RenderStage;
import com.renvozo.library.renderarch.gles.EglCore;
import com.renvozo.library.renderarch.gles.surface.GlSurface;
import com.renvozo.library.renderarch.gles.resource.texture.GLTexture;
import com.renvozo.library.renderarch.util.Tracer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;

/**
 * 从gl线程dispatch GLTexture到多个gl工作流中
 */
public class ConsumerDispatcher implements OutputTextureListener, TextureOutputListener {

    /**
     * Engine that owns the render thread; it answers which thread is current, runs posted tasks
     * and supplies the EglCore that receivers attach to.
     */
    private final EglEngine eglEngine;
    /**
     * Ordered stages that onOutputTexture feeds; the add paths reject duplicates, and changes
     * normally happen on the render thread, or on the caller's thread under lock when the engine
     * is not prepared.
     */
    private final List<RenderStage> outputReceivers = new ArrayList<>();
    /**
     * Set whenever the receiver set changes or requireMakeCurrent is called, and cleared by the
     * next onOutputTexture pass; while set, the receiver's isEnabled check is forced even with a
     * single receiver.
     */
    private boolean makeCurrentRequired = true;
    /**
     * Notified at the end of every accepted frame by the internal consumer; this class only adds
     * to it.
     */
    private final List<FrameReceiver> frameCallbacks = new ArrayList<>();

    /**
     * Stays -1 until set, and isTargetFrame requires a positive value, so no frame is accepted
     * before setTargetFrameId is given a positive id.
     */
    private int targetFrameId = -1;
    private DispatchListenerManager listenerManager = new DispatchListenerManager();
    /**
     * Single slot reused for every frame; prepareFrameState creates it and releaseFrameState nulls
     * it, so callbacks that use it only work between engine prepare and stop.
     */
    private FrameSlot frameState;
    private NodesServer cameraSession;
    /**
     * Volatile so a value set from one thread is seen by handleAdd/handleRemoveOutputReceiver
     * running on the render thread.
     */
    private volatile boolean engineListenerExists;
    /**
     * Guards the add path and the two engine lifecycle hooks, which all touch outputReceivers.
     */
    private final Object lock = new Object();
    /**
     * Two parties, the caller of removeOutputReceiver and its posted render-thread task, so the
     * caller blocks until removal has finished; the barrier resets after each trip and can be
     * reused.
     */
    private final CyclicBarrier removeBarrier = new CyclicBarrier(2);


    /*内部结果消费者：
    在当前模块内部实现 outputTexture() 的消费者
    * */
    private TextureOutputListener internalConsumer = new TextureOutputListener() {
        /**
         * 将相关的渲染结果  通过节点 设置数据
         */
        private void setNodeData(RenderSession renderSession) {
            // Needs detection data and a node source; without them no node receives anything.
            if (renderSession.renderer == null || renderSession.renderer.data == null || cameraSession == null) {
                return;
            }
            //数据包
            Detector.ResultExtras resultData = (Detector.ResultExtras) renderSession.renderer.data;
            //渲染节点
            ArrayList<RenderNode> nodes = cameraSession.getProcessNodes();
            // Each process node gets the value stored under its own tag, but only while the
            // session is not ready; for a ready session the loop changes nothing.
            int nodesSize = nodes.size();
            for (int i = 0; i < nodesSize; i++) {
                RenderNode n = nodes.get(i);
                Object o = resultData.values.get(nodes.get(i).getTag());
                if (!renderSession.ready) {
                    n.setData(o);
                }
            }
        }
        /**
         * 将相关的渲染回调结果分发到 RenderCallback 上
         */
        private void dispatchTextureCallbacks(RenderSession renderSession) {
            if (cameraSession != null) {
                // Session fields are copied into the one shared slot, so listeners always receive
                // the same FrameSlot object, overwritten each frame; this relies on
                // prepareFrameState having created it.
                frameState.active = renderSession.ready;
                frameState.timestampMs = renderSession.timestampMs;
                frameState.frameId = renderSession.frameId;
                frameState.info.copyFrom(renderSession.frameInfo);
                frameState.byteFrame.copyFrom(renderSession.byteFrame);
                frameState.bufferFrame.copyFrom(renderSession.bufferFrame);
                //分发到监听节点
                ArrayList<BaseListener> mNodes = cameraSession.getCameraNodes();
                // Only listeners that are RenderCallbacks are called; timing is measured and
                // logged only when MethodTimeUtils is enabled, otherwise timer stays 0 and is
                // unused.
                for (int i = 0; i < mNodes.size(); i++) {
                    if (mNodes.get(i) instanceof RenderCallback) {
                        long timer = 0L;
                        if (MethodTimeUtils.isEnabled()) {
                            timer = System.currentTimeMillis();
                        }
                        ((RenderCallback) mNodes.get(i)).onRenderResult(frameState);
                        if (MethodTimeUtils.isEnabled()) {
                            MethodTimeUtils.logMethodCost(mNodes.get(i), "onTextureCallback", timer);
                        }
                    }
                }
            }
        }
        /**
         * 更新显示图Surface纹理
         */
        private void updateSurface(RenderSession renderSession, GLTexture texture) {
            GlSurface surface = renderSession.surface;
            // The manager may return a different surface, so it is stored back into the session
            // for later steps.
            renderSession.surface = listenerManager.dispatch(renderSession, surface, texture); // 把更新后的纹理图重新赋值
        }

        /**
         * 分发到 渲染节点
         */
        private void sendToNodes(RenderSession renderSession) {
            if (renderSession.renderer == null) {
                return;
            }
            Detector.ResultExtras resultData = (Detector.ResultExtras) renderSession.renderer.data; // 渲染结果数据
            if (resultData == null || cameraSession == null) {
                return;
            }
            //渲染节点
            ArrayList<RenderNode> nodes = cameraSession.getProcessNodes();
            int size = nodes.size();
            for (int i = 0; i < size; i++) {
                RenderNode n = nodes.get(i);
                // Disabled nodes are skipped; enabled ones get their tagged value plus the whole
                // session.
                if (n.isEnabled()) {
                    Object o = resultData.values.get(nodes.get(i).getTag());
                    long currentTimeMillis = 0L;
                    if (MethodTimeUtils.isEnabled()) {
                        currentTimeMillis = System.currentTimeMillis();
                    }
                    n.applyData(o, renderSession);
                    if (MethodTimeUtils.isEnabled()) {
                        MethodTimeUtils.logMethodCost(nodes.get(i), "send", currentTimeMillis);
                    }
                }
            }
        }

        @Override
        public void outputTexture(RenderSession renderSession, GLTexture texture) {
            // Sessions from any other stream reach no listener, node or FrameReceiver.
            if (!isTargetFrame(renderSession.streamId)) {
                DebugLog.logDebug("ConsumerDispatcher", "outputTexture stream data is invalid stream");
                return;
            }
            // Fixed order: listeners see the frame state first, nodes then apply results, the
            // surface is updated after that, node data is set next, and FrameReceivers are told
            // last.
            dispatchTextureCallbacks(renderSession);
            sendToNodes(renderSession);
            updateSurface(renderSession, texture);
            setNodeData(renderSession);
            int size = frameCallbacks.size();
            for (int i = 0; i < size; i++) {
                frameCallbacks.get(i).onFrameReady(renderSession.renderer, renderSession.ready);
            }
        }
    };



    /**
     * Field initialisers run in declaration order before the constructor body, so internalConsumer
     * above is already assigned when createConsumers adds it; moving this line above it would add
     * null.
     */
    private List<TextureOutputListener> consumers = createConsumers();



    /**
     * Only stores the engine; the consumer chain was already built by the field initialiser.
     */
    public ConsumerDispatcher(@NonNull EglEngine glProcessor) {
        eglEngine = glProcessor;
    }


    /**
     * 交给结果节点处理渲染结果
     */
    private void applyProcessors(RenderSession renderSession) {
        // Each result node that reports itself ready computes on the session in list order,
        // wrapped in a Tracer section and timing marks named after the node.
        if (cameraSession != null) {
            ArrayList<ResultNode> resultNodes = cameraSession.getResultNodes();
            int nodesSize = resultNodes.size();
            for (int i = 0; i < nodesSize; i++) {
                ResultNode resultNode = resultNodes.get(i);
                if (resultNode.isResultReady()) {
                    String nodeName = resultNode.getName();
                    Tracer.beginSection(nodeName);
                    if (renderSession.timings != null) {
                        renderSession.timings.markStart(nodeName);
                    }
                    long timer = 0L;
                    if (MethodTimeUtils.isEnabled()) {
                        timer = System.currentTimeMillis();
                    }
                    resultNode.computeResult(renderSession);
                    if (MethodTimeUtils.isEnabled()) {
                        MethodTimeUtils.logMethodCost(resultNodes.get(i), "processTexture", timer);
                    }
                    if (renderSession.timings != null) {
                        renderSession.timings.markEnd(nodeName);
                    }
                    Tracer.endSection();
                }
            }
        }
    }

    /**
     * True only for a positive target equal to the given id; e.g. target 3 accepts stream 3, while
     * a target of -1 or 0 accepts nothing. Callers pass the session's streamId.
     */
    private boolean isTargetFrame(long frameTimestamp) {
        return targetFrameId > 0 && frameTimestamp == targetFrameId;
    }

    /**
     * Runs on the render thread or directly inside addOutputReceiver; a receiver already in the
     * list is ignored.
     */
    private void handleAddOutputReceiver(RenderStage outputReceiver) {
        DebugLog.logDebug("ConsumerDispatcher", "handleAddOutputReceiver");
        if (outputReceivers.contains(outputReceiver)) {
            DebugLog.logDebug("ConsumerDispatcher", "handleAddOutputReceiver failed, it was added!");
        } else {
            makeCurrentRequired = true;
            outputReceivers.add(outputReceiver);
            // When the engine is not running, the receiver is only listed; onEnginePrepareAfter
            // attaches every listed receiver later.
            if (!eglEngine.isRunning()) {
                if (DebugLog.isEnabled()) {
                    DebugLog.logDebug("ConsumerDispatcher", "the curr state is " + eglEngine.getState() + ",it isn't required to release the output gl resource");
                }
                return;
            }
            if (!engineListenerExists) {
                if (DebugLog.isEnabled()) {
                    DebugLog.logWarningNow("ConsumerDispatcher", "add a receiver success,but eglEngineListener is not exists,do not notify outputReceiver to prepare gl resource");
                }
                return;
            }
            // Falls back to the engine's fallback core when the primary EglCore is null.
            outputReceiver.attach(eglEngine.getEglCore() == null ? eglEngine.getFallbackEglCore() : eglEngine.getEglCore());
        }

    }

    /**
     * 将输出纹理转发到各个输出接收者中
     */
    @Override
    public void onOutputTexture(RenderFrame frame, RenderSession session, int receiverIndex) {
        if (!isTargetFrame(session.streamId)) {
            DebugLog.logDebug("ConsumerDispatcher", "outputTexture stream data is invalid stream");
            return;
        } // 流校验
        // Size is read once, so the loop covers the receivers present when the frame arrived.
        int length = outputReceivers.size();
        for (int i = 0; i < length; i = i + 1) {
            RenderStage glCanvas = outputReceivers.get(i);
            // update timings(统计时间)
            if (session.timings != null) {
                session.timings.markStart(glCanvas.getName());
            }
            // Example: with one receiver, after the first frame the flag is false and length is 1,
            // so process is called with no isEnabled check; with two receivers every receiver is
            // checked on every frame and disabled ones are skipped.
            if (makeCurrentRequired || length > 1) { // 需要重新 makeCurrent，或输出接收者多于1个
                // Only the first iteration finds the flag set, so it is cleared after one check.
                if (makeCurrentRequired) {
                    makeCurrentRequired = false;
                }
                if (!glCanvas.isEnabled()) {
                    DebugLog.logErrorNow("ConsumerDispatcher", "onOutPutTexture makeCurrent failed!" + glCanvas);
                    continue;
                }
            }
            glCanvas.process(frame, session, receiverIndex); // 交给输出接收者处理
            if (session.timings != null) {
                session.timings.markEnd(glCanvas.getName());
            }
        }
    }

    /**
     * 创建调用链（两个消费者：检测消费者、内部消费者）
     */
    private List<TextureOutputListener> createConsumers() {
        // Detection runs first so its callback can compute result nodes before the internal
        // consumer dispatches the same session.
        List<TextureOutputListener> consumers = new ArrayList<>();
        DetectConsumer detector = new DetectConsumer();
        consumers.add(detector);
        detector.setCallback(new DetectConsumer.Callback() {
            @Override
            public void onDetected(RenderSession renderSession) {
                // Only sessions carrying byte data run the result nodes.
                if (renderSession != null && renderSession.byteFrame.data != null) {
                    applyProcessors(renderSession);
                }
            }
        });
        consumers.add(internalConsumer); // 内部消费者
        return consumers;
    }



    public void requireMakeCurrent() {
        this.makeCurrentRequired = true;
    }

    /**
     * Must be positive for isTargetFrame to pass any frame.
     */
    public void setTargetFrameId(int targetFrameId) {
        this.targetFrameId = targetFrameId;
    }

    public void setCameraSession(NodesServer cameraSession) {
        this.cameraSession = cameraSession;
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public void addFrameListener(DispatchListenerManager.FrameListener frameCallback) {
        listenerManager.addFrameListener(frameCallback);
    }

    public void addCallback(FrameReceiver receiver) {
        frameCallbacks.add(receiver);
    }

    /**
     * 将渲染结果分发到各个消费者中
     */
    @Override
    public void outputTexture(RenderSession session, GLTexture texture) {
        int consumersSize = consumers.size();
        for (int i = 0; i < consumersSize; i++) {
            consumers.get(i).outputTexture(session, texture); // 循环所有的消费者，进行分发处理
        }
    }

    public void addDispatchListener(RenderFrame listener) {
        listenerManager.addRenderFrame(listener);
    }

    /**
     * Three paths: add directly on the render thread, post to it when the engine is prepared, or
     * otherwise edit the list here under lock; unlike removal, nothing waits for the posted task.
     */
    public void addOutputReceiver(RenderStage receiver) {
        if (DebugLog.isEnabled()) {
            DebugLog.logDebug("ConsumerDispatcher", "begin addOutputReceiver");
        }
        long timeMillis = System.currentTimeMillis();
        synchronized (lock) {
            if (eglEngine.isOnThread()) {
                handleAddOutputReceiver(receiver);
                if (DebugLog.isEnabled()) {
                    DebugLog.logDebug("ConsumerDispatcher", "added in this render thread");
                }
            } else if (postToRenderThread(new Runnable() {
                @Override
                public void run() {
                    handleAddOutputReceiver(receiver);
                    if (DebugLog.isEnabled()) {
                        DebugLog.logDebug("ConsumerDispatcher", "added in render thread");
                    }
                }
            })) {
                // gl thread runnable
            } else if (outputReceivers.contains(receiver)) {
                DebugLog.logDebug("ConsumerDispatcher", "handleAddOutputReceiver failed, it was added!");
                return;
            } else {
                makeCurrentRequired = true;
                outputReceivers.add(receiver);
            }

        }
        if (DebugLog.isEnabled()) {
            DebugLog.logDebug("ConsumerDispatcher", "addOutputReceiver cost time:" + (System.currentTimeMillis() - timeMillis));
        }
    }

    /**
     * Attaches every listed receiver to the newly prepared core, then creates the frame slot and
     * sends onRenderStart to RenderCallbacks.
     */
    public void onEnginePrepareAfter(EglCore prepareEglCore) {
        synchronized (lock) {
            if (DebugLog.isEnabled()) {
                DebugLog.logDebug("ConsumerDispatcher", "[LifeCycle]start onEnginePrepareAfter");
            }
            int receiverCount = outputReceivers.size();
            for (int i = 0; i < receiverCount; i++) {
                outputReceivers.get(i).attach(prepareEglCore);
            }
            prepareFrameState();
            if (DebugLog.isEnabled()) {
                DebugLog.logDebug("ConsumerDispatcher", "[LifeCycle]end onEnginePrepareAfter");
            }
        }
    }

    public void setEngineListenerExists(boolean engineListenerExists) {
        this.engineListenerExists = engineListenerExists;
    }

    public void addDispatchListeners(@NonNull DispatchListenerManager.OutputListener... listeners) {
        listenerManager.addOutputListeners(listeners);
    }

    /**
     * Returns false when the engine is not prepared, telling callers to change the list on their
     * own thread instead.
     */
    protected boolean postToRenderThread(Runnable action) {
        if (eglEngine.isPrepared()) {
            eglEngine.post(action);
            return true;
        }
        return false;
    }

    /**
     * A new slot on each prepare, so state left from a previous run is not reused.
     */
    private void prepareFrameState() {
        frameState = new FrameSlot();
        if (cameraSession != null) {
            //监听节点
            ArrayList<BaseListener> mNodes = cameraSession.getCameraNodes();
            for (int i = 0; i < mNodes.size(); i++) {
                if (mNodes.get(i) instanceof RenderCallback) {
                    ((RenderCallback) mNodes.get(i)).onRenderStart();
                }
            }
        }
    }

    /**
     * Drops the frame slot and tells listeners to stop before detaching every receiver, all under
     * the same lock as adds.
     */
    public void onEngineStopBefore() {
        synchronized (lock) {
            if (DebugLog.isEnabled()) {
                DebugLog.logDebug("ConsumerDispatcher", "[LifeCycle]start onEngineStopBefore");
            }
            releaseFrameState();
            // Every receiver releases its GL resources as the engine stops, as a removed receiver
            // does in handleRemoveOutputReceiver.
            for (RenderStage outputReceiver : outputReceivers) {
                outputReceiver.detach();
            }
        }

    }

    /**
     * After this, dispatchTextureCallbacks has no slot to fill until the next prepare.
     */
    private void releaseFrameState() {
        frameState = null;
        if (cameraSession != null) {
            ArrayList<BaseListener> mNodes = cameraSession.getCameraNodes();
            for (int i = 0; i < mNodes.size(); i++) {
                if (mNodes.get(i) instanceof RenderCallback) {
                    ((RenderCallback) mNodes.get(i)).onRenderStop();
                }
            }
        }
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public void removeFrameListener(DispatchListenerManager.FrameListener frameCallback) {
        listenerManager.removeFrameListener(frameCallback);
    }

    /**
     * When posting succeeds, the caller blocks on removeBarrier until the render thread has
     * finished handleRemoveOutputReceiver.
     */
    public void removeOutputReceiver(RenderStage outputReceiver) {
        if (DebugLog.isEnabled()) {
            DebugLog.logDebug("ConsumerDispatcher", "begin removeOutputReceiver");
        }
        long timeMillis = System.currentTimeMillis();
        if (eglEngine.isOnThread()) {
            handleRemoveOutputReceiver(outputReceiver);
            if (DebugLog.isEnabled()) {
                DebugLog.logDebug("ConsumerDispatcher", "removed in this render thread");
            }
        } else if (postToRenderThread(new Runnable() {
            @Override
            public void run() {
                try {
                    handleRemoveOutputReceiver(outputReceiver);
                    if (DebugLog.isEnabled()) {
                        DebugLog.logDebug("ConsumerDispatcher", "removed in render thread");
                    }
                } finally {
                    // In finally so the barrier is reached even if removal throws; otherwise the
                    // waiting caller would never be released.
                    try {
                        removeBarrier.await();
                    } catch (InterruptedException e) {
                        DebugLog.logErrorWithThrowable("ConsumerDispatcher", e);
                        e.printStackTrace();
                    } catch (BrokenBarrierException e) {
                        DebugLog.logErrorWithThrowable("ConsumerDispatcher", e);
                        e.printStackTrace();
                    }
                }
            }
        })) {
            // 等待 gl 线程完成移除
            try {
                removeBarrier.await();
            } catch (InterruptedException e) {
                DebugLog.logErrorWithThrowable("ConsumerDispatcher", e);
                e.printStackTrace();
            } catch (BrokenBarrierException e) {
                DebugLog.logErrorWithThrowable("ConsumerDispatcher", e);
                e.printStackTrace();
            }
        } else {
            // Engine not prepared: the list is edited here under lock, and the receiver is not
            // detached.
            synchronized (lock) {
                if (outputReceivers.remove(outputReceiver)) {
                    makeCurrentRequired = true;
                }
            }
            if (DebugLog.isEnabled()) {
                DebugLog.logErrorNow("ConsumerDispatcher", "remove outputReceiver but gl thread not create");
                DebugLog.logDebug("ConsumerDispatcher", "removed in this thread");
            }
        }
        if (DebugLog.isEnabled()) {
            DebugLog.logDebug("ConsumerDispatcher", "removeOutputReceiver cost time:" + (System.currentTimeMillis() - timeMillis));
        }
    }

    public void clearFrameListeners() {
        listenerManager.clear();
    }


    /**
     * Removes the receiver and, while the engine runs, detaches it if an engine listener exists;
     * removing the last receiver releases the engine.
     */
    private void handleRemoveOutputReceiver(RenderStage outputReceiver) {
        DebugLog.logDebug("ConsumerDispatcher", "handleRemoveOutputReceiver");
        if (outputReceivers.remove(outputReceiver)) {
            makeCurrentRequired = true;
            //释放其持有的数据资源
            if (!eglEngine.isRunning()) {
                if (DebugLog.isEnabled()) {
                    DebugLog.logDebug("ConsumerDispatcher", "the curr state is " + eglEngine.getState() + ",it isn't required to release the output gl resource");
                }
                return;
            }
            if (engineListenerExists) {
                outputReceiver.detach();
            } else if (DebugLog.isEnabled()) {
                DebugLog.logWarningNow("ConsumerDispatcher", "remove a receiver success,but eglEngineListener is not exists,do not notify outputReceiver to release gl resource");
            }
            // Only reached while the engine runs; an empty list means no stage is left to render
            // to.
            if (outputReceivers.size() == 0) {
                eglEngine.release();
            }
        } else {
            DebugLog.logDebug("ConsumerDispatcher", "handleRemoveOutputReceiver failed, it is not exist!");
        }
    }

    /**
     * Told after each accepted frame with the session's renderer and its ready flag.
     */
    public interface FrameReceiver extends ArchListeners.Listener {
        void onFrameReady(FrameContext byteFrame, boolean ready);
    }


}
