/*
 * Refreshes appearance settings from the backend in the background and then starts a games-list
 * load if any list display mode is on. load stores the context in a static field that
 * GetSettingsTask reads, and starts the task through the platform launcher. The task records the
 * update time whether the request succeeded or failed, and reports failures to the SDK delegate.
 */
package com.hf.appliftsdk.android.ui.loaders;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.hf.appliftsdk.android.AppLiftSDK;
import com.hf.appliftsdk.android.backend.HttpClientHelper;
import com.hf.appliftsdk.android.backend.model.settings.AppearanceSettings;
import com.hf.appliftsdk.android.errors.InterstitialError;
import com.hf.appliftsdk.android.utils.ALLog;

import java.util.concurrent.Executor;

public class SettingsLoader {

	private static final String TAG = SettingsLoader.class.getSimpleName();

	/**
	 * Shared with the task. A second load before the first task runs replaces the context for both
	 * tasks.
	 */
	private static Context mContext;
	private static boolean mFirstLoad;

	public static boolean wasFirstLoad() {
		return mFirstLoad;
	}

	public static void load(Context context) {
		ALLog.d(TAG, "Start loading settings");
		mContext = context;
		PlatformDependentTask.Launcher.startPlatformDependentTask(new GetSettingsTask());
		// Set just after the task is launched. No code in this class ever sets it back to false.
		mFirstLoad = true;
	}

	static class GetSettingsTask extends AsyncTask<Integer, Void, Void> implements PlatformDependentTask {
		@Override
		protected Void doInBackground(Integer... params) {
			HttpClientHelper httpHelper = new HttpClientHelper(mContext, AppLiftSDK.getAppId(), AppLiftSDK.getAppSecret(), AppLiftSDK.getAppToken());
			try {
				httpHelper.updateSettings();
			} catch (InterstitialError e) {
				AppLiftSDK.passErrorEventToDelegate(e.getErrorMessage());
			}
			// Runs after both success and failure, so a failed request still counts as an update
			// attempt for timing.
			AppLiftSDK.setLastSettingsUpdateTime(System.currentTimeMillis());
			return null;
		}

		@Override
		protected void onPostExecute(Void param) {
			// Runs after the update attempt, so it reads whichever settings are current then. The
			// games lists are loaded only for GL, cover-flow or slot machine mode.
			if (AppearanceSettings.isGLOn() || AppearanceSettings.isCoverFlowOn() || AppearanceSettings.isSlotMachineOn()) {
				AppLiftSDK.loadGamesList(mContext);
			}
		}

		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		public void executeOnExecutor(Executor threadPoolExecutor) {
			super.executeOnExecutor(threadPoolExecutor);
		}

		public void execute() {
			super.execute();
		}

	}

}
