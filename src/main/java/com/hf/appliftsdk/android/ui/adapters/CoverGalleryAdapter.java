/*
 * Supplies the cover flow gallery's item views from a list of icon bitmaps handed over in one go.
 * getView gives each ImageView a fixed, density-scaled width and the bitmap's aspect ratio. With
 * reflection on, it shows a taller bitmap instead, built lazily per position and kept until a new
 * image list arrives. Setting the images also hides the host's loading overlay, so the list should
 * be handed over only once it is complete.
 */
package com.hf.appliftsdk.android.ui.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.hf.appliftsdk.android.AppLiftSDK;
import com.hf.appliftsdk.android.events.ProgressBarSwither;

import java.util.ArrayList;

/**
 * The cover flow gallery's adapter: one game icon per item, with a mirrored, fading reflection
 * under it when reflection is enabled.
 */
@SuppressWarnings("deprecation")
public class CoverGalleryAdapter extends BaseAdapter {

	/**
	 * Icon side in dp, scaled by the display density.
	 */
	private static final int ICON_SIZE = 120;

	private Context mContext;
	private ProgressBarSwither mSwitcher;
	/**
	 * Holds the caller's list itself, as setImagesArray assigns it.
	 */
	private ArrayList<Bitmap> mImages = new ArrayList<Bitmap>();
	/**
	 * Indexed like mImages and grown with nulls on demand; a null entry means that reflection is
	 * not built yet.
	 */
	private ArrayList<Bitmap> mReflected = new ArrayList<Bitmap>();
	private boolean mReflectionEnabled;

	public CoverGalleryAdapter(Context context, ProgressBarSwither switcher) {
		mContext = context;
		mSwitcher = switcher;
	}

	/**
	 * The icons are all in once they are handed here, so the host's loading overlay goes.
	 */
	public void setImagesArray(ArrayList<Bitmap> images) {
		mImages = images;
		// The old reflections belong to the old icons and are dropped, so no position shows
		// another game's reflection.
		mReflected = new ArrayList<Bitmap>();
		notifyDataSetChanged();
		// The overlay goes even when the list is empty.
		mSwitcher.hideProgressBar();
	}

	public void setReflectionEnabled(boolean enabled) {
		mReflectionEnabled = enabled;
		// The built reflections are kept, so turning reflection off and on again does not rebuild
		// them.
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mImages.size();
	}

	@Override
	public Object getItem(int position) {
		return mImages.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view is reused only when it is an ImageView.
		ImageView view = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(mContext);
		// For example, a coefficient of 1.5 gives a width of 180 px.
		int size = (int) (ICON_SIZE * AppLiftSDK.getDisplayDensityCoeff(mContext));
		Bitmap image = mReflectionEnabled ? getReflected(position) : mImages.get(position);
		// The height keeps the bitmap's aspect ratio, truncated: a reflected 100×150 bitmap at a
		// width of 180 gets 180×150/100 = 270 px.
		view.setLayoutParams(new Gallery.LayoutParams(size, size * image.getHeight() / image.getWidth()));
		view.setScaleType(ImageView.ScaleType.FIT_XY);
		view.setImageBitmap(image);
		return view;
	}

	private Bitmap getReflected(int position) {
		// Growing the list with nulls lets set() work for any position, whatever order the gallery
		// asks in.
		while (mReflected.size() <= position) {
			mReflected.add(null);
		}
		if (mReflected.get(position) == null) {
			mReflected.set(position, createReflectedImage(mImages.get(position)));
		}
		return mReflected.get(position);
	}

	/**
	 * The icon with its lower half mirrored under it, fading out downwards.
	 */
	private static Bitmap createReflectedImage(Bitmap original) {
		int width = original.getWidth();
		int height = original.getHeight();
		Matrix flip = new Matrix();
		// A negative y scale flips the rows upside down.
		flip.preScale(1, -1);
		// Takes rows height/2 onward, the lower half. For an odd height of 101 that is 50 rows
		// starting at row 50, so the last row is left out; the result is 101+50 = 151 rows tall.
		Bitmap reflection = Bitmap.createBitmap(original, 0, height / 2, width, height / 2, flip, false);
		// ARGB_8888 keeps the alpha channel that the fade writes.
		Bitmap result = Bitmap.createBitmap(width, height + height / 2, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		canvas.drawBitmap(original, 0, 0, null);
		canvas.drawBitmap(reflection, 0, height, null);
		Paint fade = new Paint();
		// Alpha falls from partly opaque at the top of the reflection to fully transparent at the
		// bottom; only the alpha of these colours matters here.
		fade.setShader(new LinearGradient(0, height, 0, result.getHeight(), 0x70ffffff, 0x00ffffff,
				Shader.TileMode.CLAMP));
		// DST_IN keeps the pixels already drawn and scales their alpha by the paint's, so the
		// reflection fades without changing colour.
		fade.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		// Limited to the reflection's rows, so the icon above keeps full opacity.
		canvas.drawRect(0, height, width, result.getHeight(), fade);
		return result;
	}
}
