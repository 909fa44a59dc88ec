/*
 * Tests the games list screen end to end, from the rows it shows to where a row click sends the
 * user. openList and clickRow are the two entry points most tests use: openList starts the host,
 * opens the list through the dispatcher and waits for the loading overlay to clear. clickRow finds
 * the hidden WebView a click created by comparing HostPlatform.webViews() before and after. The
 * tests then play page loads into that WebView and read the intent that results from
 * HostPlatform.nextIntent(). The host field holds the last started host, so a test can open a
 * second screen on it.
 */
package com.hf.appliftsdk.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.Surface;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.hf.appliftsdk.android.AppLiftSDK.AppLiftInterstitialType;
import com.hf.appliftsdk.android.backend.HttpClientHelper;
import com.hf.appliftsdk.android.backend.model.settings.AppearanceSettings;
import com.hf.appliftsdk.android.database.GameListDatabaseHandler;
import com.hf.appliftsdk.android.ui.GameListActivity;
import com.hf.appliftsdk.android.ui.InterstitialActivity;
import com.hf.appliftsdk.android.ui.RedirectWebViewActivity;
import com.hf.appliftsdk.example.HostActivity;
import com.hf.appliftsdk.example.HostPlatform;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDisplay;

import java.util.List;
import java.util.concurrent.Callable;

public class GameListScreenTest extends HostFixture {

	/**
	 * Market and web store prefixes; each test appends a package name to build the link it
	 * expects.
	 */
	private static final String MARKET = "market://details?id=";
	private static final String PLAY_STORE = "https://play.google.com/store/apps/details?id=";

	/**
	 * Set by openList and by tests that start the host themselves;
	 * anInstalledListedGameIsOfferedToOpen reuses it to open a second list screen.
	 */
	private HostActivity host;

	/**
	 * Fails the test, rather than returning, when the overlay never clears within waitFor's limit.
	 */
	private Activity openList() throws Exception {
		host = startHost();
		final Activity list = open(host, AppLiftInterstitialType.TYPE_GAMES_LIST);
		assertTrue(waitUntilLoaded(list));
		return list;
	}

	private static ListView listView(Activity list) {
		return list.findViewById(android.R.id.list);
	}

	/** Clicks a row and returns the hidden WebView the store redirect loads its link in. */
	private static WebView clickRow(Activity list, int position) {
		// Counting first makes any growth belong to this click: with 2 views before and 3 after,
		// the view at index 2 is returned. With no growth the result is null, which tests read as
		// a click the screen ignored.
		int before = HostPlatform.webViews().size();
		// No row view is passed, and the position doubles as the item id.
		listView(list).performItemClick(null, position, position);
		List<WebView> views = HostPlatform.webViews();
		return views.size() > before ? views.get(views.size() - 1) : null;
	}

