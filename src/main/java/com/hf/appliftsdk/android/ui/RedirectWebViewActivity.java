/*
 * Loads the page named by the "url" intent extra into a WebView. A progress bar stays visible
 * until the WebViewClient reports the page finished. Orientation is chosen once, at creation, from
 * the host app's current orientation.
 */
package com.hf.appliftsdk.android.ui;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.hf.appliftsdk.android.AppLiftSDK;
import com.hf.appliftsdk.android.utils.ALLog;
import com.hf.appliftsdk.android.utils.ResIdUtil;
import com.hf.appliftsdk.android.utils.Util;

public class RedirectWebViewActivity extends Activity{

	private static final String TAG = RedirectWebViewActivity.class.getSimpleName();
	
	private ProgressBar mProgress;
	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Orientation and window feature are requested before setContentView inflates the layout.
		requestWantedOrientation();
		setContentView(ResIdUtil.getResIdByName(this, "activity_redirect", "layout"));
		mProgress = (ProgressBar) findViewById(ResIdUtil.getResIdByName(this, "web_progressBar", "id"));
		String url = getIntent().getStringExtra("url");
		WebView web = (WebView) findViewById(ResIdUtil.getResIdByName(this, "web_view", "id"));
		// Setting a WebViewClient keeps redirects and link taps inside this WebView instead of
		// handing them to a browser app.
		web.setWebViewClient(new WebViewClient(){
			 
			@Override
			public void onPageFinished(WebView view, String url) {
				// This may fire more than once across a redirect chain; hiding the bar again has
				// no further effect.
				showLoading(false);
				super.onPageFinished(view, url);
			};
		});
		ALLog.d(TAG, "Trying to load: "+url);
		showLoading(true);
		web.loadUrl(url);
	}
	
	private boolean isReversedOrientation(){
		// Reverse landscape is rotation 270 on a naturally portrait display and 180 on a
		// naturally landscape one, as Util works out.
		return Util.getScreenOrientation(this) == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
	}
	
	private void requestWantedOrientation(){
		// A portrait host gives portrait. Otherwise a display in reverse landscape gives reverse
		// landscape, and anything else gives landscape.
		setRequestedOrientation(AppLiftSDK.isHostPortraitNow()?ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:isReversedOrientation()?ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	}	
	
	/**
	 * INVISIBLE keeps the bar's layout space, so hiding it does not shift the WebView.
	 */
	private void showLoading(boolean show){
		if(show)
			mProgress.setVisibility(View.VISIBLE);
		else
			mProgress.setVisibility(View.INVISIBLE);
	}
}
