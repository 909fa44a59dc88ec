/*
 * The contract WheelView draws through: a count, and a view for each index in 0..count-1, which
 * may be the cachedView passed back in.
 */
package com.hf.appliftsdk.android.ui.wheel.widget.adapters;

import android.view.View;
import android.view.ViewGroup;

/**
 * Gives a WheelView its items.
 */
public abstract class AbstractWheelAdapter {

	public abstract int getItemsCount();

	/**
	 * @param cachedView a view this adapter returned before, to reuse, or null
	 */
	public abstract View getItem(int index, View cachedView, ViewGroup parent);
}