	@Test
	public void listShowsTheHeaderAndTheCachedGamesAndPostsTheToken() throws Exception {
		// The header logo fails with a 404, so the header text and gradient below must still
		// appear without it.
		backend.answer("images/logo.png", 404, "");
		host = startHost();
		// A slot machine list loads after the games list.
		new HttpClientHelper(host, AppLiftSDK.getAppId(), AppLiftSDK.getAppSecret(), AppLiftSDK.getAppToken())
				.getGamesList(1, 5, null, false, true);
		// The list opens after an extra list load with the flags (false, true), which
		// PreloadAndCacheTest keys as the slot machine list. The token check at the end still
		// expects only the games list token.
		Activity list = open(host, AppLiftInterstitialType.TYPE_GAMES_LIST);
		assertTrue(waitUntilLoaded(list));

		assertTrue(shownTexts(list).contains("Games we like"));
		GradientDrawable header = (GradientDrawable) view(list, "game_list_header").getBackground();
		// The gradient runs from the start colour to the end colour in the settings; InitTest
		// checks the same end colour.
		assertArrayEquals(new int[] { Color.parseColor("#3949AB"), Color.parseColor("#1A237E") }, header.getColors());
		// Three rows come from the table init filled, games 201 to 203.
		assertEquals(3, listView(list).getAdapter().getCount());
		List<String> texts = shownTexts(list);
		assertTrue(texts.containsAll(List.of("Brick Mason", "Lantern Keep", "Orbit Farm", "Free today", "Install")));
		// The token is posted after the screen shows, so the test polls for it instead of reading
		// it at once.
		assertTrue(waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !backend.confirmedTokens().isEmpty();
			}
		}));
		assertEquals(List.of("token-games-list-1"), backend.confirmedTokens());
	}

	@Test
	public void withTheTableEmptyTheListShowsAndStoresWhatTheBackendSends() throws Exception {
		host = startHost();
		// The flags (false, false) select the plain games list table, so the screen opens with
		// nothing cached.
		GameListDatabaseHandler.getInstance(host).removeGames(false, false);
		final Activity list = open(host, AppLiftInterstitialType.TYPE_GAMES_LIST);
		// With nothing to show, the screen starts with the loading overlay on and an empty
		// adapter.
		assertTrue(((InterstitialActivity) list).bShowLoading);
		assertEquals(0, listView(list).getAdapter().getCount());

		AppLiftSDK.loadGamesList(host);
		assertTrue(waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return listView(list).getAdapter().getCount() == 3;
			}
		}));
		assertEquals("Brick Mason", ((com.hf.appliftsdk.android.backend.model.promotions.Game) listView(list)
				.getAdapter().getItem(0)).getName());
		assertEquals(3, HostPlatform.count(host, "games"));
	}

	@Test
	public void aRowClickFollowsTheGamesLinkToTheMarket() throws Exception {
		Activity list = openList();
		WebView hidden = clickRow(list, 0);
		// A click does not open the store at once; it first loads the game's tracking link in a
		// hidden WebView.
		assertEquals(backend.url() + "track/201", shadowOf(hidden).getLastLoadedUrl());

		// The played page at click/201 ends on the market link, which becomes an ACTION_VIEW
		// intent carrying that exact URI.
		HostPlatform.playPageLoad(hidden, backend.url() + "click/201", MARKET + "com.example.store201");
		Intent market = HostPlatform.nextIntent();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals(Uri.parse(MARKET + "com.example.store201"), market.getData());
	}

	@Test
	public void theRedirectFallsBackToTheWebStoreTheDirectLinkOrTheBrowser() throws Exception {
		Activity list = openList();

		// No market app: the Play Store page opens in RedirectWebViewActivity.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		HostPlatform.playPageLoad(clickRow(list, 0), PLAY_STORE + "com.example.store201");
		Activity web = HostPlatform.startNext();
		assertTrue(web instanceof RedirectWebViewActivity);
		WebView page = view(web, "web_view");
		assertEquals(PLAY_STORE + "com.example.store201", shadowOf(page).getLastLoadedUrl());
		// The progress bar shows while the store page loads and is set INVISIBLE, not GONE, once
		// the load finishes.
		assertEquals(View.VISIBLE, view(web, "web_progressBar").getVisibility());
		HostPlatform.playPageLoad(page);
		assertEquals(View.INVISIBLE, view(web, "web_progressBar").getVisibility());
		// Turned off again so the market intents that follow are recorded without needing an app
		// that resolves them.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

		// A landing page that redirects nowhere: the direct link's market page.
		HostPlatform.playPageLoad(clickRow(list, 1));
		// Row 1's page ended without redirecting, so the fallback is game 202's direct link on the
		// market.
		assertEquals(Uri.parse(MARKET + "com.example.game202"), HostPlatform.nextIntent().getData());

		// A page that starts and never ends: after the timeout, the direct link's market page; a
		// row click while it loads is ignored.
		WebView stuck = clickRow(list, 2);
		// Only onPageStarted is called, so the load never finishes and the overlay stays on.
		shadowOf(stuck).getWebViewClient().onPageStarted(stuck, shadowOf(stuck).getLastLoadedUrl(), null);
		assertTrue(((InterstitialActivity) list).bShowLoading);
		// While that load is pending, a further click creates no WebView and sends no intent.
		assertNull(clickRow(list, 0));
		assertNull(HostPlatform.nextIntent());
		// Idling 31000 ms runs the timeout the screen waits for, after which it opens game 203's
		// direct link.
		HostPlatform.idle(31000);
		assertEquals(Uri.parse(MARKET + "com.example.game203"), HostPlatform.nextIntent().getData());

		// Background redirect off: the browser gets the link.
		AppearanceSettings.updateUngroupedValues(new JSONObject("{\"background_redirect_enabled\":false}"));
		((InterstitialActivity) list).showLoading(false, false);
		// With background redirect off, no hidden WebView is made and the browser gets the raw
		// tracking link.
		assertNull(clickRow(list, 0));
		Intent browser = HostPlatform.nextIntent();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(Uri.parse(backend.url() + "track/201"), browser.getData());
	}

	@Test
	public void aLandingPageThatFinishesAfterTheListClosedOpensNothing() throws Exception {
		// The regex blanks every game's direct_link, so no fallback link exists once the landing
		// page finishes.
		backend.answer("promotions/games_list", 200,
				data("promotions_games_list.json").replaceAll("\"direct_link\": \"[^\"]*\"", "\"direct_link\": \"\""));
		startHost();
		// Built directly, not through the dispatcher, so the controller can drive the screen's
		// lifecycle down to destroy.
		ActivityController<GameListActivity> controller = Robolectric.buildActivity(GameListActivity.class).setup();
		assertTrue(waitUntilLoaded(controller.get()));
		WebView hidden = clickRow(controller.get(), 0);

		// The page load is played only after destroy, so any intent it caused would come from a
		// closed screen.
		controller.pause().stop().destroy();
		HostPlatform.playPageLoad(hidden);
		assertNull(HostPlatform.nextIntent());
	}

	@Test
	public void theWebStorePageKeepsALandscapeHostsReverseLandscape() throws Exception {
		// A landscape configuration with a rotation of 270 degrees; the web store page must lock
		// to reverse landscape rather than plain landscape.
		RuntimeEnvironment.setQualifiers("+land");
		shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_270);
		startHost();
		// The "url" extra is the page the activity loads.
		Activity web = Robolectric.buildActivity(RedirectWebViewActivity.class,
				new Intent().putExtra("url", PLAY_STORE + "com.example.game201")).setup().get();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, web.getRequestedOrientation());
	}

	@Test
	public void anInstalledListedGameIsOfferedToOpen() throws Exception {
		openList();
		// Game 201 is one of the listed games; com.example.other is not.
		install("com.example.game201", "Brick Mason");
		install("com.example.other", "Other App");

		// The receiver reports one install per registration; each screen registers it anew.
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.other")));
		// The unlisted package is reported, but no dialog follows.
		HostPlatform.idle(100);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// The broadcast for listed game 201 is sent only after this second screen registers.
		open(host, AppLiftInterstitialType.TYPE_GAMES_LIST);
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game201")));
		HostPlatform.idle(100);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// Confirming launches the installed game through the launcher activity install registered.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		HostPlatform.idle(100);
		assertEquals("com.example.game201", HostPlatform.nextIntent().getComponent().getPackageName());
	}

	/**
	 * Registers the package with a label, plus a Main activity carrying a MAIN/LAUNCHER filter, so
	 * the package manager can resolve a launch intent for it.
	 */
	private static void install(String packageName, String label) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.nonLocalizedLabel = label;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
		ComponentName main = new ComponentName(packageName, packageName + ".Main");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(main, launcher);
	}
}
