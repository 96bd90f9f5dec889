/*
 * Downloads a response body into a local file and can resume a partial download. onResponse takes
 * the total size from the headers and checks it against a per-URL record of file size and bytes
 * written. It then seeks to the recorded offset in the file named by getUrl(). Each chunk is
 * written, recorded and reported through onWrite, and the record is dropped once written bytes
 * reach the file size. Cancellation reports onResume instead of an error.
 */
package com.renvozo.grace.http.download;

import android.text.TextUtils;

import com.renvozo.grace.http.HttpRequest;
import com.renvozo.grace.http.HttpResponse;
import com.renvozo.grace.http.callback.HttpCallback;
import com.renvozo.grace.http.utils.DownloadRecord;
import com.renvozo.grace.http.utils.DownloadUtils;
import com.renvozo.grace.http.utils.HttpLogger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

import okhttp3.Response;
import okio.BufferedSource;

import org.json.JSONObject;

public abstract class FileCallback extends HttpCallback {

    private final static String TAG = FileCallback.class.getSimpleName();

    private int bufferSize;
    /**
     * Bytes written by this callback, not counting the offset a resumed download starts from.
     */
    private long bytesWritten;
    private long contentLength;
    private String url;
    /**
     * Total size of the file from Content-Length or Content-Range; -1 when the header is missing.
     */
    private long fileLength;


    public abstract void onComplete(long fileRealLength, long totalLength, long preLength);

    public abstract void onError(HttpRequest request, int statusCode, Exception e);

    public void onResume(long fileRealLength, long totalLength, long preLength) {

    }

    public abstract void onProgress(long preLength, long totalLength);

    public abstract void onWrite(long fileRealLength, long totalLength, long preLength);

    /**
     * Without a Range request header this is Content-Length; with one, it is the total after the
     * slash in Content-Range, so bytes 400-999/1000 gives 1000. A missing header gives -1.
     */
    private long parseContentLength(Response okResponse) {
        String value;
        long contentLength_ = -1;
        if (okResponse.request().header("Range") == null) {
            value = okResponse.header("Content-Length");
            if (value == null) return contentLength_;
        } else {
            value = okResponse.header("Content-Range");
            if (value == null || value.contains("/") == false) return contentLength_;
            value = value.substring(value.indexOf("/") + 1, value.length());
        }
        return Long.valueOf(value);
    }

    /**
     * Ignores null and any exception from close, so it can be used on paths that are already
     * reporting an error.
     */
    private void closeResponse(Response okResponse) {
        try {
            if(okResponse != null) {
                okResponse.close();
            }
        } catch (Exception ignore) {}
    }

    public String getUrl() {
        return url;
    }

    @Override
    public void onStart(HttpRequest request) {
        // The base callback calls onStart for a cancelled call; this passes the progress so far to
        // onResume.
        this.onResume(fileLength, contentLength, bytesWritten);
    }

    @Override
    public final void onFail(HttpRequest httpRequest, Exception e) {
        // Final, so subclasses handle failures in onError; -1 stands for no HTTP status.
        this.onError(getRequest(), -1, e);
    }

