/*
 * Runs the owning task's doInBackground on a pool thread at background priority, using the params
 * stored by execute.
 */
package unnamed;

final class WorkerCallable extends WorkerBase {
	private StatAsyncTask owner;

	WorkerCallable(StatAsyncTask task) {
		owner = task;
	}

	@Override
	public final Object call() {
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
		return owner.doInBackground(params);
	}
}
