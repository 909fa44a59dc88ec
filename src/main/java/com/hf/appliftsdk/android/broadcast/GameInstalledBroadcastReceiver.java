/*
 * Listens for one package-installed broadcast and hands the new package's name and visible label
 * to a listener. getInstance keeps a single shared receiver. On the first ACTION_PACKAGE_ADDED the
 * receiver unregisters itself and clears that shared instance, so the next getInstance call builds
 * a fresh receiver.
 */
package com.hf.appliftsdk.android.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.hf.appliftsdk.android.utils.ALLog;

public class GameInstalledBroadcastReceiver extends BroadcastReceiver {

	private static final String		TAG	= GameInstalledBroadcastReceiver.class.getSimpleName();

	private boolean					isRegistered;
	private OnGameInstalledListener	mGameInstalledListener;
	private static GameInstalledBroadcastReceiver mInstance;

	/**
	 * The listener is only applied when a new instance is created; while one exists, a listener
	 * passed here is ignored.
	 */
	public static synchronized GameInstalledBroadcastReceiver getInstance(OnGameInstalledListener listener) {
		if (mInstance == null) {
			mInstance = new GameInstalledBroadcastReceiver();
			mInstance.setOnGameInstalledListener(listener);
		}
		return mInstance;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		if (Intent.ACTION_PACKAGE_ADDED.equalsIgnoreCase(action)) {
			context.unregisterReceiver(this);
			setRegistered(false);
			// For intent data "package:com.example.game" this yields "com.example.game".
			String pkgName = intent.getData().getEncodedSchemeSpecificPart();
			String appName = getAppName(context, pkgName);
			ALLog.d(TAG, "*** Game installed! Package name: " + pkgName);
			mGameInstalledListener.onGameInstalled(pkgName, appName, context);
		}
	}

	private String getAppName(Context context, String pkgName) {
		final PackageManager pm = context.getApplicationContext().getPackageManager();
		ApplicationInfo ai = null;
		try {
			ai = pm.getApplicationInfo(pkgName, 0);
		} catch (final PackageManager.NameNotFoundException e) {
		}
		// An unknown package gives an empty label instead of an exception.
		return (String) (ai != null ? pm.getApplicationLabel(ai) : "");
	}

	public void setRegistered(boolean registered) {
		isRegistered = registered;
		if (!registered) {
			mInstance = null;
		}
	}

	public boolean isRegistered() {
		return isRegistered;
	}

	public void setOnGameInstalledListener(OnGameInstalledListener listener) {
		mGameInstalledListener = listener;
	}

}
