/*
 * Collects upload triggers and, on each idle callback, decides whether to start one background
 * thread that uploads stored events in batches. onValue records a pending trigger type and force
 * flag. queueIdle consumes them once per idle pass and, unless GDPR or the refresh permission
 * blocks it, passes them to tryUpload. tryUpload weighs the trigger, debug mode, time since the
 * last upload and the stored event count. The upload thread then loops: build batch, pack, post
 * with one retry, interpret the reply. lastResponse, written by the upload thread, feeds back into
 * tryUpload so that after a 5xx, read timeout or empty reply, later starts are throttled.
 */
package com.renvozo.library.analytics.consumer;

import android.os.MessageQueue;
import android.support.annotation.NonNull;

import com.renvozo.library.analytics.sdk.contract.ConfigSource;
import com.renvozo.library.analytics.sdk.content.TeemoContext;
import com.renvozo.library.analytics.sdk.db.EventStoreManager;
import com.renvozo.library.analytics.sdk.observer.ValueListener;
import com.renvozo.library.analytics.sdk.logging.TeemoLogger;
import com.renvozo.library.analytics.sdk.network.HttpClient;
import com.renvozo.library.analytics.sdk.network.HttpClientFactory;
import com.renvozo.library.analytics.sdk.permission.PermissionPolicy;
import com.renvozo.library.analytics.sdk.thread.ThreadManager;

/**
 * Send Teemo analytics data to server.
 *
 */
public class EventUploader implements MessageQueue.IdleHandler, ValueListener {
    /**
     * Non-null while an upload runs; tryUpload returns at once in that case. UploadThread's
     * constructor sets it; it is cleared in run's finally block or when start throws.
     */
    private Thread uploadThread;

    /**
     * Starts at 0, so the first interval check in tryUpload sees an offset far above any timeout
     * and uploads.
     */
    private long lastUploadTime;
    /**
     * -1 means no trigger is pending; queueIdle resets it after every idle pass.
     */
    private int pendingType = -1;
    /**
     * Accumulates with OR: once a 103 arrives it stays true until the next idle pass, even if a
     * later value replaces pendingType.
     */
    private boolean pendingForce = false;

    /**
     * Starts as "T" so the first tryUpload is not in 5xx mode; afterwards it holds the final reply
     * of the latest post sequence.
     */
    private String lastResponse = "T";
    private final DataCallback recorder;

    /**
     * The recorder may be null; reportResponse checks before using it.
     */
    public EventUploader(DataCallback recorder) {
        this.recorder = recorder;
        ThreadManager.addIdleHandler(this);
    }

    /**
     * Try post event data and handle response:<br/>
     *
     * <p>1. T: Successfully post and exit.</p>
     * <p>2. P: Resubmit. If response is still P, the data is trashed.</p>
     * <p>3. F or H: Resubmit. If response is P then, the data is trashed.</p>
     * <p>4. Else: Fail and exit.</p>
     *
     * @param teemoContext {@code TeemoContext} instance.
     * @return the result of uploading.
     */
    private POST_RESULT handleResponse(TeemoContext teemoContext, byte[] data) {
        String result;

        // At most two posts are made per request. For example, first reply "F" and second "P"
        // gives FAILED_AND_TRASH and the caller discards the batch. First "F" and second
        // "CONNECTION_TIMEOUT" gives FAILED, the upload loop stops, and the batch is kept. Any
        // other first reply, including the error strings from post, is not retried.
        result = post(teemoContext, data);
        if ("T".equals(result)) {
            lastResponse = "T";
            return POST_RESULT.SUCCEEDED;
        } else if ("P".equals(result)) {
            result = post(teemoContext, data);
            if ("T".equals(result)) {
                lastResponse = "T";
                return POST_RESULT.SUCCEEDED;
            } else if ("P".equals(result)) {
                lastResponse = "P";
                return POST_RESULT.FAILED_AND_TRASH;
            }
            lastResponse = result;
            return POST_RESULT.FAILED;
        } else if ("F".equals(result) || "H".equals(result)) {
            result = post(teemoContext, data);
            if ("T".equals(result)) {
                lastResponse = "T";
                return POST_RESULT.SUCCEEDED;
            } else if ("P".equals(result)) {
                lastResponse = "P";
                return POST_RESULT.FAILED_AND_TRASH;
            }
            lastResponse = result;
            return POST_RESULT.FAILED;
        }
        // Every outcome is recorded so tryUpload can detect "5XX_OR_RW_TIMEOUT" on the next idle
        // pass.
        lastResponse = result;
        return POST_RESULT.FAILED;
    }