    @Override
    public final void onResponse(HttpResponse httpResponse) {
        /** 拿到okhttp的 response对象 **/
        Response okResponse = httpResponse.getResponse();
        if (okResponse.isSuccessful() == false) {
            closeResponse(okResponse);
            this.onError(getRequest(), okResponse.code(), new Exception("statusCode is : " + okResponse.code()));
            return;
        }
        /** 正确的找到了 Content-Length 通常情况下，会是正确的 **/
        this.fileLength = parseContentLength(okResponse);
        /** okhttp 框架解析的 content-length 通常情况下，如果服务器没有正确的设置content-length，这里的值会是-1 **/
        this.contentLength = okResponse.body().contentLength();
        HttpLogger.logger.error(TAG, "[mFileRealLength/mHttpContentLength][" + fileLength + "/" + this.contentLength + "]");
        DownloadRecord downloadRecord = new DownloadRecord(getRequest().getContext());
        JSONObject jsonObject = downloadRecord.read(httpResponse.getUrl());
        long alreadySize = 0;
        if (jsonObject == null) {
            // With no record the download starts at offset 0, and a new record is saved with zero
            // bytes written.
            downloadRecord.save(httpResponse.getUrl(), this.fileLength, 0);
        } else {
            long recordOfFileSize = jsonObject.optLong("filesize", 0);
            long recordOfWrite = jsonObject.optLong("write", 0);
            alreadySize = recordOfWrite;
            HttpLogger.logger.error(TAG, "[recordOfFileSize/recordOfWrite][" + recordOfFileSize + "/" + recordOfWrite + "]");
            String errorMsg = null;
            /** 已下载的部分大于了总长度，必定出错 **/
            if (recordOfWrite > recordOfFileSize) {
                errorMsg = "recordOfWrite is Large than recordOfFileSize";
            } else if (recordOfFileSize != this.fileLength) {
                errorMsg = "recordOfWrite is not equal httpFileSize";
            } else if (recordOfFileSize < 0) {
                errorMsg = "recordOfFileSize is invalid";
            } else if (this.fileLength < 0) {
                errorMsg = "httpFileSize is invalid";
            }
            if (TextUtils.isEmpty(errorMsg) == false) {
                downloadRecord.remove(httpResponse.getUrl());
                downloadRecord.close();
                closeResponse(okResponse);
                this.onError(getRequest(), okResponse.code(), new Exception("FileCallBackException[" + errorMsg
                        + "][mFileRealLength/mHttpContentLength/recordOfFileSize/recordOfWrite][" + this.fileLength + "/" + this.contentLength
                        + "/" + recordOfFileSize + "/" + recordOfWrite + "]"));
                return;
            }
        }

        byte[] buffer = new byte[getBufferSize()];
        boolean finish = true;
        int read;
        BufferedSource inputStream = null;
        RandomAccessFile outPutStream = null;
        try {
            if (DownloadUtils.isCompleted(this.getUrl()) == false) {
                DownloadUtils.resetFile(this.getUrl());
            }
            outPutStream = new RandomAccessFile(new File(this.getUrl()), "rw");
            // Writing resumes after the recorded bytes; with 400 recorded, new data lands from
            // offset 400.
            outPutStream.seek(alreadySize);
            HttpLogger.logger.error(TAG, "RandomAccessFile Seek to :" + alreadySize);
            this.onProgress(fileLength, contentLength);
            inputStream = okResponse.body().source();
            while ((read = inputStream.read(buffer)) > 0) {
                outPutStream.write(buffer, 0, read);
                bytesWritten += read;
                // The record stores the absolute offset after every chunk, so an interruption
                // resumes from the last chunk written; 400 recorded plus a 2048-byte chunk stores
                // 2448.
                downloadRecord.update(httpResponse.getUrl(), fileLength, alreadySize + bytesWritten);
                this.onWrite(this.fileLength, this.contentLength, this.bytesWritten);
            }
        } catch (FileNotFoundException e) {
            finish = false;
            this.onError(getRequest(), okResponse.code(), e);
        } catch (IOException e) {
            finish = false;
            /** mOkCall.cancel 会抛出异常, 这里对于用户主动取消Http请求进行处理 **/
            if(getRequest() != null && getRequest().isCanceled()) {
                // Cancelling the call makes the read throw, so a cancelled request reports its
                // progress to onResume instead of onError.
                this.onResume(fileLength, contentLength, bytesWritten);
            } else {
                this.onError(getRequest(), okResponse.code(), e);
            }
        } finally {
            closeResponse(okResponse);
            try {
                if (outPutStream != null) {
                    outPutStream.close();
                }
            } catch (IOException e) {
                this.onError(getRequest(), okResponse.code(), e);
                finish = false;
            }
            JSONObject record = downloadRecord.read(httpResponse.getUrl());
            if (record != null) {
                // The different defaults keep a missing key from counting as complete; a full
                // download has write equal to filesize, and its record is dropped.
                if (record.optLong("filesize", -1) == record.optLong("write", -2)) {
                    HttpLogger.logger.error(TAG, "File Download Finish : " + httpResponse.getUrl());
                    downloadRecord.remove(httpResponse.getUrl());
                }
            }
            downloadRecord.close();
            if (finish) {
                this.onComplete(fileLength, contentLength, bytesWritten);
            }
        }
    }

    public int getBufferSize() {
        return bufferSize;
    }

}
