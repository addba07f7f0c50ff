/*
 * FutureTask whose done hook forwards the outcome of a StatAsyncTask to the main thread through
 * mainHandler.
 */
package unnamed;

import android.util.Log;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

final class TaskFuture extends FutureTask {

	TaskFuture(StatAsyncTask statasynctask, Callable callable) {
		super(callable);
		owner = statasynctask;
	}

	@Override
	protected final void done() {
		Object obj = null;
		try {
			// done runs only after the computation has completed, so get returns without blocking.
			obj = get();
		}
		catch (InterruptedException interruptedexception) {
			// On interruption obj stays null, and a result message carrying null is still posted
			// below.
			Log.w("StatSevice", interruptedexception);
		}
		// doInBackground() threw an exception
		catch (ExecutionException executionexception) {
			// An exception from doInBackground is rethrown on the pool thread and no message is
			// posted, so onPostExecute is not called.
			throw new RuntimeException(
					"An error occured while executing doInBackground()",
					executionexception.getCause());
		} catch (CancellationException cancellationexception) {
			// Cancellation posts message 3 with no result and skips the normal result message.
			StatAsyncTask.mainHandler
					.obtainMessage(3, new TaskResult(owner, (Object[]) null))
					.sendToTarget();
			return;
		} catch (Throwable throwable) {
			throw new RuntimeException(
					"An error occured while executing doInBackground()",
					throwable);
		}
		StatAsyncTask.mainHandler
				.obtainMessage(1, new TaskResult(owner, new Object[]{obj}))
				.sendToTarget();
	}

	private StatAsyncTask owner;
}
