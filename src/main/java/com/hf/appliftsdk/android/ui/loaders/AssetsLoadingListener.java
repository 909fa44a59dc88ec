/*
 * Callback contract through which asset loading reports an error or completion, and through which
 * it obtains a Context.
 */
package com.hf.appliftsdk.android.ui.loaders;

import android.content.Context;

import com.hf.appliftsdk.android.errors.InterstitialError;

public interface AssetsLoadingListener {
	void onAssetsLoadError(InterstitialError error);

	void onAssetsLoadFinished(boolean fromUi);

	void onAssetsLoadFinished();

	Context getContext();

}
