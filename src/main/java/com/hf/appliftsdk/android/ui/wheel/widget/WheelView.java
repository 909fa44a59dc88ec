/*
 * A vertical LinearLayout that always holds three children: the item before the current index, the
 * current item and the one after, taken from an AbstractWheelAdapter that may reuse them.
 * setCurrentItem wraps or clamps the index, redraws, then tells the changing listeners. scroll
 * drives setCurrentItem from a ValueAnimator, so an animated turn reports each item it passes.
 * With no adapter or no items, every move is ignored.
 */
package com.hf.appliftsdk.android.ui.wheel.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;

import com.hf.appliftsdk.android.ui.wheel.widget.adapters.AbstractWheelAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical wheel that shows its current item between its neighbours and turns through the
 * adapter's items.
 */
public class WheelView extends LinearLayout {

	/**
	 * VISIBLE_ITEMS / 2 items show on each side: with 3, one above the current item and one below.
	 */
	private static final int VISIBLE_ITEMS = 3;

	private AbstractWheelAdapter mAdapter;
	private int mCurrentItem;
	private boolean mCyclic;
	private ValueAnimator mScroller;
	private List<OnWheelChangedListener> mChangingListeners = new ArrayList<OnWheelChangedListener>();
	private List<OnWheelScrollListener> mScrollingListeners = new ArrayList<OnWheelScrollListener>();

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public void setViewAdapter(AbstractWheelAdapter adapter) {
		mAdapter = adapter;
		// The old views are removed so that the new adapter is never offered another adapter's
		// view as cachedView.
		removeAllViews();
		showItems();
	}

	public void setCyclic(boolean cyclic) {
		mCyclic = cyclic;
		// Redraws at once, so the neighbours past the ends show or hide to match.
		showItems();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		mChangingListeners.add(listener);
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		mScrollingListeners.add(listener);
	}

	public int getCurrentItem() {
		return mCurrentItem;
	}

	/**
	 * A cyclic wheel wraps the index round its items, another one stops at its ends. The changing
	 * listeners hear of every change.
	 */
	public void setCurrentItem(int index) {
		int count = mAdapter == null ? 0 : mAdapter.getItemsCount();
		if (count == 0) {
			return;
		}
		// Example with 5 items: a cyclic wheel maps -1 to (-1%5+5)%5 = 4 and 7 to 2; a non-cyclic
		// one maps -1 to 0 and 7 to 4.
		index = mCyclic ? (index % count + count) % count : Math.max(0, Math.min(index, count - 1));
		// Clamping or wrapping back to the same item changes nothing and tells no listener.
		if (index != mCurrentItem) {
			int old = mCurrentItem;
			mCurrentItem = index;
			showItems();
			// Listeners are called on a copy, so one of them may add a listener without breaking
			// the loop.
			for (OnWheelChangedListener listener : new ArrayList<OnWheelChangedListener>(mChangingListeners)) {
				listener.onChanged(this, old, index);
			}
		}
	}

	/**
	 * Turns the wheel by that many items (negative ones turn it back) over time ms, slowing down
	 * towards the end.
	 */
	public void scroll(int itemsToScroll, int time) {
		// Cancelling fires the old animator's end, so scrolling listeners hear it finish before
		// the new turn starts; the new turn counts from wherever the old one stopped.
		if (mScroller != null) {
			mScroller.cancel();
		}
		// Captured once, so each update adds the animated offset to the starting item rather than
		// to the moving current item.
		final int start = mCurrentItem;
		// Example: from item 2, scroll(5, 1000) animates 0..5 and sets items 2 to 7, which wrap or
		// clamp. On a non-cyclic wheel of 5 items the wheel stops at 4 while the animation runs
		// on. Repeated values report nothing.
		mScroller = ValueAnimator.ofInt(0, itemsToScroll);
		mScroller.setDuration(time);
		// Decelerating means most items pass early in the time given.
		mScroller.setInterpolator(new DecelerateInterpolator());
		mScroller.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				setCurrentItem(start + (Integer) animation.getAnimatedValue());
			}
		});
		mScroller.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationStart(Animator animation) {
				for (OnWheelScrollListener listener : new ArrayList<OnWheelScrollListener>(mScrollingListeners)) {
					listener.onScrollingStarted(WheelView.this);
				}
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				for (OnWheelScrollListener listener : new ArrayList<OnWheelScrollListener>(mScrollingListeners)) {
					listener.onScrollingFinished(WheelView.this);
				}
			}
		});
		mScroller.start();
	}

	/**
	 * Lays out the current item and its neighbours, reusing the views shown before.
	 */
	private void showItems() {
		// Nothing to show; any existing children are left as they are.
		if (mAdapter == null || mAdapter.getItemsCount() == 0) {
			return;
		}
		int count = mAdapter.getItemsCount();
		for (int i = 0; i < VISIBLE_ITEMS; i++) {
			// For slots 0, 1 and 2 this gives current-1, current and current+1.
			int index = mCurrentItem - VISIBLE_ITEMS / 2 + i;
			// The view now in slot i is offered back to the adapter for reuse.
			View cached = i < getChildCount() ? getChildAt(i) : null;
			// Off a non-cyclic wheel's ends, a neighbour is made INVISIBLE, not GONE, so it keeps
			// its space and the current item stays in the middle: at item 0, slot 0 (index -1) is
			// hidden.
			boolean shown = mCyclic || (index >= 0 && index < count);
			// Wrapped even for a hidden slot, so the adapter is never asked for an index outside
			// 0..count-1.
			index = (index % count + count) % count;
			View view = mAdapter.getItem(index, cached, this);
			if (view != cached) {
				if (cached != null) {
					// Removing before adding at the same position keeps the three slots in order.
					removeViewAt(i);
				}
				addView(view, i);
			}
			view.setVisibility(shown ? VISIBLE : INVISIBLE);
		}
	}
}