    /**
     * Start upload thread.
     */
    private void startUploadThread() {
        long current = System.currentTimeMillis();
        // The start time becomes the timestamp handed to EventDataAssembler for the whole run.
        uploadThread = new UploadThread(current);
        try {
            uploadThread.start();
        } catch (Exception e) {
            e.printStackTrace();
            // Clearing the guard after a failed start lets a later idle pass try again.
            uploadThread = null;
        }
    }

    /**
     * Start the upload thread if the type, force flag, time interval or pending event count call for it.
     */
    private void tryUpload(int type, boolean forceUpload) {
        if (uploadThread != null) {
            return;
        }

        // True when the last post sequence ended with a 5xx, a read timeout or an empty body.
        boolean is5xx = "5XX_OR_RW_TIMEOUT".equals(lastResponse);
        // Types 101 and 102 start an upload even in 5xx mode; the force flag only does so outside
        // it.
        if (type == 101
                || type == 102
                || forceUpload && !is5xx) {
            TeemoLogger.debug("EventUploader", "Start upload with type:%s, force:%s", type, forceUpload);
            startUploadThread();
            return;
        }

        TeemoContext context = TeemoContext.getInstance();
        if (context.isImmediateDebug() && !is5xx) {
            TeemoLogger.debug("EventUploader", "Start upload in immediateDebugMode");
            startUploadThread();
            return;
        }

        // Check time interval.
        ConfigSource stateStore = context.getStateStore();
        // In 5xx mode the interval stays at the fixed 60000 ms. Otherwise the configured value is
        // used, with 60000 as its default.
        int timeout = 60 * 1000;
        if (!is5xx) {
            timeout = stateStore.getUploadTimeMillis(timeout);
        }
        // Measured from the end of the last upload run that returned without an exception, even if
        // that run stopped on a failed post.
        long offset = System.currentTimeMillis() - lastUploadTime;
        if (offset > timeout) {
            TeemoLogger.debug("EventUploader", "Start upload with time:[%s, %s]", offset, timeout);
        } else {
            // Check batch size.
            int limit = stateStore.getUploadNumber(20);
            // Counts only stored rows matching the selection event_persistent=0.
            long count = EventStoreManager.countEvents(context.getContext(), "event_persistent=0", null);
            if (count < limit) {
                return;
            }
            if (!is5xx) {
                TeemoLogger.debug("EventUploader", "Start upload with size:[%s, %s]", count, limit);
            } else if (count % 10 == 0) {
                TeemoLogger.debug("EventUploader", "Start upload for 5xx strategy with size:[%s, %s]", count, limit);
            } else {
                return;
            }
        }

        startUploadThread();
    }

    /**
     * Main upload logic:
     *
     * <p>1. Assemble event data.</p>
     * <p>2. Post event data.</p>
     * <p>3. Handle the response.</p>
     */
    private void uploadBatches(long timestamp) {
        // One packer is used per run, so every batch in the run shares its random AES key. The
        // loop ends when the builder returns nothing, packing fails, or a post ends in FAILED. A
        // trashed batch is discarded and the loop moves on.
        TeemoContext teemoContext = TeemoContext.getInstance();
        RequestPacker packer = new RequestPacker(teemoContext);
        DataBatch builder = new EventDataAssembler(timestamp, teemoContext);

        while (true) {
            byte[] data = builder.next();
            if (data == null || data.length <= 0) {
                return;
            }
            TeemoLogger.info("EventUploader", "Teemo want upload data len:" + data.length);

            byte[] request;
            try {
                // Throwable is caught so any packing error, including a buffer overflow in the
                // header, only ends this run.
                request = packer.buildRequest(data);
            } catch (Throwable t) {
                t.printStackTrace();
                request = null;
            }
            if (request == null || request.length == 0) {
                return;
            }
            POST_RESULT result = handleResponse(teemoContext, request);
            if (result == POST_RESULT.FAILED) {
                return;
            } else if (result == POST_RESULT.FAILED_AND_TRASH) {
                // After SUCCEEDED nothing is done here; the loop simply asks the builder for the
                // next batch.
                builder.discard();
            }
        }
    }

