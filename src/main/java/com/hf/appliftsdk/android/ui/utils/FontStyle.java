/*
 * Pairs one typeface with one style, both fixed at construction, and applies them to a TextView in
 * a single call.
 */
package com.hf.appliftsdk.android.ui.utils;

import android.graphics.Typeface;
import android.widget.TextView;

/**
 * A typeface and style a host hands to InterstitialActivity.setFontStyle for the interstitials'
 * texts.
 */
public class FontStyle {

	private final Typeface mTypeface;
	private final int mStyle;

	/**
	 * @param style Typeface.NORMAL, BOLD, ITALIC or BOLD_ITALIC
	 */
	public FontStyle(Typeface typeface, int style) {
		mTypeface = typeface;
		mStyle = style;
	}

	public void applyToTextView(TextView textView) {
		// With a style the typeface lacks, TextView simulates bold or italic.
		textView.setTypeface(mTypeface, mStyle);
	}
}
