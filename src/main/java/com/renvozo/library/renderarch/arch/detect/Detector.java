/*
 * Runs detection nodes over a frame into a pooled FrameContext. detect returns an empty pooled
 * result while paused. Otherwise runRequiredDetections takes a result, resets BaseNode counters
 * and calls detectNodes. detectNodes runs the enabled nodes on the calling thread when at most one
 * is enabled, and otherwise in TaskExecutor tasks joined by a CyclicBarrier. Results go back
 * through recycle, which clears their values so the pool can reuse them.
 */
package com.renvozo.library.renderarch.arch.detect;

import com.renvozo.library.camera.node.BaseNode;
import com.renvozo.library.camera.node.NodesServer;
import com.renvozo.library.camera.node.RenderNode;
import com.renvozo.library.camera.util.DebugLog;
import com.renvozo.library.camera.util.ObjectPool;
import com.renvozo.library.camera.util.MethodTimeUtils;
import com.renvozo.library.camera.util.thread.NamedRunnable;
import com.renvozo.library.camera.util.thread.TaskExecutor;
import com.renvozo.library.renderarch.arch.FrameContext;
import com.renvozo.library.renderarch.arch.frame.TimingRecorder;
import com.renvozo.library.renderarch.arch.frame.snapshot.FrameRecord;
import com.renvozo.library.renderarch.util.Tracer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CyclicBarrier;

/**
 * Runs the enabled detection nodes on each frame, one after another or in parallel, and writes
 * their output into one pooled FrameContext.
 */
public class Detector implements DetectionRunner {

    /**
     * The map is concurrent because in the parallel path several node tasks receive the same
     * result at once.
     */
    public static class ResultExtras {

        public final Map<String, Object> values = new ConcurrentHashMap<>(8);
    }

    /**
     * Static, so all Detector instances share one pool.
     */
    private static ObjectPool<FrameContext> resultPool = new ObjectPool<>(4);

    private NodesServer provider;

    /**
     * Set through setNodes; when non-null it is used as is, skipping the readiness filter.
     */
    private List<RenderNode> cachedNodes;
    private ArrayList<RenderNode> enabledNodes = new ArrayList<>();
    private CyclicBarrier barrier;
    /**
     * The enabled count the current barrier was built for; the barrier is rebuilt only when this
     * count changes.
     */
    private int barrierCount;

    private volatile boolean paused = false;

    /**
     * Buffer that getNodes refills and returns when no cached list is set.
     */
    private final List<RenderNode> filteredNodes = new ArrayList<>();

    /**
     * Brackets node.process with a trace section and, when the frame has a TimingRecorder, start
     * and end marks keyed by the node name.
     */
    private void processNode(FrameRecord frame, FrameContext result, RenderNode node) {
        final String name = node.getName();
        final TimingRecorder recorder = frame.timings;
        Tracer.beginSection(name);
        if (recorder != null) {
            recorder.markStart(name);
        }
        // Stays 0 when method timing is off, in which case no cost is logged.
        long start = 0;
        if (MethodTimeUtils.isEnabled()) {
            start = System.currentTimeMillis();
        }
        node.process(frame, result);
        if (MethodTimeUtils.isEnabled()) {
            MethodTimeUtils.logMethodCost(node, "process", start);
        }
        if (recorder != null) {
            recorder.markEnd(name);
        }
        Tracer.endSection();
    }

    /**
     * When the provider has no node list, it logs a warning and returns the empty result.
     */
    private FrameContext runRequiredDetections(FrameRecord frame) {
        final FrameContext result = obtainResult();
        final String allDetections = "All_Required_Detections";
        Tracer.beginSection(allDetections);
        final TimingRecorder recorder = frame.timings;
        if (recorder != null) {
            recorder.markStart(allDetections);
        }
        ArrayList<RenderNode> nodes = provider.getProcessNodes();
        if (nodes == null) {
            DebugLog.logWarningNow("Detector", "run detect but nodesProviders is null");
            return result;
        }

        for (int i = 0, size = nodes.size(); i < size; i++) {
            if (nodes.get(i) instanceof BaseNode) {
                ((BaseNode) nodes.get(i)).resetCount();
            }
        }

        detectNodes(frame, result);

        if (recorder != null) {
            recorder.markEnd(allDetections);
        }
        Tracer.endSection();

        return result;
    }

