/*
 * Wraps one file for whole-text reads and writes, appending writers and copying, and can report
 * changes made to it outside the helper. It keeps the file's last-modified time, refreshes it
 * after its own writes and copies, and compares against it when a FileObserver MODIFY event
 * arrives. The listener is called from a delayed task on the ThreadManager worker, once per burst
 * of modifications. Every operation does blocking file I/O.
 */
package com.renvozo.library.analytics.sdk.file;

import android.os.FileObserver;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import com.renvozo.library.analytics.sdk.device.StreamUtils;
import com.renvozo.library.analytics.sdk.logging.TeemoLogger;
import com.renvozo.library.analytics.sdk.thread.ThreadManager;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

@WorkerThread
public class FileHelper {
    private static final String TAG = "FileHelper";

    private final File file;
    private ChangeListener listener;
    private FileObserver fileObserver;

    private long lastModified;

    /**
     * Creates missing parent directories and the file itself. Failures are only logged, so the
     * object is still built and later reads or writes may fail with an IOException.
     */
    public FileHelper(@NonNull File path) {
        this.file = path;
        if (!path.exists()) {
            File parent = path.getParentFile();
            if (!parent.exists()) {
                if (!parent.mkdirs()) {
                    TeemoLogger.error(TAG, "Failed mkdirs:" + parent.getAbsolutePath());
                }
            }
            try {
                if (!path.createNewFile()) {
                    TeemoLogger.error(TAG, "Failed createNewFile:" + path.getAbsolutePath());
                }
            } catch (IOException e) {
                e.printStackTrace();
                TeemoLogger.error(TAG, "Failed createNewFile io error:%s %s", path.getAbsolutePath(), e.getMessage());
            }
        }
        // Baseline for change detection; File.lastModified gives 0 when the file could not be
        // created.
        lastModified = path.lastModified();
    }

    public FileHelper(@NonNull File dir, @NonNull String name) {
        this(new File(dir, name));
    }

    private String readStream(Reader reader) throws IOException {
        char[] buffer = new char[1024 * 4];
        int len;
        StringBuilder builder = new StringBuilder();
        while ((len = reader.read(buffer)) != -1) {
            builder.append(buffer, 0, len);
        }
        return builder.toString();
    }

    private void writeStream(Writer writer, CharSequence text) throws IOException {
        try {
            writer.append(text);
        } finally {
            StreamUtils.close(writer);
        }
    }

    private String readAndClose(Reader reader) throws IOException {
        try {
            return readStream(reader);
        } finally {
            StreamUtils.close(reader);
        }
    }

    /**
     * Runs on the ThreadManager worker after the delay. It compares modification times again, so a
     * write made through this helper in the meantime, which already refreshed lastModified, is not
     * reported as a change.
     */
    private final Runnable checkTask = new Runnable() {
        @Override
        public void run() {
            ChangeListener l = listener;
            if (l == null) return;
            if (file.lastModified() != lastModified) {
                lastModified = file.lastModified();
                l.onFileChanged(FileHelper.this);
            }
        }
    };

    public String getPath() {
        return file.getAbsolutePath();
    }

    public String readText(String charset) throws IOException {
        FileInputStream io = new FileInputStream(file);
        return readAndClose(new InputStreamReader(io, charset));
    }

    /**
     * Only the first call installs an observer and a listener; later calls return without changing
     * either. Holding the observer in a field keeps it from being garbage collected, which would
     * stop its events.
     */
    public void watch(ChangeListener listener) {
        if (this.fileObserver != null) return;
        this.listener = listener;
        FileObserver fileObserver = new FileObserver(file.getAbsolutePath(), FileObserver.MODIFY) {
            @Override
            public void onEvent(int action, @Nullable String path) {
                // Each event with a new modification time cancels the pending check and
                // reschedules it three seconds out. Events at 0 s, 1 s and 2 s therefore give a
                // single check at about 5 s.
                if (lastModified != file.lastModified()) {
                    ThreadManager.getInstance().cancel(checkTask);
                    ThreadManager.getInstance().postDelayed(checkTask, 3 * 1000);
                }
            }
        };
        fileObserver.startWatching();
        this.fileObserver = fileObserver;
    }

    public void copyFrom(FileHelper other) throws IOException {
        FileInputStream in = null;
        FileOutputStream out = null;
        try {
            in = new FileInputStream(other.file);
            out = new FileOutputStream(file);
            StreamUtils.copy(in, out);
            // Refreshes the baseline so the copy is not later reported to the listener.
            this.lastModified = file.lastModified();
        } finally {
            StreamUtils.closeAll(new Closeable[]{in, out});
        }
    }

    public void write(CharSequence text) throws IOException {
        write("UTF-8", text, false);
    }

    /**
     * Without append the file is truncated first. The baseline is refreshed in finally, even when
     * opening or writing fails.
     */
    public void write(String charset, CharSequence text, boolean append) throws IOException {
        try {
            final FileOutputStream stream = new FileOutputStream(file, append);
            OutputStreamWriter writer = new OutputStreamWriter(stream, charset);
            writeStream(writer, text);
        } finally {
            this.lastModified = file.lastModified();
        }
    }

    public String read() throws IOException {
        return readText("UTF-8");
    }

    /**
     * The PrintWriter flushes on println, printf and format, and the caller must close it. The
     * method returns null when the file cannot be opened. Appends through it do not refresh
     * lastModified, so a watcher may report them.
     */
    @Nullable
    public PrintWriter openAppendWriter() {
        try {
            final FileOutputStream stream = new FileOutputStream(file, true);
            OutputStreamWriter writer = new OutputStreamWriter(stream, "UTF-8");
            return new PrintWriter(writer, true);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    public interface ChangeListener {
        void onFileChanged(FileHelper file);
    }

}
