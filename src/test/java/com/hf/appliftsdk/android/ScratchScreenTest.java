/*
 * Tests the scratch screen: the daily game it shows and reports, the overlay that touches erase,
 * and the server error shown when the daily game fails to load. touch sends a single move event
 * straight to the ScratchView and returns whether the view took it. Each test ends by passing the
 * ScratchView to HostPlatform.destroySurface.
 */
package com.hf.appliftsdk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.MotionEvent;
import android.widget.TextView;

import com.hf.appliftsdk.android.AppLiftSDK.AppLiftInterstitialType;
import com.hf.appliftsdk.android.ui.customviews.ScratchView;
import com.hf.appliftsdk.example.HostActivity;
import com.hf.appliftsdk.example.HostPlatform;

import org.junit.Test;

import java.util.concurrent.Callable;

public class ScratchScreenTest extends HostFixture {

	private static boolean touch(ScratchView view, float x, float y) {
		// One ACTION_MOVE at (x, y) with both times 0 is enough for the view to erase at that
		// point.
		MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, y, 0);
		boolean taken = view.onTouchEvent(event);
		// The event goes back to the pool after the view has read it.
		event.recycle();
		return taken;
	}

	@Test
	public void scratchShowsTheDailyGameAndReportsIt() throws Exception {
		final HostActivity host = startHost();
		Activity scratch = open(host, AppLiftInterstitialType.TYPE_SCRATCH);
		assertTrue(waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Waits for both the AD_SHOWN status carrying game 101 and the posted confirmation
				// token, since the two arrive separately.
				return host.statuses.contains("AD_SHOWN {game_id=101}") && !backend.confirmedTokens().isEmpty();
			}
		}));

		assertEquals("Sky Harbour", ((TextView) view(scratch, "daily_name")).getText().toString());
		assertEquals("Sky Harbour is free to play today.", ((TextView) view(scratch, "daily_info_box")).getText().toString());
		assertEquals("Free today", ((TextView) view(scratch, "daily_free_label")).getText().toString());
		assertEquals("Play now", ((TextView) view(scratch, "daily_store_btn")).getText().toString());
		assertEquals("token-scratch-1", backend.confirmedTokens().get(0));
		HostPlatform.destroySurface((ScratchView) view(scratch, "scratch_view"));
	}

	@Test
	public void touchesClearTheOverlayAndPastHalfItFadesOutByItself() throws Exception {
		HostActivity host = startHost();
		Activity scratch = open(host, AppLiftInterstitialType.TYPE_SCRATCH);
		final ScratchView overlay = view(scratch, "scratch_view");
		assertTrue(waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Touches count only once the view enables them.
				return overlay.isTouchEnabled();
			}
		}));

		Bitmap image = overlay.getOverlayImage();
		assertTrue(touch(overlay, 40, 40));
		// The touched pixel becomes fully transparent, while a pixel near the far corner stays at
		// alpha 255.
		assertEquals(0, Color.alpha(image.getPixel(40, 40)));
		assertEquals(255, Color.alpha(image.getPixel(image.getWidth() - 5, image.getHeight() - 5)));

		// Touches every 30 pixels across the top three fifths, more than half the overlay; with a
		// height of 500, rows 0 to 270 are touched.
		for (int y = 0; y < image.getHeight() * 3 / 5; y += 30) {
			for (int x = 0; x < image.getWidth(); x += 30) {
				touch(overlay, x, y);
			}
		}
		assertTrue(waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Past half, the overlay fades by itself and then refuses touches, which is what
				// the poll waits for.
				return !touch(overlay, 1, 1);
			}
		}));
		HostPlatform.destroySurface(overlay);
	}

	@Test
	public void aFailedDailyGameShowsTheServerError() throws Exception {
		// The daily game answers 500, so init's scratch load fails.
		backend.answer("promotions/scratch", 500, "{}");
		// Built rather than started, because init cannot fully succeed here; the wait for cached
		// assets is allowed to time out.
		HostActivity host = buildHost();
		HostPlatform.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return AppLiftSDK.isAllAssetsCached();
			}
		}, 15000);
		final Activity scratch = open(host, AppLiftInterstitialType.TYPE_SCRATCH);

		assertTrue(waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shownTexts(scratch).contains("The server could not be reached");
			}
		}));
		HostPlatform.destroySurface((ScratchView) view(scratch, "scratch_view"));
	}
}
