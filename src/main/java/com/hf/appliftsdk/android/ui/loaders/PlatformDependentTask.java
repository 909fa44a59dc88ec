/*
 * Loaders implement both ways of starting, and Launcher picks one by API level.
 */
package com.hf.appliftsdk.android.ui.loaders;

import android.os.AsyncTask;
import android.os.Build;

import java.util.concurrent.Executor;

/**
 * A background task that can start either way AsyncTask offers.
 */
public interface PlatformDependentTask {

	void execute();

	void executeOnExecutor(Executor threadPoolExecutor);

	public static class Launcher {

		/**
		 * From Honeycomb on, execute() runs tasks one after another, so the thread pool is used
		 * there to let the loads run side by side.
		 */
		public static void startPlatformDependentTask(PlatformDependentTask task) {
			// Below Honeycomb, AsyncTask has no executeOnExecutor, so only execute() is called
			// there.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				task.execute();
			}
		}
	}
}
