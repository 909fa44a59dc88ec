/*
 * Tests how the dispatcher turns an interstitial type into a screen under the ad format switches,
 * the network state and the latency flag. dispatch opens a type, checks that the dispatcher
 * activity finishes itself, and returns the class of the screen it started, or null. switchOn
 * replaces the enabled formats. The TYPE_SMART tests trace how successive calls walk the format
 * lists from settings, one entry per call.
 */
package com.hf.appliftsdk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.hf.appliftsdk.android.AppLiftSDK.AppLiftInterstitialType;
import com.hf.appliftsdk.android.backend.model.settings.AppearanceSettings;
import com.hf.appliftsdk.android.ui.CoverFlowActivity;
import com.hf.appliftsdk.android.ui.GameListActivity;
import com.hf.appliftsdk.android.ui.GiftsActivity;
import com.hf.appliftsdk.android.ui.ScratchActivity;
import com.hf.appliftsdk.android.ui.SlotMachineActivity;
import com.hf.appliftsdk.example.HostActivity;
import com.hf.appliftsdk.example.HostPlatform;

import org.json.JSONArray;
import org.junit.Test;

public class InterstitialDispatchTest extends HostFixture {

	/** Opens an interstitial and runs the dispatcher; returns the screen it asks for, or null. */
	private static String dispatch(HostActivity host, AppLiftInterstitialType type) throws Exception {
		host.open(type);
		Activity dispatcher = HostPlatform.startNext();
		// The dispatcher always finishes, whether or not it starts a screen.
		assertTrue(dispatcher.isFinishing());
		Intent screen = HostPlatform.nextIntent();
		return screen == null ? null : screen.getComponent().getClassName();
	}

	private static void switchOn(String... formats) throws Exception {
		// Each call passes a fresh array; no arguments gives an empty one and turns every format
		// off.
		AppearanceSettings.updateAdFormats(new JSONArray(formats));
	}

	@Test
	public void eachTypeSwitchedOnStartsItsScreen() throws Exception {
		HostActivity host = startHost();
		assertEquals(GiftsActivity.class.getName(), dispatch(host, AppLiftInterstitialType.TYPE_GIFTS));
		assertEquals(ScratchActivity.class.getName(), dispatch(host, AppLiftInterstitialType.TYPE_SCRATCH));
		assertEquals(GameListActivity.class.getName(), dispatch(host, AppLiftInterstitialType.TYPE_GAMES_LIST));
		assertEquals(CoverFlowActivity.class.getName(), dispatch(host, AppLiftInterstitialType.TYPE_COVER_FLOW));
		assertEquals(SlotMachineActivity.class.getName(), dispatch(host, AppLiftInterstitialType.TYPE_SLOT_MACHINE));
	}

	@Test
	public void aTypeIsOpenedUnderItsOwnSwitchOnly() throws Exception {
		HostActivity host = startHost();
		switchOn("games_list");
		// Gifts and cover flow are off here, so nothing starts.
		assertNull(dispatch(host, AppLiftInterstitialType.TYPE_GIFTS));
		assertNull(dispatch(host, AppLiftInterstitialType.TYPE_COVER_FLOW));

		switchOn("cover_flow");
		assertEquals(CoverFlowActivity.class.getName(), dispatch(host, AppLiftInterstitialType.TYPE_COVER_FLOW));

		switchOn("slot_machine");
		assertEquals(SlotMachineActivity.class.getName(), dispatch(host, AppLiftInterstitialType.TYPE_SLOT_MACHINE));
		// A single type switched off returns nothing silently; NO_INTERSTITIAL_AVAILABLE appears
		// only when every format is off, as the next test shows.
		assertTrue(!host.statuses.contains("NO_INTERSTITIAL_AVAILABLE"));
	}

	@Test
	public void allFormatsOffAnswersNoInterstitialAvailable() throws Exception {
		HostActivity host = startHost();
		switchOn();
		assertNull(dispatch(host, AppLiftInterstitialType.TYPE_GIFTS));
		// The last status, not any earlier one, must be the answer.
		assertEquals("NO_INTERSTITIAL_AVAILABLE", host.statuses.get(host.statuses.size() - 1));
	}

	@Test
	public void offlineOrWithHighLatencyNothingStarts() throws Exception {
		HostActivity host = startHost();
		// High latency stops the request before a dispatcher is started.
		AppLiftSDK.setConnectionLatencyTooHigh(true);
		host.open(AppLiftInterstitialType.TYPE_GIFTS);
		assertNull(HostPlatform.nextIntent());
		assertTrue(host.statuses.contains("ERROR_NETWORK_LATENCY"));

		AppLiftSDK.setConnectionLatencyTooHigh(false);
		// Offline also starts nothing.
		setNetwork(ConnectivityManager.TYPE_WIFI, false);
		host.open(AppLiftInterstitialType.TYPE_GIFTS);
		assertNull(HostPlatform.nextIntent());
	}

	@Test
	public void smartTakesTheNextRandomFormatSkippingTheOnesSwitchedOff() throws Exception {
		setNetwork(ConnectivityManager.TYPE_WIFI, true);
		HostActivity host = startHost();
		// Gift_screen stays off, so the second smart call skips it: calls go to direct_scratch,
		// then games_list, then slot_machine.
		switchOn("direct_scratch", "games_list", "slot_machine");
		// random_ad_formats: direct_scratch, gift_screen (off), games_list, slot_machine
		assertEquals(ScratchActivity.class.getName(), dispatch(host, AppLiftInterstitialType.TYPE_SMART));
		assertEquals(GameListActivity.class.getName(), dispatch(host, AppLiftInterstitialType.TYPE_SMART));
		assertEquals(SlotMachineActivity.class.getName(), dispatch(host, AppLiftInterstitialType.TYPE_SMART));
	}

	@Test
	public void smartOffWifiTakesThe3gList() throws Exception {
		setNetwork(ConnectivityManager.TYPE_MOBILE, true);
		HostActivity host = startHost();
		// random_3g_ad_formats: games_list, slot_machine
		assertEquals(GameListActivity.class.getName(), dispatch(host, AppLiftInterstitialType.TYPE_SMART));
		assertEquals(SlotMachineActivity.class.getName(), dispatch(host, AppLiftInterstitialType.TYPE_SMART));

		// With no active network the Wi-Fi check has no type to read and does not count it as mobile.
		setNetwork(ConnectivityManager.TYPE_MOBILE, false);
		assertTrue(AppLiftSDK.isConnectionWiFi(host));
	}
}
