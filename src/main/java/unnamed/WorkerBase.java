/*
 * Callable base class that carries the arguments execute passes on to doInBackground.
 */
package unnamed;

import java.util.concurrent.Callable;

abstract class WorkerBase implements Callable {
	Object[] params;
}