    /**
     * Elapsed time runs from just before the HTTP client is created to when the response returns.
     */
    private void reportResponse(long startTime, @NonNull HttpClient.HttpResponse response) {
        if (recorder != null) {
            long timestamp = System.currentTimeMillis();
            recorder.onDataBuilt(timestamp - startTime, response);
        }
    }

    /**
     * Post event data to server and get response.
     *
     * @param teemoContext {@code TeemoContext} instance.
     * @param data         encrypted data ready to upload.
     * @return Response body, or CONNECTION_TIMEOUT or 5XX_OR_RW_TIMEOUT on failure.
     */
    private String post(TeemoContext teemoContext, byte[] data) {
        // Classification order matters. Error type 3 or an unsuccessful non-5xx reply without
        // error type 4 counts as a connection timeout. A 5xx code or error type 4 counts as
        // "5XX_OR_RW_TIMEOUT". For example, an unsuccessful 404 gives "CONNECTION_TIMEOUT", a 503
        // gives "5XX_OR_RW_TIMEOUT", and a success with an empty body also gives
        // "5XX_OR_RW_TIMEOUT".
        long start = System.currentTimeMillis();
        TeemoLogger.debug("EventUploader", "Post: request data len:" + data.length);

        String uploadUrl = teemoContext.getUploadUrl();
        HttpClient http = HttpClientFactory.createClient(uploadUrl);
        HttpClient.HttpResponse result = http.post(uploadUrl, data);
        reportResponse(start, result);
        // Error type 3 and any unsuccessful response that is not a server error are grouped as a
        // connection timeout.
        if (result.getErrorType() == 3 || (!result.isSuccess()
                && result.getCode() / 100 != 5 && result.getErrorType() != 4)) {
            TeemoLogger.error("EventUploader", "Post: connect timeout");
            return "CONNECTION_TIMEOUT";
        }
        if (result.getCode() / 100 == 5 || result.getErrorType() == 4) {
            TeemoLogger.error("EventUploader", "Post: 5xx or read timeout");
            return "5XX_OR_RW_TIMEOUT";
        }
        byte[] body = result.getBody();
        if (body == null || body.length == 0) {
            TeemoLogger.error("EventUploader", "Post: http response data is null or empty. "
                    + "http-code:" + result.getCode());
            return "5XX_OR_RW_TIMEOUT";
        }
        // The body is decoded with the platform default charset and returned verbatim for
        // handleResponse to compare.
        String responseBody = new String(body);
        TeemoLogger.info("EventUploader", "Post: http response code:%s result:%s", result.getCode(), responseBody);

        return responseBody;
    }

    @Override
    public void onValue(int value) {
        // A pending 101 or 102 is kept until consumed. Any other value overwrites the previous
        // one, so only the latest survives to the idle pass.
        if (pendingType == 101 || pendingType == 102) {
            // Do not override a pending 101 or 102.
            return;
        }

        pendingForce |= (value == 103);
        pendingType = value;
    }

    @Override
    public boolean queueIdle() {
        // The pending state is cleared even when GDPR or the permission check blocks the upload,
        // so blocked triggers are dropped rather than deferred.
        if (pendingType != -1) {
            TeemoContext context = TeemoContext.getInstance();
            if (context.isGdprEnabled() || !PermissionPolicy.canRefresh(context, "EventUploader")) {
                // Do nothing.
            } else {
                tryUpload(pendingType, pendingForce);
            }
        }
        pendingType = -1;
        pendingForce = false;
        // Returning true keeps this handler registered, so it runs on every idle pass of the
        // queue.
        return true;
    }

    /**
     * Thread to do upload work.
     */
    private class UploadThread extends Thread {
        private long startedAt;

        UploadThread(long startTime) {
            // The guard is set here, before start, so it is already non-null when
            // startUploadThread runs.
            uploadThread = this;
            startedAt = startTime;
            this.setName("Teemo-EventUploader");
        }

        @Override
        public void run() {
            try {
                uploadBatches(startedAt);
                // Not reached if uploadBatches throws, so an exception leaves the interval timer
                // unchanged.
                lastUploadTime = System.currentTimeMillis();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                uploadThread = null;
            }
        }
    }

    private enum POST_RESULT {
        SUCCEEDED,
        FAILED,
        FAILED_AND_TRASH
    }
}
