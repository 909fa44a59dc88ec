/*
 * Static helpers that load fade animations by resource name at run time, using the context that
 * setContext keeps. Calling a fade before setContext passes a null context to the animation
 * loader.
 */
package com.hf.appliftsdk.android.ui.utils;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.hf.appliftsdk.android.utils.ResIdUtil;

/**
 * Fades views in and out with the al_fade_in and al_fade_out animations. setContext must run
 * first; AppLiftSDK.initAll does it.
 */
public class AnimationHelper {

	private static Context mContext;

	public static void setContext(Context context) {
		// Keeps the application context, not the caller's, so the static field does not keep an
		// activity alive.
		mContext = context.getApplicationContext();
	}

	/**
	 * Makes the view visible and fades it in; a positive duration, in ms, replaces the
	 * animation's own.
	 */
	public static void fadeIn(View view, int duration) {
		// Visibility is set first, so the view is drawn while it fades in.
		view.setVisibility(View.VISIBLE);
		view.startAnimation(load("al_fade_in", duration));
	}

	public static void fadeOut(View view) {
		fadeOut(view, 0);
	}

	/**
	 * Fades the view out and makes it gone; its parent keeps drawing it until the fade ends.
	 */
	public static void fadeOut(View view, int duration) {
		view.startAnimation(load("al_fade_out", duration));
		view.setVisibility(View.GONE);
	}

	private static Animation load(String name, int duration) {
		// A name that the app's package lacks gives id 0 from ResIdUtil, and no animation resource
		// has that id.
		Animation animation = AnimationUtils.loadAnimation(mContext, ResIdUtil.getResIdByName(mContext, name, "anim"));
		// Zero or less keeps the resource's own duration; fadeOut(view) passes 0.
		if (duration > 0) {
			animation.setDuration(duration);
		}
		return animation;
	}
}
