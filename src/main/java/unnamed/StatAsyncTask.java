/*
 * Minimal AsyncTask-style base class. execute hands a FutureTask that wraps doInBackground to a
 * shared thread pool, and the result returns to the main thread through mainHandler and
 * onPostExecute. Status moves from PENDING to RUNNING to FINISHED, and an instance can be executed
 * only once.
 */
package unnamed;

import android.content.Context;
import android.os.Looper;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class StatAsyncTask {
	/**
	 * Up to 10 tasks can wait once the 5 core threads are busy. Beyond that the pool adds threads
	 * up to 128.
	 */
	private static final BlockingQueue workQueue = new LinkedBlockingQueue(10);
	private static final ThreadFactory threadFactory = new StatThreadFactory();
	private static final ThreadPoolExecutor executor;
	/**
	 * Set by the creator before execute, and read by subclasses in doInBackground.
	 */
	Context context = null;
	static final MainHandler mainHandler;// 静态的消息处理类，实现主线程和异步线程的交互，消息处理在主线程
	/**
	 * 任务的执行状态
	 */
	volatile TaskStatus status;
	/**
	 * 异步操作的逻辑实现类
	 */
	private final WorkerBase worker;
	/**
	 * 任务执行结果
	 */
	final FutureTask future;

	// 在初始化实例的时候，初始化工作对象
	protected StatAsyncTask() {
		this.status = TaskStatus.PENDING;
		worker = new WorkerCallable(this);
		future = new TaskFuture(this, worker);
	}

	// 任务完成后在主线程回调
	protected void onPostExecute(Object result) {
		return;
	}

	/* 主要的任务逻辑,使用Object[] 作为参数类型 */
	protected abstract Object doInBackground(Object... obj);

	/*
	 * 发布进度时回调
	 */
	protected static void onProgressUpdate() {
		return;
	}

	/*
	 * 任务被取消时回调
	 */
	protected static void onCancelled() {
		return;
	}

	public final StatAsyncTask execute(Object... obj) {
		// A PENDING task proceeds to start. Any other state throws, so an instance runs at most
		// once.
		if (status != TaskStatus.PENDING)
			switch (status) {
			case RUNNING:
				throw new IllegalStateException(
						"Cannot execute task: the task is already running.");

			case FINISHED:
				throw new IllegalStateException(
						"Cannot execute task: the task has already been executed (a task can be executed only once)");

			default:
				break;
			}
		status = TaskStatus.RUNNING;
		// Params are stored on the worker before the future is queued, so they are in place when
		// call runs on the pool thread.
		worker.params = obj;
		executor.execute(future);
		return this;
	}

	static {
		// Idle threads above the core size of 5 are released after 10 seconds.
		executor = new ThreadPoolExecutor(5, 128, 10L, TimeUnit.SECONDS,
				workQueue, threadFactory);
		mainHandler = new MainHandler(Looper.getMainLooper());
	}
}
