/*
 * Callbacks for a ScratchView fade: fade-in start, fade-in end, fade-out end.
 */
package com.hf.appliftsdk.android.ui.customviews;

public interface ScratchViewFadingListener {
	public void onFadeInStart();
	public void onFadeInComplete();
	public void onFadeOutComplete();
}
