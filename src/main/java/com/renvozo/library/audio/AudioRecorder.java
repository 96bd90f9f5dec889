/*
 * Records from AudioRecord on one shared background thread and streams each read buffer to a
 * callback, while lifecycle events are posted to the main thread. startRecord queues the recorder
 * on a static executor and arms a timeout message on a main-looper handler. run opens the
 * AudioRecord, checks or discards the first frames on some device models, then reads in a loop
 * while the state stays RECORDING or PAUSE. The AtomicInteger state is shared by caller threads
 * and the worker, and pause parks the worker on lock until resumeRecord or stopRecord notifies it.
 * Subclasses choose the buffer type through newBuffer and readBuffer.
 */
package com.renvozo.library.audio;

import android.media.AudioRecord;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;
import android.util.Log;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 音频录制
 *
 * @param <Buffer> 数据缓存的类型
 */
public abstract class AudioRecorder<Buffer> implements Handler.Callback, Runnable {
	/**
	 * onData is called directly on the worker thread inside the read loop; each other method is
	 * posted through the main-looper handler.
	 */
	public interface Callback<Buffer> {
		@MainThread
		void onStart();

		@WorkerThread
		void onData(Buffer buffer, int length);

		@MainThread
		void onError();

		@MainThread
		void onStop();

		@MainThread
		void onCancel();

		@MainThread
		void onTimeout();
	}

