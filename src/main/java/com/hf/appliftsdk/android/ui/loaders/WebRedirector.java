/*
 * Opens a promotion link either in an external browser or by following its redirects inside an
 * off-screen WebView until it reaches a store link or a final page. Store links go to the Play
 * Store app. If that app is missing, the web store page opens in RedirectWebViewActivity instead.
 * A final page reached without a redirect goes to the store when a direct URL was given, and
 * otherwise opens in that activity. The flags redirected, webActivityStarted and marketStarted
 * record which exit was taken, cancel stops any later exit, and a 30-second timer falls back to
 * the direct URL.
 */
package com.hf.appliftsdk.android.ui.loaders;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.hf.appliftsdk.android.events.ProgressBarSwither;
import com.hf.appliftsdk.android.ui.RedirectWebViewActivity;
import com.hf.appliftsdk.android.utils.ALLog;

/**
 * Class loads URL and redirects to the external resources if available.
 * In case of external redirection failure - redirects to RedirectWebViewActivity
 * for showing web site content
 *
 * @see {@link RedirectWebViewActivity}
 */
public class WebRedirector {

	private static final String TAG = WebRedirector.class.getSimpleName();

	private static final String MARKET_PREFIX = "market://details?id=";
	private static final String PLAYSTORE_PREFIX = "https://play.google.com/store/apps/details?id=";

	/**
	 * Delay before the timer checks isTimeOut, in milliseconds: 30 * 1000 = 30000.
	 */
	private static final int REDIRECTION_TIMEOUT = 30 * 1000; // 30 sec

	/**
	 * Last URL seen in onPageStarted. On Gingerbread MR1 and older, redirected becomes true only
	 * when a page start repeats this URL, and false otherwise.
	 */
	private String beforeRedirectingUrl = "";
	private boolean redirected;
	private boolean webActivityStarted;
	private boolean marketStarted;
	private boolean cancelled;
	/**
	 * True from a page start until any start method runs. The timer acts only while it is still
	 * true.
	 */
	private boolean isTimeOut;
	private WebView mWebRedirectorView;
	private String mDirectUrl;

	// shows and hides the progress bar of the host activity
	private ProgressBarSwither mSwitcher;

	public WebRedirector(ProgressBarSwither switcher) {
		mSwitcher = switcher;
	}

	/**
	 * Takes a bare package id, not a URL. isTimeOut is cleared before the host check, so the timer
	 * stays quiet even when no activity is started. If startActivity throws
	 * ActivityNotFoundException, the web store page opens in RedirectWebViewActivity instead.
	 */
	void startMarket(String appPackage) {
		if (cancelled) {
			ALLog.i(TAG, "Redirecting to Play Market has been cancelled ");
		} else {
			try {
				ALLog.d(TAG, "Redirecting to Play Market. App: " + appPackage);
				isTimeOut = false;
				if (mSwitcher.getHostActivity() == null) {
					ALLog.d(TAG, "Redirecting to Play Market cancelled: host activity was closed.");
				} else {
					mSwitcher.getHostActivity().startActivity(
							new Intent(Intent.ACTION_VIEW, Uri.parse(MARKET_PREFIX + appPackage))
					);
					marketStarted = true;
					mSwitcher.hideProgressBar();
				}
			} catch (ActivityNotFoundException e) {
				ALLog.d(TAG, "Couldn't find Play Market App installed. Going to the web Play Store...");
				startWebActivity(Uri.parse(PLAYSTORE_PREFIX + appPackage).toString());
				mSwitcher.hideProgressBar();
			}
		}
	}

	private void startWebActivity(String url) {
		if (cancelled) {
			ALLog.i(TAG, "Redirecting to Play Market has been cancelled ");
		} else {
			isTimeOut = false;
			if (mSwitcher.getHostActivity() == null) {
				ALLog.d(TAG, "Opening the web page cancelled: host activity was closed.");
			} else {
				// The page reaches RedirectWebViewActivity as the extra named url.
				Intent i = new Intent(mSwitcher.getHostActivity(), RedirectWebViewActivity.class);
				i.putExtra("url", url);
				mSwitcher.getHostActivity().startActivity(i);
				webActivityStarted = true;
				mSwitcher.hideProgressBar();
			}
		}
	}

	/**
	 * Opens the URL through an ACTION_VIEW intent. Setting webActivityStarted makes
	 * shouldOverrideUrlLoading block any later URL.
	 */
	private void startBrowser(String url) {
		if (cancelled) {
			ALLog.i(TAG, "Redirecting to Play Market has been cancelled ");
		} else {
			isTimeOut = false;
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			mSwitcher.getHostActivity().startActivity(intent);
			webActivityStarted = true;
			mSwitcher.hideProgressBar();
		}
	}


