// Stand-in for the SAF framework (cn.salesuite.saf): starts AsyncTasks on the parallel pool.
package cn.salesuite.saf.utils;

import android.os.AsyncTask;

public class AsyncTaskExecutor {

	public static <T> void executeAsyncTask(AsyncTask<T, ?, ?> task, T... params) {
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	}
}
