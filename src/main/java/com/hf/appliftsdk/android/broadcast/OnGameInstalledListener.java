/*
 * Callback that receives an installed package's name, label and context.
 */
package com.hf.appliftsdk.android.broadcast;

import android.content.Context;

public interface OnGameInstalledListener {
	public void onGameInstalled(String pkgName, String appName, Context context);
}