	/**
	 * Monitor the worker waits on while paused; resumeRecord and stopRecord notify through it.
	 */
	private final Object lock = new Object();
	@NonNull
	private final String tag;
	@NonNull
	private final Handler handler;
	@NonNull
	private final Callback<Buffer> callback;
	@NonNull
	private final AtomicInteger state;
	/**
	 * With no core threads, a single thread and a queue of one, one recorder runs while at most
	 * one waits. A further submission is rejected, so the handler takes the waiting recorder out
	 * of the queue, submits the new one and reports cancel for the removed recorder. Only
	 * AudioRecorder instances are ever submitted, which is why the polled entry can be cast. The
	 * idle thread ends after 5 seconds.
	 */
	private static final ThreadPoolExecutor executor = new ThreadPoolExecutor(0, 1,
			5L, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(1),
			new ThreadFactory() {
				@Override
				public Thread newThread(@NonNull Runnable r) {
					return new Thread(r, "MTAudioRecorderThread");
				}
			}, new RejectedExecutionHandler() {
		@Override
		public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
			if (!executor.isShutdown()) {
				AudioRecorder recorder = (AudioRecorder) executor.getQueue().poll();
				executor.execute(r);
				recorder.onRecordCancel();
			}
		}
	});

	/**
	 * 设置 timeout 时间
	 */
	static final int MSG_TIME_OUT = 135790;

	/**
	 * 初始化
	 * audioSource   音频源
	 * sampleRate    采样率
	 * channelConfig 声道（单声道与多声道）
	 * audioFormat   采样精度，精度越高数据越大文件越大
	 * bufferSize    缓冲区大小
	 */
	private AudioRecord audioRecord;
	private int audioSource;
	private int sampleRate;
	private int channelConfig;
	private int audioFormat;
	private int bufferSize;
	/**
	 * startTime and stopTime are used only to log how long starting and stopping took.
	 */
	private long startTime;
	private long stopTime;

	/**
	 * audioSource: 音频源
	 * sampleRate: 采样率
	 * channelConfig: 声道
	 * audioFormat: 采样精度
	 * bufferSize: 缓冲区大小
	 * callback: 录音回调
	 */
	public AudioRecorder(int audioSource, int sampleRate, int channelConfig, int audioFormat, int bufferSize, @NonNull Callback<Buffer> callback) {
		this.tag = buildInstanceTag();
		// Bound to the main looper, so the timeout message and every posted callback except onData
		// run on the main thread.
		this.handler = new Handler(Looper.getMainLooper(), this);
		this.state = new AtomicInteger(State.STATE_IDLE);
		this.bufferSize = bufferSize;
		this.sampleRate = sampleRate;
		this.channelConfig = channelConfig;
		this.audioSource = audioSource;
		this.audioFormat = audioFormat;
		this.callback = callback;
	}

	/**
	 * 创建 AudioRecorder
	 */
	public static AudioRecorder<byte[]> create(int audioSource, int sampleRate, int channelConfig, int audioFormat, int bufferSize, @NonNull Callback<byte[]> callback) {
		return new AudioRecorder<byte[]>(audioSource, sampleRate, channelConfig, audioFormat, bufferSize, callback) {
			@Override
			protected int readBuffer(AudioRecord audioRecord, byte[] bytes, int size) {
				return audioRecord.read(bytes, 0, size);
			}

			@Override
			protected byte[] newBuffer(int size) {
				return new byte[size];
			}
		};
	}

	/**
	 * 创建 AudioRecorder
	 */
	public static AudioRecorder<byte[]> createWithMinBufferSize(int audioSource, int sampleRate, int channelConfig, int audioFormat, @NonNull Callback<byte[]> callback) {
		// getMinBufferSize returns a negative error code for unsupported parameters; that value is
		// passed on unchanged as the buffer size.
		final int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
		return AudioRecorder.create(audioSource, sampleRate, channelConfig, audioFormat, minBufferSize, callback);
	}

	/**
	 * 读取音频数据
	 */
	protected abstract int readBuffer(AudioRecord audioRecord, Buffer buffer, int size);

	/**
	 * 创建 buffer
	 */
	protected abstract Buffer newBuffer(int size);

	private void dispatchBuffer(Buffer buffer, int length) {
		callback.onData(buffer, length);
	}

	//判断是否是静音帧
	private boolean isSilent(byte[] bytes, int size) {
		// Checks only the first size bytes; a size of zero or below, such as an error code from
		// read, counts as silent.
		for (int i = 0; i < size; ++i) {
			if (bytes[i] != 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 构建实例类的Tag标签：日志标签，包含实例ID
	 */
	private String buildInstanceTag() {
		try {
			final String origin = toString();
			// Keeps the text after '@' from the default toString; for example, "Foo$1@1a2b3c"
			// gives "Instance[1a2b3c]". Without an '@', indexOf returns -1 and the whole string is
			// kept.
			final String clazzName = origin.substring(origin.indexOf("@") + 1);

			return "Instance[" + clazzName + "]";
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "UNKNOWN";
	}

	private void onRecordStart() {
		Log.d("MTAudioRecorder", tag + " onAudioRecordStart() called: It takes " + (System.currentTimeMillis() - startTime) + "ms to start record audio.");
		// Moves only STARTING to RECORDING, so a stop or pause requested meanwhile is kept. After
		// a stop, the read loop never runs.
		if (state.get() == State.STATE_STARTING) {
			state.set(State.STATE_RECORDING);
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				callback.onStart();
			}
		});
	}

	/**
	 * Each terminal handler sets STOPPED on the calling thread before posting the user callback to
	 * the main thread.
	 */
	private void onRecordTimeout() {
		Log.d("MTAudioRecorder", tag + " onAudioRecordTimeout() called");
		state.set(State.STATE_STOPPED);
		handler.post(new Runnable() {
			@Override
			public void run() {
				callback.onTimeout();
			}
		});
	}

	private void onRecordError() {
		Log.d("MTAudioRecorder", tag + " onAudioRecordError() called");
		state.set(State.STATE_STOPPED);
		handler.post(new Runnable() {
			@Override
			public void run() {
				callback.onError();
			}
		});
	}

	private void onRecordStop() {
		Log.d("MTAudioRecorder", tag + " onAudioRecordStop() called: It takes " + (System.currentTimeMillis() - stopTime) + "ms to stop record audio.");
		state.set(State.STATE_STOPPED);
		handler.post(new Runnable() {
			@Override
			public void run() {
				callback.onStop();
			}
		});
	}

	private void onRecordCancel() {
		Log.d("MTAudioRecorder", tag + " onAudioRecordCancel() called");
		state.set(State.STATE_STOPPED);
		handler.post(new Runnable() {
			@Override
			public void run() {
				callback.onCancel();
			}
		});
	}

	/**
	 * 停止录制音频
	 */
	public void stopRecord() {
		Log.d("MTAudioRecorder", tag + " stopRecord() called");
		stopTime = System.currentTimeMillis();
		// STARTING, RECORDING and PAUSE become STOPPING, which ends the worker loop and leads to
		// onStop. Every other state is treated as cancel: the queued task and the timeout are
		// dropped, and if run has already begun it sees STOPPED and returns.
		switch (state.get()) {
			case State.STATE_STARTING:
			case State.STATE_RECORDING:
				state.set(State.STATE_STOPPING);
				break;

			case State.STATE_PAUSE:
				//针对pause状态下直接执行stop
				state.set(State.STATE_STOPPING);
				break;

			//其他状态直接取消
			case State.STATE_STOPPED:
			default:
				state.set(State.STATE_STOPPED);
				executor.remove(this);
				handler.removeMessages(MSG_TIME_OUT);
				onRecordCancel();
				break;
		}
		// Wakes a worker parked in pause. It then reads and dispatches one more buffer before the
		// loop condition sees STOPPING.
		synchronized (lock) {
			lock.notifyAll();
		}
	}

	/**
	 * 开始录制音频
	 * timeout: 超时
	 */
	public void startRecord(long timeout) {
		Log.d("MTAudioRecorder", tag + " startRecord() called with: timeout = [" + timeout + "]");
		// Acts only from IDLE. Nothing in this class resets the state to IDLE, so each instance
		// records at most once.
		if (state.get() == State.STATE_IDLE) {
			startTime = System.currentTimeMillis();
			state.set(State.STATE_WAITING_READY);
			executor.execute(this);
			Message msg = Message.obtain();
			msg.what = MSG_TIME_OUT;
			handler.sendMessageDelayed(msg, timeout);
		}
	}

	/**
	 * 暂停录制
	 */
	public void pauseRecord() {
		synchronized (lock) {
			// Sets PAUSE whatever the current state is; the worker parks at the start of its next
			// loop pass.
			state.set(State.STATE_PAUSE);
		}
	}

	/**
	 * 恢复录制，state.set是必须的
	 */
	public void resumeRecord() {
		synchronized (lock) {
			// Sets RECORDING unconditionally and wakes a worker waiting on lock.
			state.set(State.STATE_RECORDING);
			lock.notifyAll();
		}
	}

	//录制音频超时了
	@Override
	public boolean handleMessage(Message msg) {
		if (msg.what == MSG_TIME_OUT) {
			// Acts only if the worker has not yet begun, because run removes this message first.
			// The queued task is then dropped so it never opens the microphone.
			if (state.get() == State.STATE_WAITING_READY) {
				executor.remove(this);
				onRecordTimeout();
			}
		}
		return false;
	}

	//开始录制修改记录音频的状态
	@Override
	public void run() {
		// Removing the timeout first keeps handleMessage from reporting a timeout once the worker
		// is running.
		handler.removeMessages(MSG_TIME_OUT);
		try {
			// A cancel that arrived before the worker started ends here; finally then sees a null
			// audioRecord.
			if (state.get() == State.STATE_STOPPED) {
				return;
			}
			if (state.get() == State.STATE_WAITING_READY) {
				state.set(State.STATE_STARTING);
			}
			//实例化AudioRecord
			audioRecord = new AudioRecord(audioSource, sampleRate, channelConfig, audioFormat, bufferSize);
			//state==1表示已经锁定录音源了

			if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
				//开始录制音频
				audioRecord.startRecording();
				// startRecording can return without recording, so the recording state is checked
				// before any read.
				if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
					onRecordError();
					return;
				}
				//创建buffer
				byte[] data = new byte[bufferSize];
				//读取
				audioRecord.read(data, 0, bufferSize);
				// The first group of models must give a positive second read. The next two models
				// discard up to 10 all-zero reads and report an error if all 10 are silent. The
				// last listed model discards one extra read.
				switch (Build.MODEL) {
					case "HUAWEI TAG-TL00":
					case "PLK-UL00":
					case "A0001":
						//无需过滤静音帧
						if (audioRecord.read(data, 0, bufferSize) <= 0) {
							onRecordError();
							return;
						}
						break;

					case "Meitu M4":
					case "Meitu M4s":
						//丢弃最多10帧静音片段

						boolean isSuccessful = false;
						for (int i = 0; i < 10; ++i) {
							int count = audioRecord.read(data, 0, bufferSize);
							if (!isSilent(data, count)) {
								isSuccessful = true;
								break;
							}
						}
						if (!isSuccessful) {
							onRecordError();
							return;
						}
						break;
					case "A31":
						//丢弃一帧静音片段
						audioRecord.read(data, 0, bufferSize);
						break;

					default:
						//do nothing
						break;

				}
				onRecordStart();
				Buffer buffer = newBuffer(bufferSize);
				// Runs until stopRecord sets STOPPING or a cancel sets STOPPED. wait releases
				// lock, so resumeRecord and stopRecord can enter and notify.
				while (state.get() == State.STATE_RECORDING || state.get() == State.STATE_PAUSE) {
					synchronized (lock) {
						if (state.get() == State.STATE_PAUSE) {
							//pause时
							Log.d("MTAudioRecorder", "Pause audio record.");
							lock.wait();
						}
					}

					//读取音频数据
					int length = readBuffer(audioRecord, buffer, bufferSize);
					//dispatch
					dispatchBuffer(buffer, length);
				}
				// Reached after the loop ends; onRecordStop sets STOPPED and posts onStop.
				audioRecord.stop();
				onRecordStop();
			} else {
				onRecordError();
			}
		} catch (Exception e) {
			// Any exception, including an InterruptedException from wait, is reported as an error.
			e.printStackTrace();
			onRecordError();
		} finally {
			// Releases the native recorder on every exit path once it has been created.
			if (audioRecord != null) {
				audioRecord.release();
			}
		}
	}

	/**
	 * State info
	 */
	private interface State {
		/**
		 * Plain ints so they fit the AtomicInteger and switch cases. The normal path is IDLE,
		 * WAITING_READY, STARTING, RECORDING (with optional PAUSE), STOPPING, STOPPED.
		 */
		int STATE_IDLE = 0;
		int STATE_WAITING_READY = 1;
		int STATE_STARTING = 2;
		int STATE_RECORDING = 3;
		int STATE_STOPPING = 4;
		int STATE_STOPPED = 5;
		int STATE_PAUSE = 6;
	}
}
