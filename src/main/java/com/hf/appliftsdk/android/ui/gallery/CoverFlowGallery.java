/*
 * A Gallery with only the two-argument constructor, the one layout inflation calls.
 */
package com.hf.appliftsdk.android.ui.gallery;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * The cover flow's gallery, inflated from the cover flow layouts.
 */
@SuppressWarnings("deprecation")
public class CoverFlowGallery extends Gallery {

	public CoverFlowGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
