package unnamed;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.nordaza.statservice.StatConfig;

import java.lang.reflect.Field;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/** Puts the process-wide stat singletons back to a fresh process's state between tests. */
public final class StatTestState {
	/** Waits for the stat tasks still running, so that none of them ends in the next test. */
	public static void awaitTasks() throws Exception {
		// Reads StatAsyncTask's private static "executor" field by name, so renaming that field
		// breaks this.
		Field field = StatAsyncTask.class.getDeclaredField("executor");
		field.setAccessible(true);
		ThreadPoolExecutor executor = (ThreadPoolExecutor) field.get(null);
		// Both the running tasks and the queued ones must be done, or a task queued late would be
		// missed.
		while (executor.getActiveCount() > 0 || !executor.getQueue().isEmpty())
			Thread.sleep(10);
		// Runs what the finished tasks posted back to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits up to 15 s for a condition, letting the main looper run what was posted to it. */
	public static void await(BooleanSupplier done) throws InterruptedException {
		// Gives up after 15 s, so a condition that never holds fails the test instead of hanging
		// it.
		long end = System.currentTimeMillis() + 15000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			Thread.sleep(20);
			// Posted work runs on the main looper only when the test idles it, so it is idled on
			// every pass.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * Sets the values a fresh process starts with: policy 2, a 30 s session timeout and 3 retries.
	 * The channel "test-channel" is what the reports show as ic.
	 */
	public static void reset() {
		UploadScheduler.getInstance().uploadPending = false;
		UploadScheduler.getInstance().lastFetchTime = 0L;
		StatModel model = StatModel.getInstance();
		model.pid = -1;
		model.activityId = null;
		model.bootCount = 0;
		model.filesPath = null;
		model.lastActiveTime = -1L;
		model.sessionId = "";
		StatModel.statBeans.clear();
		StatModel.pageViews.clear();
		StatModel.eventTimes.clear();
		StatUtils.networkType = 0;
		StatConfig.setReportPolicy(2);
		StatConfig.setSessionTimeoutMillis(30 * 1000);
		StatConfig.setMaxSendRetryCount(3);
		StatConfig.setAppKey("");
		StatConfig.setInstallChannel("test-channel");
	}
}
