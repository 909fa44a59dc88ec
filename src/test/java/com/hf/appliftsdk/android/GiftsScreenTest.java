/*
 * Tests the gifts screen: its background colour and headline, the tap that hands over to the
 * scratch screen, closing, and the offline and missing-asset states. Each test starts the host
 * through HostFixture and opens the screen via the dispatcher, except the offline test, which
 * builds GiftsActivity directly.
 */
package com.hf.appliftsdk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.widget.ImageView;

import com.hf.appliftsdk.android.AppLiftSDK.AppLiftInterstitialType;
import com.hf.appliftsdk.android.ui.GiftsActivity;
import com.hf.appliftsdk.android.ui.ScratchActivity;
import com.hf.appliftsdk.android.ui.loaders.SettingsLoader;
import com.hf.appliftsdk.example.HostActivity;
import com.hf.appliftsdk.example.HostPlatform;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.concurrent.Callable;


public class GiftsScreenTest extends HostFixture {

	@Test
	public void giftsShowsBackgroundAndHeadlineAndATapOpensTheScratchScreen() throws Exception {
		HostActivity host = startHost();
		final Activity gifts = open(host, AppLiftInterstitialType.TYPE_GIFTS);
		assertTrue(waitUntilLoaded(gifts));

		ImageView background = view(gifts, "presents_background");
		// Checks a single pixel with assertColor's tolerance, since the bitmap may not keep the
		// exact colour.
		assertColor(Color.parseColor("#AD1457"), ((BitmapDrawable) background.getBackground()).getBitmap().getPixel(10, 10));
		assertTrue(shownTexts(gifts).contains("A gift for you"));

		// A tap on the root starts the scratch screen, records "gift_screen" as the requesting
		// context and finishes the gifts screen.
		view(gifts, "progress_root").performClick();
		assertEquals(ScratchActivity.class.getName(), HostPlatform.nextIntent().getComponent().getClassName());
		assertEquals("gift_screen", AppLiftSDK.getRequestingContext());
		assertTrue(gifts.isFinishing());
	}

	@Test
	public void aScreenWaitingForAssetsGoesOnWhenTheBackendSendsNoGiftImage() throws Exception {
		HostActivity host = startHost();
		// Clearing the cache leaves the screen waiting for assets when it opens.
		AppLiftSDK.clearImageLoaderCache(host);
		final Activity gifts = open(host, AppLiftInterstitialType.TYPE_GIFTS);
		// The next settings answer lists no gift images, so there is nothing to wait for and the
		// screen must show the server error instead.
		backend.answer("settings", 200, data("settings.json")
				.replaceFirst("\"gift_background_images\": \\[[^]]*]", "\"gift_background_images\": []"));

		SettingsLoader.load(host);
		assertTrue(waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shownTexts(gifts).contains("The server could not be reached");
			}
		}));
	}

	@Test
	public void closeIconReportsTheGiftsScreenClosed() throws Exception {
		HostActivity host = startHost();
		Activity gifts = open(host, AppLiftInterstitialType.TYPE_GIFTS);
		closeIcon(gifts).performClick();

		// The status string is the host's text for a CLOSED event with the closed interstitial
		// type as its key.
		assertTrue(host.statuses.contains("CLOSED {closed_interstitial_key=TYPE_GIFTS}"));
		assertTrue(gifts.isFinishing());
	}

	@Test
	public void offlineTheScreenShowsNoConnection() {
		// The host is only built, not waited on, since offline init reports an error instead of
		// loading.
		buildHost();
		setNetwork(ConnectivityManager.TYPE_WIFI, false);
		Activity gifts = Robolectric.buildActivity(GiftsActivity.class).setup().get();
		assertTrue(shownTexts(gifts).contains("No internet connection"));
	}
}
