/*
 * Unrelated static helpers for hashing, stream reading, orientation and display-size checks, fonts
 * and bitmaps. Two results last beyond a call: the tablet flag, cached in a static for the
 * process, and each font file copied to the cache folder. The display-size checks match exact
 * pixel sizes in either orientation.
 */
package com.hf.appliftsdk.android.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;
import android.webkit.WebSettings;

import com.hf.appliftsdk.android.AppLiftSDK;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Util {

	private static final String TAG = Util.class.getSimpleName();

	/**
	 * Null until the first isTabletByUserAgent call; a Boolean so that null can mean not yet
	 * worked out.
	 */
	private static Boolean mIsTablet;

	/**
	 * SHA-1 of the UTF-8 bytes as lower-case hex.
	 */
	public static String SHA1(String text) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			// Every Java platform must provide SHA-1 and UTF-8, so the checked exceptions are not
			// expected and are rethrown unchecked.
			byte[] digest = md.digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// & 0xff turns a negative byte such as -1 into 255, giving "ff"; %02x pads 10 to
				// "0a". The 20 digest bytes give 40 characters.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The current orientation as an ActivityInfo.SCREEN_ORIENTATION_* value, reverse ones
	 * included, worked out from the display's rotation and whether its natural shape is portrait.
	 */
	@SuppressLint("InlinedApi")
	public static int getScreenOrientation(Context context) {
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int rotation = display.getRotation();
		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);
		// At 90 and 270 degrees the reported width and height are swapped relative to the
		// display's natural shape.
		boolean rotated = rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270;
		// Example: a phone that is 1080×1920 in portrait reports 1920×1080 at ROTATION_90. That is
		// rotated with width > height, so the natural shape is portrait and the result is
		// LANDSCAPE. A square display never counts as natural portrait.
		boolean naturalPortrait = rotated ? dm.widthPixels > dm.heightPixels : dm.heightPixels > dm.widthPixels;
		switch (rotation) {
		case Surface.ROTATION_0:
			return naturalPortrait ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		case Surface.ROTATION_90:
			return naturalPortrait ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		case Surface.ROTATION_180:
			return naturalPortrait ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
		default:
			// This covers ROTATION_270.
			return naturalPortrait ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
		}
	}

	/**
	 * Reads the whole stream as UTF-8. The caller closes it.
	 */
	public static String convertStreamToString(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copy(is, out);
		// The whole stream is held in memory before decoding, so a multi-byte character split
		// between reads still decodes correctly.
		return out.toString("UTF-8");
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int n;
		// read returns -1 only at end of stream and may fill less than the buffer; only n bytes
		// are written.
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
	}

	private static boolean isDisplaySize(Context context, int shortSide, int longSide) {
		int width = AppLiftSDK.getDisplayWidth(context);
		int height = AppLiftSDK.getDisplayHeight(context);
		// min and max let either orientation match, so 800×480 counts as 480×800; the sizes must
		// match exactly.
		return Math.min(width, height) == shortSide && Math.max(width, height) == longSide;
	}

	public static boolean is480x800Fix(Context context) {
		return isDisplaySize(context, 480, 800);
	}

	public static boolean is720x1280Fix(Context context) {
		return isDisplaySize(context, 720, 1280);
	}

	public static boolean is768x1196Fix(Context context) {
		return isDisplaySize(context, 768, 1196);
	}

	public static boolean is1080x1920Fix(Context context) {
		return isDisplaySize(context, 1080, 1920);
	}

	/**
	 * Phones' browsers put "Mobile" in their user agent, tablets' do not. Worked out once.
	 */
	public static boolean isTabletByUserAgent(Context context) {
		if (mIsTablet == null) {
			String agent = WebSettings.getDefaultUserAgent(context);
			// A null user agent counts as a phone.
			mIsTablet = agent != null && !agent.contains("Mobile");
		}
		return mIsTablet;
	}

	/**
	 * Typeface.createFromAsset cannot read res/raw, so the font is copied to the cache folder
	 * once and read from there. Returns null when the copy fails.
	 */
	public static Typeface getTypefaceFromRes(Context context, int rawId) {
		// One file per raw id, so each font is copied once and reused for as long as the cache
		// folder keeps it.
		File font = new File(context.getCacheDir(), "font_" + rawId);
		// An existing file is used as it is; a failed copy deletes its partial file, so the next
		// call tries again.
		if (!font.exists()) {
			try {
				InputStream in = context.getResources().openRawResource(rawId);
				FileOutputStream out = new FileOutputStream(font);
				try {
					copy(in, out);
				} finally {
					// Both streams are closed even when the copy throws.
					in.close();
					out.close();
				}
			} catch (IOException e) {
				ALLog.e(TAG, "Error copying font: " + e.toString());
				font.delete();
				return null;
			}
		}
		return Typeface.createFromFile(font);
	}

	/**
	 * The bitmap itself when it is mutable, else a mutable ARGB_8888 copy the caller can draw into.
	 */
	public static Bitmap convertToMutable(Bitmap bitmap, Context context) {
		return bitmap.isMutable() ? bitmap : bitmap.copy(Bitmap.Config.ARGB_8888, true);
	}

	/**
	 * Like Bitmap.createScaledBitmap, but the result is always mutable.
	 */
	public static Bitmap createScaledBitmap(Bitmap bitmap, int width, int height, boolean filter) {
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, filter);
		// createScaledBitmap can return the input itself when the size already matches.
		if (scaled.isMutable()) {
			return scaled;
		}
		Bitmap mutable = scaled.copy(Bitmap.Config.ARGB_8888, true);
		// The caller's bitmap is never recycled; only an intermediate scaled copy is recycled
		// after it has been copied.
		if (scaled != bitmap) {
			scaled.recycle();
		}
		return mutable;
	}
}