    /**
     * Returns true when at most one node is enabled, which tells the caller to run sequentially.
     * Otherwise the barrier has one party per enabled node plus one for the calling thread, so 3
     * enabled nodes give 4 parties.
     */
    private boolean prepareBarrier(List<RenderNode> nodes) {
        final int size = nodes.size();
        int enabledCount = 0;
        enabledNodes.clear();
        for (int i = 0; i < size; i++) {
            if (nodes.get(i).isEnabled()) {
                ++enabledCount;
                enabledNodes.add(nodes.get(i));
            }
        }
        if (enabledCount <= 1) {
            return true;
        }
        if (barrier == null || enabledCount != barrierCount) {
            barrier = new CyclicBarrier(enabledCount + 1);// 加入当前线程
            barrierCount = enabledCount;
        }
        return false;
    }

    /**
     * When the pool is empty it builds a new result with a fresh ResultExtras, since recycle casts
     * data to that type.
     */
    private FrameContext obtainResult() {
        FrameContext result = resultPool.acquire();
        if (result == null) {
            result = new FrameContext();
            result.data = new ResultExtras();
        }
        return result;
    }

    /**
     * Interruption or a broken barrier is only printed; the method returns either way.
     */
    private void awaitBarrier() {
        if (barrier != null) {
            try {
                barrier.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (BrokenBarrierException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Without a cached list, it keeps each BaseNode only when isReady is true, keeps every other
     * node type, and preserves provider order.
     */
    private List<RenderNode> getNodes() {
        if (cachedNodes == null) {
            List<RenderNode> inputNodes = provider.getProcessNodes();
            filteredNodes.clear();
            List<RenderNode> nodes = filteredNodes;
            for (int i = 0; i < inputNodes.size(); i++) {
                if (inputNodes.get(i) instanceof BaseNode) {
                    if (((BaseNode) inputNodes.get(i)).isReady()) {
                        nodes.add(inputNodes.get(i));
                    }
                } else {
                    nodes.add(inputNodes.get(i));
                }
            }
            return nodes;
        } else {
            return cachedNodes;
        }
    }

    /**
     * Always true, so more than one enabled node always takes the parallel path.
     */
    private boolean shouldRunParallel() {
        return true;
    }

    /**
     * While paused it still returns a pooled result, so callers can recycle it as usual.
     */
    @Override
    public FrameContext detect(FrameRecord frame) {
        if (paused) {
            if (DebugLog.isEnabled()) {
                DebugLog.logDebug("Detector", "Stop Detection after onPause() is called.");
            }
            return obtainResult();
        }

        return runRequiredDetections(frame);
    }


    public void resume() {
        paused = false;
    }

    public void setNodesProvider(NodesServer provider) {
        this.provider = provider;
    }

    public void detectNodes(final FrameRecord frame, final FrameContext result) {
        final List<RenderNode> nodes = getNodes();
        boolean singleNode = prepareBarrier(nodes);
        if (singleNode || !shouldRunParallel()) {
            for (int i = 0, size = nodes.size(); i < size; i++) {
                RenderNode node = nodes.get(i);
                if (node.isEnabled()) {
                    processNode(frame, result, node);
                }
            }
        } else {
            final int size = enabledNodes.size();
            for (int i = 0; i < size; i++) {
                final RenderNode node = enabledNodes.get(i);
                TaskExecutor.execute3(new NamedRunnable(node.getName() + "_Count_" + size) {

                    @Override
                    public void execute() {
                        // The wait sits in finally so that a task whose node throws, or whose node
                        // was disabled meanwhile, still arrives; otherwise the calling thread
                        // would block forever.
                        try {
                            if (node.isEnabled()) {
                                processNode(frame, result, node);
                            }
                        } finally {
                            awaitBarrier();
                        }
                    }
                });
            }
            // The calling thread is the extra party, so passing this point means every node task
            // has finished.
            awaitBarrier();
            barrier.reset();
        }
    }

    public void setNodes(List<RenderNode> nodes) {
        cachedNodes = nodes;
    }

    /**
     * Clears the values before pooling so the next frame does not see this frame's entries; a null
     * result is ignored.
     */
    public void recycle(FrameContext result) {
        if (result != null) {
            ((ResultExtras) result.data).values.clear();
            resultPool.release(result);
        }
    }

    /**
     * ORs the priority of every provider node, enabled or not: priorities 1 and 4 give 5, and a
     * missing list gives 0.
     */
    @Override
    public int getFlags() {
        ArrayList<RenderNode> nodes = provider.getProcessNodes();
        int flag = 0;
        if (nodes != null) {
            for (RenderNode node : nodes) {
                flag |= node.getPriority();
            }
        }
        return flag;
    }

    public void pause() {
        paused = true;
    }

    public void clearNodes() {
        enabledNodes.clear();
    }
}
