/*
 * Runs the SDK from start to screen inside a single JVM test, with Robolectric's main looper moved
 * forward by hand, so that results posted by background loads get delivered. Creating the host
 * activity starts init. The run waits for init's data, then builds the two activities that opening
 * a type queues, in order. The assertions only end the run early with a reason; all findings go to
 * standard output.
 */
package com.hf.appliftsdk.example;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.hf.appliftsdk.android.AppLiftSDK;
import com.hf.appliftsdk.android.ui.InterstitialActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

/**
 * The example's start command (see the README): under Robolectric, the host here, it starts the
 * backend stand-in, starts the host activity, lets init's loads finish, opens the interstitial
 * named by -Dexample.type (TYPE_GIFTS when not given), and prints the statuses and what the
 * opened screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

	@Test
	public void run() throws Exception {
		// This must run before the activity is built: init runs in onCreate, and the backend's
		// address is published as a system property only here.
		HostPlatform.backend();
		AppLiftSDK.setLogging(false);
		HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
		// setup() takes the activity through onCreate and onResume, so init has started;
		// waitForInit then pumps the looper for up to 20 s of real time.
		assertTrue("init's loads did not finish", HostPlatform.waitForInit(host));

		AppLiftSDK.AppLiftInterstitialType type = AppLiftSDK.AppLiftInterstitialType
				.valueOf(System.getProperty("example.type", "TYPE_GIFTS"));
		System.out.println("opening " + type);
		host.open(type);
		// The first started activity is built and then dropped; only the second one is inspected
		// as the interstitial.
		assertNotNull("the dispatcher did not start", HostPlatform.startNext());
		final Activity screen = HostPlatform.startNext();
		assertNotNull("no interstitial was started", screen);
		// The wait pumps the looper between checks; otherwise the results of the screen's loads
		// would stay queued and bShowLoading would never turn false.
		HostPlatform.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !((InterstitialActivity) screen).bShowLoading;
			}
		}, 10000);
		// An extra second of looper time lets animations and late posts settle before the view
		// tree is read.
		HostPlatform.idle(1000);

		System.out.println("screen: " + screen.getClass().getSimpleName());
		print(screen.getWindow().getDecorView());
		System.out.println("statuses: " + host.statuses);
	}

	/**
	 * Walks the tree depth first. isShown is false under any hidden ancestor, so a hidden view's
	 * whole subtree is skipped. An AdapterView's count is its adapter's items, not its on-screen
	 * children, and those children are printed too.
	 */
	private static void print(View view) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("text: " + ((TextView) view).getText());
		}
		if (view instanceof AdapterView) {
			System.out.println("games listed: " + ((AdapterView<?>) view).getCount());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
