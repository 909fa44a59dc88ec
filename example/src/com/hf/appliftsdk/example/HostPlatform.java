/*
 * Static helpers that drive a Robolectric-hosted run by hand. Robolectric's main looper moves only
 * when told to, so waitFor and idle advance it in 20 ms steps while the real thread sleeps;
 * background threads get time to post their results. Robolectric only records activity starts, so
 * startNext takes each recorded intent and builds its activity. The two nested shadows work only
 * when the run registers them as shadows. Backend and LOADED are static and last for the whole
 * JVM.
 */
package com.hf.appliftsdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.hf.appliftsdk.android.AppLiftSDK;
import com.hf.appliftsdk.android.database.GameListDatabaseHandler;
import com.hf.appliftsdk.stubs.BackendStub;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The platform's side of the host under Robolectric: it starts the backend stand-in and points
 * the SDK at it, runs the main looper while background work finishes, starts the activities the
 * SDK asks for, gives SurfaceViews a surface to draw on, and keeps the WebViews the SDK loads
 * pages in, so that a caller can play the page events a real WebView would report.
 */
public class HostPlatform {

	/**
	 * Guarded by the class lock through backend().
	 */
	private static BackendStub backend;

	/** The backend stand-in, started once; the SDK's backend address setting points at it. */
	public static synchronized BackendStub backend() throws IOException {
		if (backend == null) {
			backend = BackendStub.start();
			// The property is set only after start returns; if start throws, backend stays null
			// and the next call tries again.
			System.setProperty("appliftsdk.backend.url", backend.url());
		}
		return backend;
	}

	/**
	 * Runs the main looper, letting its clock move on by step ms at a time, until the condition
	 * holds or timeoutMs of real time pass. Returns whether it holds.
	 */
	public static boolean waitFor(Callable<Boolean> condition, long timeoutMs) throws Exception {
		// The deadline is in wall-clock time, not looper time. Each round moves the looper 20 ms
		// but sleeps only about 10 ms, so the looper's clock can run up to twice as fast: a 10000
		// ms timeout can cover about 20 s of delayed posts.
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			// The condition is checked after the step, so even a condition that already holds
			// costs one step. It is checked before the deadline, so a condition met in the last
			// step still counts.
			if (condition.call()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			// The real sleep gives background threads time to post before the next step.
			Thread.sleep(10);
		}
	}

	/** Runs the main looper for ms of its clock, letting background work go on meanwhile. */
	public static void idle(long ms) throws Exception {
		// One step per 20 ms, rounded up: 1000 gives 50 steps with about 100 ms of real sleep; 30
		// gives 2 steps, that is 40 ms.
		for (long passed = 0; passed < ms; passed += 20) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(2);
		}
	}

	/** Waits until init's loads are in: settings with their assets and the three games tables. */
	public static boolean waitForInit(final Context context) throws Exception {
		return waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// All four must hold. && stops at the first false one, so the tables are not
				// queried until the assets are cached. A table only has to be non-empty; no exact
				// count is needed.
				return AppLiftSDK.isAllAssetsCached() && count(context, "games") > 0
						&& count(context, "games_cover_flow") > 0 && count(context, "games_slot_machine") > 0;
			}
		}, 20000);
	}

	/** How many games a table of the SDK's games cache holds. */
	public static long count(Context context, String table) {
		return DatabaseUtils.queryNumEntries(GameListDatabaseHandler.getInstance(context).getReadableDatabase(), table);
	}

	/** The next intent an activity was started with, or null. */
	public static Intent nextIntent() {
		// getNextStartedActivity takes the intent off Robolectric's queue, so each start is
		// returned once; nextIntent and startNext share that queue.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Starts the activity the next started intent names, or returns null when there is none. */
	public static Activity startNext() throws ClassNotFoundException {
		Intent intent = nextIntent();
		if (intent == null) {
			return null;
		}
		// Needs an explicit intent: the class is loaded by the component's name, and asSubclass
		// throws ClassCastException when that class is not an Activity.
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// The intent is passed in so that getIntent() in the new activity sees its extras; setup()
		// runs the lifecycle up to resumed.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The WebViews pages were loaded in, oldest first. */
	public static List<WebView> webViews() {
		// Returns the shared static list itself, so pages loaded later also show up in it.
		return WebViewShadow.LOADED;
	}

	/**
	 * Plays a page load as a WebView reports it: the page last asked for starts, each redirect is
	 * offered to the client and, when the client leaves it to the WebView, starts; the last page
	 * finishes unless the client took a redirect over.
	 */
	public static void playPageLoad(WebView view, String... redirects) {
		// The client the page's own code set on the view is the one that hears the events.
		WebViewClient client = shadowOf(view).getWebViewClient();
		// Starts from the URL that loadUrl recorded last.
		String url = shadowOf(view).getLastLoadedUrl();
		client.onPageStarted(view, url, null);
		for (String next : redirects) {
			// Example: with redirects "a" and "b", the last URL starts. "a" is offered and the
			// client returns false, so "a" starts. "b" is offered and the client returns true, so
			// the load ends with no onPageFinished. With no redirects, the same URL starts and
			// finishes.
			if (client.shouldOverrideUrlLoading(view, next)) {
				return;
			}
			url = next;
			client.onPageStarted(view, url, null);
		}
		client.onPageFinished(view, url);
	}

	/** Tells a SurfaceView's callbacks its surface is gone, as the platform does on closing. */
	public static void destroySurface(SurfaceView view) {
		// Works only for views whose shadow is SurfaceViewShadow.
		SurfaceViewShadow shadow = Shadow.extract(view);
		// This is the same holder that getHolder hands out, so the callbacks told here are those
		// the view's users added.
		for (SurfaceHolder.Callback callback : shadow.holder.getCallbacks()) {
			callback.surfaceDestroyed(shadow.holder);
		}
	}

	/**
	 * Gives a SurfaceView a surface once it is attached to a window: its holder locks a canvas
	 * about every 16 ms, as a display's frames would.
	 */
	@Implements(SurfaceView.class)
	public static class SurfaceViewShadow extends ShadowSurfaceView {

		/**
		 * One holder per shadowed view; the base holder keeps the callbacks added to it.
		 */
		final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
			// A single fixed 480×800 canvas serves every frame, whatever the view's size, so
			// drawing builds up across frames.
			private final Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));

			@Override
			public Canvas lockCanvas() {
				try {
					// The sleep paces a drawing loop at about 60 frames a second. When
					// interrupted, the flag is set again so the loop's thread can still see it.
					Thread.sleep(16);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				return canvas;
			}
		};

		/**
		 * Replaces the platform's holder, so lockCanvas returns a usable canvas.
		 */
		@Implementation
		@Override
		protected SurfaceHolder getHolder() {
			return holder;
		}

		@Implementation
		@Override
		protected void onAttachedToWindow() {
			for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
				callback.surfaceCreated(holder);
			}
		}
	}

	/** Keeps each WebView a page is loaded in. */
	@Implements(WebView.class)
	public static class WebViewShadow extends ShadowWebView {

		/**
		 * Copy-on-write, so a test can read the list while views load pages on other threads.
		 */
		static final List<WebView> LOADED = new CopyOnWriteArrayList<WebView>();

		@Implementation
		@Override
		protected void loadUrl(String url) {
			// super keeps Robolectric's record of the last URL, which playPageLoad reads.
			super.loadUrl(url);
			// A view that loads several pages is listed once, at its first load.
			if (!LOADED.contains(realView)) {
				LOADED.add((WebView) realView);
			}
		}
	}
}
