package unnamed;

final class WorkerCallable extends WorkerBase {
	private StatAsyncTask owner;

	WorkerCallable(StatAsyncTask task) {
		owner = task;
	}

	@Override
	public final Object call() {
		android.os.Process.setThreadPriority(10);
		return owner.doInBackground(params);
	}
}