	@SuppressLint("SetJavaScriptEnabled")
	public void startWebRedirector(String url, final String directUrl, boolean isBackgroundRedirectionOk) {
		// Resetting the flag lets a redirector that was cancelled be used again for a new link.
		cancelled = false;
		if (!isBackgroundRedirectionOk) {
			ALLog.d(TAG, "Background redirection is forbidden. Opening Browser with address: " + url);
			startBrowser(url);
		} else {
			// we have to redirect in the background
			mDirectUrl = directUrl;
			// The WebView is never attached to a layout. It is used only to follow the redirect
			// chain.
			mWebRedirectorView = new WebView(mSwitcher.getHostActivity());
			mWebRedirectorView.setWebChromeClient(new WebChromeClient());
			// clearCache(true) also drops disk-cached files, so redirects are fetched again
			// instead of being served from the cache.
			mWebRedirectorView.clearCache(true);
			mWebRedirectorView.clearHistory();
			mWebRedirectorView.getSettings().setJavaScriptEnabled(true);
			mWebRedirectorView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
			// Reset for each run. The callbacks below read these flags to decide whether an exit
			// was already taken.
			redirected = false;
			webActivityStarted = false;
			marketStarted = false;
			mWebRedirectorView.setWebViewClient(new WebViewClient() {

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String urlNewString) {
					boolean res = true;
					ALLog.d(TAG, "Internal redirection to: " + urlNewString);
					if (!webActivityStarted) {
						if (urlNewString.startsWith(MARKET_PREFIX) || urlNewString.startsWith(PLAYSTORE_PREFIX)) {
							redirected = true;
							startMarket(getMarketOrPlayStoreUrl(urlNewString));
						} else {
							view.loadUrl(urlNewString);
							redirected = true;
							res = false;
						}
					}
					return res;
				}

				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					ALLog.d(TAG, "Internal page started: " + url);
					// Arms the timer check. It stays armed until one of the start methods clears
					// it.
					isTimeOut = true;
					if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
						redirected = beforeRedirectingUrl.equals(url);
					}
					mSwitcher.showProgressBar();
					beforeRedirectingUrl = url;
					super.onPageStarted(view, url, favicon);
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					ALLog.d(TAG, "Internal page finished: " + url);
					ALLog.d(TAG, "Redirected: " + redirected);
					// A page that finishes with no redirect and no exit taken is treated as the
					// landing page. Setting redirected first stops a later finish from acting
					// again.
					if (!redirected && !webActivityStarted  && !marketStarted) {
						redirected = true;
						mWebRedirectorView.stopLoading();
						if (!TextUtils.isEmpty(directUrl)) {
							startMarket(getMarketOrPlayStoreUrl(directUrl));
						} else {
							startWebActivity(url);
						}
					} else {
						super.onPageFinished(view, url);
					}
				}

				@Override
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
					ALLog.d(TAG, "Got Page error : code : " + errorCode + " Desc : " + description);
					// Only these three error codes fall back to the store, and only when a direct
					// URL was given. All other errors are just logged.
					if (errorCode == ERROR_TIMEOUT || errorCode == ERROR_BAD_URL || errorCode == ERROR_REDIRECT_LOOP) {
						if (!TextUtils.isEmpty(directUrl)) {
							startMarket(getMarketOrPlayStoreUrl(directUrl));
						}
					}
					super.onReceivedError(view, errorCode, description, failingUrl);
				}
			});

			ALLog.d(TAG, "Trying to load: " + url);
			mWebRedirectorView.loadUrl(url);

			prepareTimer();
		}
	}

	private String getMarketOrPlayStoreUrl(String directUrl) {
		return directUrl.startsWith(PLAYSTORE_PREFIX)
				? directUrl.substring(PLAYSTORE_PREFIX.length())
				: directUrl.substring(MARKET_PREFIX.length());
	}

	private void prepareTimer() {
		// new Handler() binds to the calling thread's looper. startWebRedirector therefore needs a
		// thread that has one, and run executes on that same thread.
		Handler h = new Handler();
		Runnable run = new Runnable() {
			@Override
			public void run() {

				// Only redirects to the store when a direct URL exists. Without one, a stalled
				// page is stopped and no exit is taken.
				if (isTimeOut) {
					ALLog.d(TAG, "TIMEOUT!");
					mWebRedirectorView.stopLoading();
					if (!TextUtils.isEmpty(mDirectUrl)) {
						startMarket(getMarketOrPlayStoreUrl(mDirectUrl));
					}
				}
			}
		};

		h.postDelayed(run, REDIRECTION_TIMEOUT);
	}

	/**
	 * Only sets the flag. Pages keep loading, but startMarket, startWebActivity and startBrowser
	 * all check the flag and then take no exit.
	 */
	public void cancel() {
		ALLog.i(TAG, "Cancelling..");
		cancelled = true;
	}

	public boolean isCancelled() {
		return cancelled;
	}
}
