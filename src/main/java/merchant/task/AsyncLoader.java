/*
 * Base class for a background load tied to a TaskController; subclasses supply shouldStart, load,
 * onSuccess and onFailure. execute wraps the work in a LoadTask and runs it on a shared executor,
 * which is the parallel pool on Honeycomb and later. Before the load, the task checks that the
 * controller is alive and that shouldStart agrees. In the background it calls load and turns null,
 * invalid values and exceptions into LoadError. The result is then delivered on the main thread,
 * after which the loader either cancels itself or reposts its Poller on the controller's handler.
 * cancel stops the poller, cancels an unfinished task and leaves the controller's set.
 */
package merchant.task;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;

import merchant.api.error.AppCheckedException;
import merchant.exception.ApiException;
import merchant.exception.NetworkException;

public abstract class AsyncLoader<Result> {

	/**
	 * Chosen once when the class loads and shared by every loader.
	 */
	private static TaskExecutor executor;

	static {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			executor = new ParallelExecutor();
		} else {
			executor = new SerialExecutor();
		}
	}

	private TaskController controller;
	private LoadTask task;
	private Poller poller;

	protected AsyncLoader(TaskController controller) {
		this.controller = controller;
	}

	public void cancel() {
		cancelInternal(true);
	}

	protected abstract boolean shouldStart(boolean force);

	protected abstract Result load() throws NetworkException, ApiException, AppCheckedException;

	protected abstract void onSuccess(Result result, boolean force);

	protected abstract void onFailure(LoadError error, boolean force);

	protected boolean validate(Result result) {
		return true;
	}

	/**
	 * Returning true keeps polling after a finished load.
	 */
	protected boolean onError(Result result, LoadError error) {
		return false;
	}

	/**
	 * Forced polls wait at least 100 ms: 0 gives 100 and 500 stays 500; unforced delays pass
	 * through unchanged.
	 */
	long computeDelay(long delayMillis, boolean force) {
		return force ? Math.max(delayMillis, 100) : delayMillis;
	}

	/**
	 * TaskController.destroy passes false because it is iterating its HashSet; removing from it
	 * there would throw ConcurrentModificationException, so it clears the set afterwards.
	 */
	void cancelInternal(boolean removeFromController) {
		if (poller != null) {
			poller.unschedule();
			poller = null;
		}

		if (task != null) {
			if (task.getStatus() != AsyncTask.Status.FINISHED) {
				task.cancel(true);
			}
			task = null;
		}

		if (removeFromController && controller.tasks != null) {
			controller.tasks.remove(this);
		}
	}

	protected void execute(boolean force) {
		// The task field is set before the task starts so cancel can reach it.
		executor.execute(task = new LoadTask(force));
	}

	private interface TaskExecutor {
		public void execute(AsyncTask<Void, Void, ?> task);
	}

	private static class SerialExecutor implements TaskExecutor {
		@Override
		public void execute(AsyncTask<Void, Void, ?> task) {
			task.execute((Void) null);
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private static class ParallelExecutor implements TaskExecutor {
		@Override
		public void execute(AsyncTask<Void, Void, ?> task) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
		}
	}

	private class Poller implements Runnable {

		AsyncLoader owner;
		private boolean refreshing;
		private long delayMillis;

		/**
		 * Posts this runnable after the computed delay; with no handler, nothing is posted.
		 */
		private void schedule(boolean refreshing) {
			if (owner.controller.handler != null) {
				final long delay = owner.computeDelay(delayMillis, refreshing);
				owner.controller.handler.postDelayed(this, delay);
			}
		}

		private void unschedule() {
			if (owner.controller.handler != null) {
				owner.controller.handler.removeCallbacks(this);
			}
		}

		@Override
		public void run() {
			// Runs only while the controller is alive and this is still the loader's poller; after
			// cancel, poller is null, so stale posts stop here.
			if (!owner.controller.destroyed && owner.poller == this) {
				// While paused and not refreshing, the poll is reposted with a forced delay
				// instead of loading.
				if (refreshing || !owner.controller.paused) {
					owner.execute(true);
				} else {
					schedule(true);
				}
			} else {
				unschedule();
			}
		}
	}

	@SuppressWarnings("rawtypes")
	private class LoadTask extends AsyncTask {

		private boolean forceLoad;

		private LoadTask(boolean force) {
			this.forceLoad = force;
		}

		@Override
		protected void onPreExecute() {
			// Cancelling here also cancels this task, because its status is not FINISHED yet.
			if (controller.destroyed || !shouldStart(forceLoad)) {
				AsyncLoader.this.cancel();
			}
		}

		protected LoadResult<Result> loadInBackground(Void... params) {
			LoadResult<Result> result;
			try {
				Result value = load();
				// A null value or one that fails validate is reported as DATA_NOT_FOUND.
				if (value == null || !validate(value)) {
					result = new LoadResult<Result>(LoadError.DATA_NOT_FOUND);
				} else {
					result = new LoadResult<Result>(value);
				}
			} catch (NetworkException e) {
				result = new LoadResult<Result>(LoadError.CONNECTION_ERROR);
			} catch (ApiException e) {
				result = new LoadResult<Result>(LoadError.DATA_NOT_FOUND);
			} catch (AppCheckedException e) {
				result = new LoadResult<Result>(LoadError.DATA_PARSE_ERROR);
			}
			return result;
		}

		protected void deliverResult(LoadResult<Result> result) {
			if (!controller.destroyed) {
				// value is non-null only for a successful load, because failures are built with
				// the error constructor.
				if (result.value != null) {
					onSuccess(result.value, forceLoad);
				} else {
					onFailure(result.error, forceLoad);
				}

				// poll or not
				if ((poller == null) || !onError(result.value, result.error)) {
					AsyncLoader.this.cancel();
				} else {
					poller.schedule(false);
				}
			} else {
				// When the controller is destroyed, no callbacks run; the loader only cleans up.
				AsyncLoader.this.cancel();
			}
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return loadInBackground((Void[]) params);
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(Object result) {
			deliverResult((LoadResult<Result>) result);
		}
	}

}
