/*
 * Lifecycle state shared by AsyncLoaders. The destroyed and paused flags are checked before
 * loading and polling, the handler carries poll posts, and destroy cancels every loader in the
 * task set before clearing it.
 */
package merchant.task;

import android.os.Handler;

import java.util.HashSet;

public class TaskController {

	boolean destroyed;
	boolean paused;
	Handler handler;
	HashSet<AsyncLoader<?>> tasks;

	public TaskController() {
		reset();
	}

	public void reset() {
		destroyed = false;
		paused = false;
	}

	public void resume() {
		paused = false;
	}

	public void pause() {
		paused = true;
	}

	public void destroy() {
		destroyed = true;

		if (tasks != null) {
			for (AsyncLoader<?> task : tasks) {
				task.cancelInternal(false);
			}

			tasks.clear();
		}
	}
}
