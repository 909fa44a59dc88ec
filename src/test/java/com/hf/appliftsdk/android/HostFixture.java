/*
 * Supplies the shared setup and helpers for the SDK tests. Before each test, resetSdk clears the
 * BackendStub and puts the SDK's static fields back to their starting values through reflection.
 * startHost and open then drive the example host and the dispatcher, and waitFor polls a condition
 * through HostPlatform. Screens are read through their views: shownTexts walks the visible view
 * tree, view looks views up by resource name, and closeIcon finds the close button.
 */
package com.hf.appliftsdk.android;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.hf.appliftsdk.android.broadcast.GameInstalledBroadcastReceiver;
import com.hf.appliftsdk.android.database.GameListDatabaseHandler;
import com.hf.appliftsdk.android.ui.InterstitialActivity;
import com.hf.appliftsdk.android.ui.loaders.DailyGameLoader;
import com.hf.appliftsdk.android.ui.loaders.SettingsLoader;
import com.hf.appliftsdk.example.HostActivity;
import com.hf.appliftsdk.example.HostPlatform;
import com.hf.appliftsdk.stubs.BackendStub;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Runs the SDK in the example host against the backend stand-in. Robolectric keeps static fields
 * from one test to the next, where an app process would start without them, so each test starts
 * from the SDK's initial state.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostFixture {

	/**
	 * Shared with the subclasses, which script its answers and read the tokens it received.
	 */
	protected BackendStub backend;

	@Before
	public void resetSdk() throws Exception {
		backend = HostPlatform.backend();
		// After the stub reset, each set call returns a static of the SDK to the value the tests
		// expect to start from; logging is turned on last.
		backend.reset();
		set(AppLiftSDK.class, "isAllInited", false);
		set(AppLiftSDK.class, "mDelegate", null);
		set(AppLiftSDK.class, "mGamesLoadHelper", null);
		set(AppLiftSDK.class, "isConnectionLatencyHigh", false);
		set(AppLiftSDK.ALImageLoader.class, "instance", null);
		set(GameListDatabaseHandler.class, "mInstance", null);
		set(GameInstalledBroadcastReceiver.class, "mInstance", null);
		set(DailyGameLoader.class, "mFirstLoad", false);
		set(SettingsLoader.class, "mFirstLoad", false);
		AppLiftSDK.setLogging(true);
	}

	/**
	 * Works only on static fields, since null is passed as the instance; setAccessible lets it
	 * reach private ones.
	 */
	private static void set(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** A data file of the backend stand-in, its addresses pointing at the stand-in. */
	protected String data(String name) throws Exception {
		// The file must be on the test classpath under backend/; a missing one gives a null stream
		// and a NullPointerException.
		InputStream in = getClass().getClassLoader().getResourceAsStream("backend/" + name);
		// Every {{base}} in the file becomes the stub's URL, so links in the data point back at
		// the stub.
		return new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("{{base}}", backend.url());
	}

	protected static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Starts the host activity, which calls AppLiftSDK.init. */
	protected static HostActivity buildHost() {
		// Returns as soon as setup has run, without waiting for init's network loads.
		return Robolectric.buildActivity(HostActivity.class).setup().get();
	}

	/** Starts the host and waits until init's loads are in. */
	protected static HostActivity startHost() throws Exception {
		HostActivity host = buildHost();
		// Fails the test when init's loads do not all complete.
		assertTrue(HostPlatform.waitForInit(host));
		return host;
	}

	/** Opens an interstitial from the host and starts the screen the dispatcher asks for. */
	protected static Activity open(HostActivity host, AppLiftSDK.AppLiftInterstitialType type) throws Exception {
		host.open(type);
		// The first activity started is the dispatcher; the second is the screen it launched,
		// which the test gets back.
		assertNotNull(HostPlatform.startNext());
		Activity screen = HostPlatform.startNext();
		assertNotNull(screen);
		return screen;
	}

	protected static void setNetwork(int type, boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Connected installs a CONNECTED network of the given type; disconnected sets no active
		// network at all, so the type is ignored.
		shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				type, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	protected static boolean waitFor(Callable<Boolean> condition) throws Exception {
		// All tests share the same limit of 15000 passed to HostPlatform.waitFor.
		return HostPlatform.waitFor(condition, 15000);
	}

	/** Waits until the interstitial's loading overlay is gone. */
	protected static boolean waitUntilLoaded(final Activity screen) throws Exception {
		return waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The cast assumes every screen passed in is an InterstitialActivity.
				return !((InterstitialActivity) screen).bShowLoading;
			}
		});
	}

	/** The texts of the shown TextViews, buttons included, in layout order. */
	protected static List<String> shownTexts(Activity activity) {
		List<String> texts = new ArrayList<String>();
		collect(activity.getWindow().getDecorView(), texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		// A hidden view cuts off its whole subtree, so a visible child of an invisible parent is
		// never collected.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			// Buttons extend TextView, so their labels are collected here as well.
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	/** The close icon addCloseButton put in progress_root: its only ImageView without an id. */
	protected static View closeIcon(Activity activity) {
		// Only the direct children of progress_root are searched; the first ImageView without an
		// id wins, and null comes back when none exists.
		ViewGroup root = view(activity, "progress_root");
		for (int i = 0; i < root.getChildCount(); i++) {
			View child = root.getChildAt(i);
			if (child instanceof ImageView && child.getId() == View.NO_ID) {
				return child;
			}
		}
		return null;
	}

	/** Colours equal within the loss of a 16-bit bitmap. */
	protected static void assertColor(int expected, int actual) {
		// Each channel may differ by up to 8: for an expected red of 0xAD (173), 168 passes and
		// 164 fails. The hex of the actual colour is the failure message.
		assertTrue(Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) < 9
				&& Math.abs(Color.green(expected) - Color.green(actual)) < 9
				&& Math.abs(Color.blue(expected) - Color.blue(actual)) < 9);
	}

	protected static <T extends View> T view(Activity activity, String idName) {
		// The generic return is an unchecked cast, so asking for the wrong view type fails with a
		// ClassCastException at the caller's assignment.
		return activity.findViewById(activity.getResources().getIdentifier(idName, "id", activity.getPackageName()));
	}
}
