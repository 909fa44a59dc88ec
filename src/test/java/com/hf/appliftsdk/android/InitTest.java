/*
 * Checks what init leaves behind: default texts and colours from resources when offline, and
 * otherwise the backend's settings, asset URLs, daily game and three cached game lists. The last
 * test calls HttpClientHelper directly to show how empty or failed backend answers become
 * InterstitialError types.
 */
package com.hf.appliftsdk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Color;
import android.net.ConnectivityManager;

import com.hf.appliftsdk.android.backend.HttpClientHelper;
import com.hf.appliftsdk.android.backend.model.promotions.Game;
import com.hf.appliftsdk.android.backend.model.settings.AppearanceSettings;
import com.hf.appliftsdk.android.backend.model.settings.ColorSettings;
import com.hf.appliftsdk.android.backend.model.settings.TextSettings;
import com.hf.appliftsdk.android.database.GameListDatabaseHandler;
import com.hf.appliftsdk.android.errors.InterstitialError;
import com.hf.appliftsdk.android.ui.loaders.DailyGameLoader;
import com.hf.appliftsdk.example.HostActivity;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class InitTest extends HostFixture {

	@Test
	public void offlineInitTakesDefaultsFromResourcesAndReportsNetworkError() {
		// The network is cut before the host is built, so every load init starts fails.
		setNetwork(ConnectivityManager.TYPE_WIFI, false);
		HostActivity host = buildHost();

		assertTrue(AppLiftSDK.isAllInited());
		assertEquals("Get it now", TextSettings.getDownloadButTextGS());
		assertEquals("Download", TextSettings.getDownloadButTextGL());
		assertEquals("FREE", TextSettings.getFreeTextGL());
		assertEquals("Top free games", TextSettings.getHeaderTextGL());
		assertEquals("SPIN TO WIN", TextSettings.getSlotsPromptText());
		// Colours are compared as ARGB ints.
		assertEquals(0xFF2E8B2E, ColorSettings.getDownloadButColorGS());
		assertEquals(0xFFFF8800, ColorSettings.getFreeTextColorGL());
		assertEquals(0xFF333333, ColorSettings.getHeaderStartColorGL());
		assertEquals(0xFFC62828, ColorSettings.getSlotMachineButtonColor());
		// Offline init reports exactly one status.
		assertEquals(Arrays.asList("ERROR_NETWORK"), host.statuses);
		assertEquals(HostActivity.APP_ID, AppLiftSDK.getAppId());
		assertEquals(host.getPackageName(), AppLiftSDK.getHostAppPackageName());
	}

	@Test
	public void initLoadsSettingsDailyGameAndTheThreeGamesLists() throws Exception {
		HostActivity host = startHost();

		assertEquals(Color.parseColor("#1E88E5"), ColorSettings.getDownloadButColorGS());
		assertEquals(Color.parseColor("#FFF9C4"), ColorSettings.getFreeTextBckgndColorGL());
		assertEquals(Color.parseColor("#1A237E"), ColorSettings.getHeaderEndColorGL());
		assertEquals("Install", TextSettings.getDownloadButTextGL());
		assertEquals("Games we like", TextSettings.getHeaderTextGL());
		assertEquals("A gift for you", TextSettings.getGiftsText());
		assertEquals("JACKPOT", TextSettings.getSlotsWinText());
		assertTrue(AppearanceSettings.isGiftsOn() && AppearanceSettings.isScratchOn() && AppearanceSettings.isGLOn()
				&& AppearanceSettings.isCoverFlowOn() && AppearanceSettings.isSlotMachineOn());
		assertTrue(AppearanceSettings.isBackgroundRedirectOn());
		assertEquals(backend.url() + "images/gift_portrait.png", AppLiftSDK.getPortraitGiftsUrl());
		assertEquals(backend.url() + "images/overlay_landscape.png", AppLiftSDK.getLandScratchUrl());
		assertEquals(backend.url() + "images/logo.png", AppLiftSDK.getGLPortraitHeaderLogoUrl());
		assertEquals(backend.url() + "images/background_landscape.png", AppLiftSDK.getGLLandBackgndUrl());

		Game daily = DailyGameLoader.getGame();
		assertEquals(101, daily.getId());
		assertEquals("Sky Harbour", daily.getName());
		assertEquals("token-scratch-1", DailyGameLoader.getConfirmationToken());

		GameListDatabaseHandler db = GameListDatabaseHandler.getInstance(host);
		// The two flags select the table: (false, false) the games list, (true, false) cover flow
		// and (false, true) slot machine, each kept in backend order.
		assertEquals(Arrays.asList(201, 202, 203), ids(db.getGames(false, false)));
		assertEquals(Arrays.asList(301, 302, 303), ids(db.getGames(true, false)));
		assertEquals(Arrays.asList(401, 402, 403), ids(db.getGames(false, true)));
	}

	@Test
	public void backendAnswersWithoutGamesOrWithAnErrorEndInTheirInterstitialErrors() throws Exception {
		HostActivity host = startHost();
		// The helper's calls run synchronously and throw, so each answer below can be checked with
		// try, fail and catch.
		HttpClientHelper helper = new HttpClientHelper(host, AppLiftSDK.getAppId(), AppLiftSDK.getAppSecret(),
				AppLiftSDK.getAppToken());

		// A token without a game counts as no data.
		backend.answer("promotions/scratch", 200, "{\"confirmation_token\":\"t\"}");
		try {
			helper.getDealGame(true);
			fail();
		} catch (InterstitialError e) {
			assertEquals(InterstitialError.ERR_NO_DATA, e.getErrorType());
		}
		// An empty array is also no data, with its own message.
		backend.answer("promotions/games_list", 200, "{\"response\":[]}");
		try {
			helper.getGamesList(1, 5, null, false, false);
			fail();
		} catch (InterstitialError e) {
			assertEquals(InterstitialError.ERR_NO_DATA, e.getErrorType());
			assertEquals("Empty games array received.", e.getErrorMessage());
		}
		// An HTTP 500 is a data error, for both a list call and the settings call.
		backend.answer("promotions/cover_flow", 500, "{}");
		try {
			helper.getGamesList(1, 5, null, true, false);
			fail();
		} catch (InterstitialError e) {
			assertEquals(InterstitialError.ERR_DATA_ERROR, e.getErrorType());
		}
		backend.answer("settings", 500, "{}");
		try {
			helper.updateSettings();
			fail();
		} catch (InterstitialError e) {
			assertEquals(InterstitialError.ERR_DATA_ERROR, e.getErrorType());
		}
	}

	/**
	 * Keeps list order; an empty list gives an empty result.
	 */
	static List<Integer> ids(List<Game> games) {
		List<Integer> ids = new ArrayList<Integer>();
		for (Game game : games) {
			ids.add(game.getId());
		}
		return ids;
	}
}
