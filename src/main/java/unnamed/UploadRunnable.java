/*
 * Main-thread job posted by UploadScheduler. It runs one upload pass, then clears uploadPending so
 * the next request can schedule again.
 */
package unnamed;

final class UploadRunnable implements Runnable {
	private UploadScheduler manager;

	UploadRunnable(UploadScheduler aManager) {
		manager = aManager;
	}

	@Override
	public final void run() {
		UploadScheduler.asyncUploadData();
		manager.uploadPending = false;
	}
}
