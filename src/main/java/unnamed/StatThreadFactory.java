/*
 * Gives each new thread the name "StatAsyncTask #" plus a number that starts at 1 and rises
 * atomically, so concurrent calls never get the same number.
 */
package unnamed;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 为 StatAsyncTask 的线程池创建线程,并给线程编号命名
 */
final class StatThreadFactory implements ThreadFactory {
	private final AtomicInteger count = new AtomicInteger(1);

	@Override
	public final Thread newThread(Runnable runnable) {
		return new Thread(runnable, "StatAsyncTask #" + count.getAndIncrement());
	}
}
