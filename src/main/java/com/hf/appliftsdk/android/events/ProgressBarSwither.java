package com.hf.appliftsdk.android.events;

import android.app.Activity;

/**
 * Interface for managing progress bars
 */
public interface ProgressBarSwither {
	
	public void showProgressBar();
	
	public void hideProgressBar();
	
	/**
	 * The activity on which the progress bar is shown.
	 */
	public Activity getHostActivity();
	
}
