/*
 * Drives the cover flow interstitial through the host and its backend in three cases: the normal
 * screen and its store click, an emptied cover flow table that gets filled again, and one icon
 * that fails to download. Each test starts its own host, opens TYPE_COVER_FLOW and waits for
 * loading to end before checking the screen.
 */
package com.hf.appliftsdk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.TextView;

import com.hf.appliftsdk.android.AppLiftSDK.AppLiftInterstitialType;
import com.hf.appliftsdk.android.backend.model.settings.AppearanceSettings;
import com.hf.appliftsdk.android.database.GameListDatabaseHandler;
import com.hf.appliftsdk.android.ui.InterstitialActivity;
import com.hf.appliftsdk.android.ui.gallery.CoverFlowGallery;
import com.hf.appliftsdk.example.HostActivity;
import com.hf.appliftsdk.example.HostPlatform;

import org.json.JSONObject;
import org.junit.Test;


public class CoverFlowScreenTest extends HostFixture {

	/**
	 * The game_title view shows the title of the game at the gallery's centre.
	 */
	private static String title(Activity cover) {
		return ((TextView) view(cover, "game_title")).getText().toString();
	}

	@Test
	public void coverFlowShowsReflectedIconsAndSendsTheCentredGameToTheStore() throws Exception {
		HostActivity host = startHost();
		Activity cover = open(host, AppLiftInterstitialType.TYPE_COVER_FLOW);
		assertTrue(waitUntilLoaded(cover));

		CoverFlowGallery gallery = view(cover, "cover_gallery");
		assertEquals(3, gallery.getAdapter().getCount());
		ImageView item = (ImageView) gallery.getAdapter().getView(0, null, gallery);
		Bitmap icon = ((BitmapDrawable) item.getDrawable()).getBitmap();
		// The reflection adds half the height, so a square w×w icon becomes w×1.5w; this equality
		// shows that reflection is on.
		assertEquals(icon.getWidth() * 3 / 2, icon.getHeight());
		// Row 10 lies in the icon's own upper part, not in the faded reflection.
		assertColor(0xFF8E24AA, icon.getPixel(32, 10));

		// Moving the selection to 1 changes the centred game; idling lets the selection callback
		// update the title before it is read.
		gallery.setSelection(1);
		HostPlatform.idle(200);
		assertEquals("Quiet Mines", title(cover));
		assertEquals("Play now", ((TextView) view(cover, "download_btn")).getText().toString());

		AppearanceSettings.updateUngroupedValues(new JSONObject("{}"));
		view(cover, "download_btn").performClick();
		// The click starts an intent with the backend's tracking URL for the centred game;
		// nextIntent takes it off the queue.
		assertEquals(Uri.parse(backend.url() + "track/302"), HostPlatform.nextIntent().getData());

		closeIcon(cover).performClick();
		// Closing reports CLOSED with the interstitial's key, in the form HostActivity records.
		assertTrue(host.statuses.contains("CLOSED {closed_interstitial_key=TYPE_COVER_FLOW}"));
	}

	@Test
	public void withTheTableEmptyTheBackendsCoverFlowGamesShowAndAreStored() throws Exception {
		HostActivity host = startHost();
		GameListDatabaseHandler.getInstance(host).removeGames(true, false);
		Activity cover = open(host, AppLiftInterstitialType.TYPE_COVER_FLOW);
		// With the table emptied, the screen stays in its loading state.
		assertTrue(((InterstitialActivity) cover).bShowLoading);
		// A tap on the download button before any cover is in does nothing.
		view(cover, "download_btn").performClick();
		// Nothing was started, so the queue of started intents is still empty.
		assertNull(HostPlatform.nextIntent());

		// Loading the games list again fills the screen, and the table too, as the last assertion
		// shows.
		AppLiftSDK.loadGamesList(host);
		assertTrue(waitUntilLoaded(cover));
		HostPlatform.idle(200);
		assertEquals(3, ((CoverFlowGallery) view(cover, "cover_gallery")).getAdapter().getCount());
		assertEquals("Pixel Regatta", title(cover));
		assertEquals(3, HostPlatform.count(host, "games_cover_flow"));
	}

	@Test
	public void aGameWhoseIconFailsGetsABlankCoverAndTheOthersStillShow() throws Exception {
		// The icon's request is answered with 404 and an empty body.
		backend.answer("images/icon_teal.png", 404, "");
		Activity cover = open(startHost(), AppLiftInterstitialType.TYPE_COVER_FLOW);
		assertTrue(waitUntilLoaded(cover));

		CoverFlowGallery gallery = view(cover, "cover_gallery");
		assertEquals(3, gallery.getAdapter().getCount());
		Bitmap blank = ((BitmapDrawable) ((ImageView) gallery.getAdapter().getView(1, null, gallery)).getDrawable()).getBitmap();
		// The position whose icon failed gets a bitmap whose top-left pixel is black, while the
		// gallery still counts all three games.
		assertColor(Color.BLACK, blank.getPixel(0, 0));
	}
}
