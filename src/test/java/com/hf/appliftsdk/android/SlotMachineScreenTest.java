/*
 * Drives the slot-machine interstitial end to end through the host activity and the backend stub.
 * Each test starts the host, opens the slot machine and waits for it to load, then reads the info
 * bar, the pull button and the three WheelViews by their id names. openSlots asserts that loading
 * finished, waitForStatus polls the info bar for one of several texts, and linedUp compares the
 * wheels' current items. The tests cover winning spins that open each game's tracking URL in a
 * WebView, an icon that fails to load, a spin off the line followed by Back, and loading the games
 * list when the slot machine is the only ad format.
 */
package com.hf.appliftsdk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import com.hf.appliftsdk.android.AppLiftSDK.AppLiftInterstitialType;
import com.hf.appliftsdk.android.database.GameListDatabaseHandler;
import com.hf.appliftsdk.android.ui.InterstitialActivity;
import com.hf.appliftsdk.android.ui.wheel.widget.WheelView;
import com.hf.appliftsdk.example.HostActivity;
import com.hf.appliftsdk.example.HostPlatform;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class SlotMachineScreenTest extends HostFixture {

	/**
	 * The assertion here makes a test fail at once if the screen never finishes loading, rather
	 * than later on a missing view.
	 */
	private static Activity openSlots(HostActivity host) throws Exception {
		final Activity slots = open(host, AppLiftInterstitialType.TYPE_SLOT_MACHINE);
		assertTrue(waitUntilLoaded(slots));
		return slots;
	}

	private static String text(Activity slots, String id) {
		return ((TextView) view(slots, id)).getText().toString();
	}

	/**
	 * Polls through waitFor. The varargs let a caller wait for either outcome of a spin, such as
	 * JACKPOT or ONCE MORE, when which one will come is not fixed.
	 */
	private static boolean waitForStatus(final Activity slots, final String... any) throws Exception {
		return waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return List.of(any).contains(text(slots, "slots_info_bar"));
			}
		});
	}

	/**
	 * A win is judged from the wheels themselves, not from the info bar: slot_2 and slot_3 must
	 * both rest on the same item index as slot_1.
	 */
	private static boolean linedUp(Activity slots) {
		int item = ((WheelView) view(slots, "slot_1")).getCurrentItem();
		return ((WheelView) view(slots, "slot_2")).getCurrentItem() == item
				&& ((WheelView) view(slots, "slot_3")).getCurrentItem() == item;
	}

	@Test
	public void spinsThatLineUpSendTheWonGamesToTheStoreInTurn() throws Exception {
		Activity slots = openSlots(startHost());
		assertEquals(3, ((WheelView) view(slots, "slot_1")).getChildCount());
		assertEquals("PULL TO WIN", text(slots, "slots_info_bar"));
		assertEquals("PULL", text(slots, "btn_mix"));

		// A wheel may miss the line now and then (one roll in a hundred); the next pull wins. Every
		// line is a game's, never one of the fruit symbols'.
		List<String> won = new ArrayList<String>();
		// Up to ten pulls are allowed to collect three wins, and the loop stops as soon as three
		// URLs are gathered, so a missed line costs only one extra pull.
		for (int pull = 0; pull < 10 && won.size() < 3; pull++) {
			view(slots, "btn_mix").performClick();
			// These checks run right after the click and before any wait, so they catch the
			// rolling state before the wheels stop.
			assertEquals("ROLLING", text(slots, "slots_info_bar"));
			assertEquals("...", text(slots, "btn_mix"));
			assertTrue(waitForStatus(slots, "JACKPOT", "ONCE MORE"));
			if (linedUp(slots)) {
				assertEquals("JACKPOT", text(slots, "slots_info_bar"));
				// Gives the win time to open its game. The test takes the last WebView in the list
				// as the one this win opened.
				HostPlatform.idle(1500);
				List<android.webkit.WebView> views = HostPlatform.webViews();
				won.add(shadowOf(views.get(views.size() - 1)).getLastLoadedUrl());
			}
		}
		// Wins must reach the store in the order 401, 402, 403, one game per lined-up spin.
		assertEquals(List.of(backend.url() + "track/401", backend.url() + "track/402", backend.url() + "track/403"), won);
	}

	@Test
	public void aGameWhoseIconFailsStillGetsTheWheelsSetUp() throws Exception {
		// Only the lime icon route answers 404; the wheels must still be set up and reach PULL TO
		// WIN.
		backend.answer("images/icon_lime.png", 404, "");
		Activity slots = openSlots(startHost());
		assertEquals("PULL TO WIN", text(slots, "slots_info_bar"));
	}

	@Test
	public void aSpinOffTheLineAsksToTryAgainAndBackReportsTheSlotMachineClosed() throws Exception {
		HostActivity host = startHost();
		Activity slots = openSlots(host);
		((WheelView) view(slots, "slot_2")).setCurrentItem(1);
		((WheelView) view(slots, "slot_1")).scroll(1, 300);

		// The wheels were moved by hand off the line, so the spin must end in ONCE MORE with the
		// button enabled again.
		assertTrue(waitForStatus(slots, "ONCE MORE"));
		assertTrue(view(slots, "btn_mix").isEnabled());
		assertEquals("PULL", text(slots, "btn_mix"));

		slots.onBackPressed();
		// Back must report CLOSED to the host's delegate, with the interstitial type under
		// closed_interstitial_key.
		assertTrue(host.statuses.contains("CLOSED {closed_interstitial_key=TYPE_SLOT_MACHINE}"));
	}

	@Test
	public void withOnlyTheSlotMachineOnItsGamesAreLoadedAndShown() throws Exception {
		// Rewrites the first ad_formats array to hold only slot_machine. The class [^]]* matches
		// up to the first closing bracket, so the original array must contain no nested brackets.
		String settings = data("settings.json").replaceFirst("\"ad_formats\": \\[[^]]*]", "\"ad_formats\": [\"slot_machine\"]");
		backend.answer("settings", 200, settings);
		HostActivity host = startHost();

		// Clearing the stored games makes the slot machine open in its loading state, which is
		// only left once loadGamesList has run.
		GameListDatabaseHandler.getInstance(host).removeGames(false, true);
		final Activity slots = open(host, AppLiftInterstitialType.TYPE_SLOT_MACHINE);
		assertTrue(((InterstitialActivity) slots).bShowLoading);
		AppLiftSDK.loadGamesList(host);
		assertTrue(waitUntilLoaded(slots));
		assertEquals("PULL TO WIN", text(slots, "slots_info_bar"));
		assertEquals(3, HostPlatform.count(host, "games_slot_machine"));
	}
}
