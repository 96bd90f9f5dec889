/*
 * Wraps another RequestBody to report upload progress. Type and length come from the wrapped body.
 * writeTo places a counting ForwardingSink between the wrapped body and OkHttp's sink, so each
 * chunk passed through adds to a running byte count that is logged and given to the listener with
 * the total length.
 */
package com.renvozo.grace.http.callback.progress;

import com.renvozo.grace.http.utils.HttpLogger;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

public class ProgressRequestBody extends RequestBody {

    private final static String TAG = ProgressRequestBody.class.getSimpleName();

    /**
     * 实际的待包装请求体
     **/
    private final RequestBody body;

    /**
     * 进度回调接口
     **/
    private final ProgressListener listener;


    /**
     * 包装完成的BufferedSink
     **/
    private BufferedSink sink;


    /**
     * 构造函数，赋值
     */
    public ProgressRequestBody(RequestBody body, ProgressListener listener) {
        this.body = body;
        // The listener may be null; write then only counts and logs.
        this.listener = listener;
    }

    private Sink wrapSink(Sink sink) {
        return new ForwardingSink(sink) {
            /**
             * 当前写入字节数
             **/
            long bytesWritten = 0;
            /**
             * 总字节长度，避免多次调用contentLength()方法
             **/
            long contentLength = 0;

            @Override
            public void write(Buffer source, long byteCount) throws IOException {
                try {
                    // The delegate write runs first, so progress only counts bytes it accepted; if
                    // it throws, the count is not advanced.
                    super.write(source, byteCount);
                    // The total is looked up on the first write and cached; an unknown length of
                    // -1 is cached too, but a reported 0 repeats the lookup on every write.
                    if (contentLength == 0) {
                        contentLength = contentLength();
                    }

                    // Example: with a 20000-byte body written in chunks of 8192, the listener sees
                    // 8192/20000, 16384/20000, then 20000/20000.
                    bytesWritten += byteCount;
                    HttpLogger.logger.error(TAG, "sink : " + bytesWritten + "/" + contentLength);
                    if (listener != null) {
                        listener.onProgress(bytesWritten, contentLength);
                    }
                } catch (IllegalStateException e) {
                    // Both runtime exceptions are rethrown as IOException, the only checked type
                    // write may throw, keeping only the message.
                    throw new IOException(e.getMessage());
                } catch (IllegalArgumentException e) {
                    throw new IOException(e.getMessage());
                }
            }

        };
    }


    /**
     * 重写调用实际的请求体的contentType
     *
     * @return MediaType
     */
    @Override
    public MediaType contentType() {
        return body.contentType();
    }


    /**
     * 重写调用实际的请求体的contentLength
     *
     * @return contentLength
     * @throws IOException 异常
     */
    @Override
    public long contentLength() throws IOException {
        return body.contentLength();
    }

    /**
     * 重写进行写入
     *
     * @param sink BufferedSink
     * @throws IOException 异常
     */
    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // The wrapper is built for each call, so a retried writeTo writes to its own new sink and
        // counts from zero.
        //包装完成的BufferedSink
        this.sink = Okio.buffer(wrapSink((Sink) sink));
        //写入
        body.writeTo(this.sink);
        //必须调用flush，否则最后一部分数据可能不会被写入
        this.sink.flush();
    }


    /**
     * 回调接口
     */
    public interface ProgressListener {
        /**
         * 回调方法,用于传递进度信息
         *
         * @param totalBytesWritten 已经写入的字节数
         * @param contentLength     总字节长度
         */
        void onProgress(long totalBytesWritten, long contentLength);
    }

}
