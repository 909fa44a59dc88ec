/*
 * WheelView.scroll's animator calls these at its start and at its end; cancelling also ends it.
 */
package com.hf.appliftsdk.android.ui.wheel.widget;

/**
 * Told when a wheel starts and stops scrolling.
 */
public interface OnWheelScrollListener {
	void onScrollingStarted(WheelView wheel);

	void onScrollingFinished(WheelView wheel);
}
