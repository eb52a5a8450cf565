package renlario.client.application;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** Base of the *ClipTask classes, shaped like android.os.AsyncTask: runs runInBackground on an executor. */
abstract class BackgroundTask {
	static final Executor THREAD_POOL = new ThreadPoolExecutor(1, 5, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

	protected abstract Object runInBackground(Object... params);

	final BackgroundTask executeOn(Executor executor, final Object... params) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				runInBackground(params);
			}
		});
		return this;
	}
}
