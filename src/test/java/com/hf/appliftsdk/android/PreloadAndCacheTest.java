/*
 * Tests preloading and caching. An overriding GamesListLoadListener receives the loaded lists in
 * place of the database tables, and clearing the image cache empties the asset URLs init stored.
 */
package com.hf.appliftsdk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hf.appliftsdk.android.backend.model.promotions.Game;
import com.hf.appliftsdk.android.database.GameListDatabaseHandler;
import com.hf.appliftsdk.android.errors.InterstitialError;
import com.hf.appliftsdk.android.ui.loaders.GamesListLoadListener;
import com.hf.appliftsdk.example.HostActivity;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

public class PreloadAndCacheTest extends HostFixture {

	@Test
	public void overriddenListenerGetsTheThreeListsInsteadOfTheTables() throws Exception {
		HostActivity host = startHost();
		GameListDatabaseHandler db = GameListDatabaseHandler.getInstance(host);
		// All three tables are emptied, so any row found afterwards would come from this load.
		db.removeGames(false, false);
		db.removeGames(true, false);
		db.removeGames(false, true);
		// Written by the listener and read by the polling condition, keyed as
		// "isCoverFlow/isSlotMachine".
		final Map<String, Integer> firstIds = new ConcurrentHashMap<String, Integer>();

		AppLiftSDK.overrideGameListLoadListener(new GamesListLoadListener() {
			@Override
			public void onGamesListLoadFinished(ArrayList<Game> games, boolean isCoverFlow, boolean isSlotMachine) {
				// Only each list's first game id is kept, enough to tell the three lists apart.
				firstIds.put(isCoverFlow + "/" + isSlotMachine, games.get(0).getId());
			}

			@Override
			public void onGamesListLoadError(InterstitialError error) {
			}
		});
		AppLiftSDK.loadGamesList(host);

		assertTrue(waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return firstIds.size() == 3;
			}
		}));
		assertEquals(Integer.valueOf(201), firstIds.get("false/false"));
		assertEquals(Integer.valueOf(301), firstIds.get("true/false"));
		assertEquals(Integer.valueOf(401), firstIds.get("false/true"));
		// The list went to the listener and was never stored in the table.
		assertTrue(db.getGames(false, false).isEmpty());
	}

	@Test
	public void clearingTheImageCacheForgetsTheAssetUrls() throws Exception {
		HostActivity host = startHost();
		// Clearing resets the asset URLs to empty strings and marks the assets as not cached.
		AppLiftSDK.clearImageLoaderCache(host);

		assertEquals("", AppLiftSDK.getPortraitGiftsUrl());
		assertEquals("", AppLiftSDK.getLandScratchUrl());
		assertEquals("", AppLiftSDK.getGLPortraitHeaderLogoUrl());
		assertFalse(AppLiftSDK.isAllAssetsCached());
	}
}
