/*
 * Runs on the main looper and turns messages posted by TaskFuture into task callbacks. Message 1
 * passes the result to onPostExecute and marks the task FINISHED. Messages 2 and 3 call the static
 * progress and cancel hooks.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

final class MainHandler extends Handler {
	@Override
	public final void handleMessage(Message message) {
		TaskResult taskresult = (TaskResult) message.obj;
		switch (message.what) {
		case 1:
			taskresult.task
					.onPostExecute(!taskresult.task.future.isCancelled() ? taskresult.params[0]
							: null);
			taskresult.task.status = TaskStatus.FINISHED;
			break;

		case 2:
			StatAsyncTask.onProgressUpdate();
			break;
		case 3:
			StatAsyncTask.onCancelled();
			break;
		default:
			break;
		}
	}

	public MainHandler(Looper looper) {
		super(looper);
	}
}
