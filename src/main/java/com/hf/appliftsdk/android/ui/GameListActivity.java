/*
 * Shows the plain games list screen: it sets its layout, close button and info indicators. If the
 * games list loader holds a confirmation token, the screen posts that token on a background thread
 * together with the SDK's app id, secret and token. While the screen lives it registers the
 * game-installed receiver on every resume and unregisters it on destroy. The back key goes through
 * handleBackPressed before the default handling.
 */
package com.hf.appliftsdk.android.ui;

import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.hf.appliftsdk.android.AppLiftSDK;
import com.hf.appliftsdk.android.backend.HttpClientHelper;
import com.hf.appliftsdk.android.backend.model.settings.TextSettings;
import com.hf.appliftsdk.android.ui.loaders.GamesListLoader;
import com.hf.appliftsdk.android.utils.ALLog;
import com.hf.appliftsdk.android.utils.ResIdUtil;

/**
 * AppLiftSDK interstitial activity for game list
 */
public class GameListActivity extends InterstitialActivity {

	private static final String TAG = GameListActivity.class.getSimpleName();
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    // On a first launch savedInstanceState is null. A bundle is created so the CHILD_CREATED
	    // flag always reaches InterstitialActivity.onCreate.
	    if (savedInstanceState == null) {
	        savedInstanceState = new Bundle();
	    }
	    savedInstanceState.putBoolean(CHILD_CREATED, true);
	    
		super.onCreate(savedInstanceState);
		setContentView(ResIdUtil.getResIdByName(this, "activity_game_list", "layout"));
		addCloseButton(AppLiftSDK.AppLiftInterstitialType.TYPE_GAMES_LIST);
		initInfoIndicators();
		
		// The token is read again inside the task, so the posted value is whatever the loader
		// holds when the background work runs.
		if (!TextUtils.isEmpty(GamesListLoader.getConfirmationToken())) {
			new AsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(Void... params) {
					HttpClientHelper h = new HttpClientHelper(GameListActivity.this, AppLiftSDK.getAppId(), AppLiftSDK.getAppSecret(), AppLiftSDK.getAppToken());
					h.postConfirmationToken(GamesListLoader.getConfirmationToken());
					return null;
				}
			}.execute();
		}
	}

	/**
	 * Header font and text come from the shared typeface field and the text settings.
	 */
	public Typeface getHeaderTypeFace() {
		return mFontTypeFace;
	}

	public String getHeaderText() {
		return TextSettings.getHeaderTextGL();
	}
	
	@Override
	public void onBackPressed() {
		handleBackPressed( AppLiftSDK.AppLiftInterstitialType.TYPE_GAMES_LIST );
		super.onBackPressed();
	}
	
	@Override
    protected void onResume() {
	   ALLog.d(TAG, "---onResume()");
        registerInstalledGameReceiver();
        super.onResume();
    }

    @Override
    protected void onDestroy() {
       ALLog.d(TAG, "---onDestroy()");
        unregisterInstalledGameReceiver();
        super.onDestroy();
    }

}
