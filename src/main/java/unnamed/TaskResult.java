/*
 * Pairs a task with the values carried by a main-thread message. MainHandler reads params[0] as
 * the result.
 */
package unnamed;

final class TaskResult {
	final StatAsyncTask task;
	final Object params[];

	TaskResult(StatAsyncTask asynctask, Object... obj) {
		task = asynctask;
		params = obj;
	}
}
