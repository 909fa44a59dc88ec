/*
 * Shows a gift screen for an interstitial ad. On create it flags itself as a child to the parent
 * InterstitialActivity, loads its layout by resource name and registers with AssetsHandler to be
 * told when gift assets are ready; if registration returns false it goes ahead at once. When
 * assets are ready, onAssetsLoadFinished either shows a bundled drawable chosen by host
 * orientation or fetches a remote background through the image loader. Tapping the root frame
 * opens ScratchActivity and closes this one. Asset and image failures are passed to handleError.
 */
package com.hf.appliftsdk.android.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.hf.appliftsdk.android.AppLiftSDK;
import com.hf.appliftsdk.android.backend.model.settings.AssetsHandler;
import com.hf.appliftsdk.android.backend.model.settings.TextSettings;
import com.hf.appliftsdk.android.errors.InterstitialError;
import com.hf.appliftsdk.android.ui.loaders.AssetsLoadingListener;
import com.hf.appliftsdk.android.utils.ALLog;
import com.hf.appliftsdk.android.utils.ResIdUtil;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

public class GiftsActivity extends InterstitialActivity implements
		AssetsLoadingListener, View.OnClickListener {

	private static final String TAG = GiftsActivity.class.getSimpleName();
	private ImageView mBackgroundPresentIv;
	private TextView mPresentsLabel;

	public GiftsActivity() {
		super();
	}

	public GiftsActivity(AppLiftSDK.AppLiftInterstitialType interstitialType) {
		super(interstitialType);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// A missing state bundle is replaced so the CHILD_CREATED flag can still be handed to
		// the parent on a first launch.
		if(savedInstanceState == null){
			savedInstanceState = new Bundle();
		}
		savedInstanceState.putBoolean(CHILD_CREATED, true);
		super.onCreate(savedInstanceState);

		setContentView(ResIdUtil.getResIdByName(this, "activity_gifts", "layout"));
		addCloseButton(AppLiftSDK.AppLiftInterstitialType.TYPE_GIFTS);
		initInfoIndicators();
		// The loader must be set before finalizeAssetsLoading, because that call can run
		// updateViews right away, and updateViews uses mImageLoader for remote backgrounds.
		mImageLoader = AppLiftSDK.ALImageLoader.getInstance();
		// The whole progress_root frame is the click target, so a tap anywhere on the screen leads
		// to the scratch screen.
		FrameLayout giftsLayout = (FrameLayout) findViewById(ResIdUtil.getResIdByName(this, "progress_root", "id"));
		giftsLayout.setOnClickListener(this);
		
		finalizeAssetsLoading();
	}
	

	@Override
	public void onClick(View v) {
		// Pass actions to scratch activity
		showScratchActivity();
	}

	
	/**
	 * The requesting context is set before ScratchActivity starts. Finishing afterwards means back
	 * navigation from the scratch screen does not return here.
	 */
	private void showScratchActivity() {
		AppLiftSDK.setRequestingContext("gift_screen");
		Intent i = new Intent(this, ScratchActivity.class);
		startActivity(i);
		this.finish();
	}

	
	/**
	 * The views are looked up again on every call. When fromWeb is false, backgroundUrl is ignored
	 * (callers pass "") and the drawable follows the current orientation. When it is true, loading
	 * is asynchronous, and the progress indicator stays until onLoadingComplete receives a
	 * non-null bitmap.
	 */
	private void updateViews(final String backgroundUrl, boolean fromWeb) {
		mBackgroundPresentIv = (ImageView) findViewById(ResIdUtil.getResIdByName(this,"presents_background", "id"));
		mPresentsLabel = (TextView) findViewById(ResIdUtil.getResIdByName(this,"presents_label", "id"));
		
		if (mFontStyle != null)
			mFontStyle.applyToTextView(mPresentsLabel);

		String giftsTextFromSettings = TextSettings.getGiftsText();
		if (giftsTextFromSettings != null) {
			mPresentsLabel.setText(giftsTextFromSettings);
		}
		
		if(!fromWeb) {
			int backgroundRes = AppLiftSDK.isHostPortraitNow() ?
					ResIdUtil.getResIdByName(this, "sdk_neutralrainbow_iphone_portrait_giftscreen", "drawable") :
						ResIdUtil.getResIdByName(this, "sdk_neutralrainbow_iphone_landscape_giftscreen", "drawable");
			mBackgroundPresentIv.setImageResource(backgroundRes);
			
		} else {
			mImageLoader.loadImage(backgroundUrl, AppLiftSDK.DISPLAY_IMAGE_OPTIONS,
				new ImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {
						ALLog.d(TAG, "***Gift Image Loading started");
						}
			
					@Override
					public void onLoadingFailed(String imageUri,
						View view, FailReason failReason) {
						handleError(new InterstitialError(InterstitialError.ERR_DATA_ERROR, "Universal image loader error."));
						ALLog.d(TAG, "Gift image loading failed");
					}
			
					@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
					@Override
					public void onLoadingComplete(String imageUri,
							View view, Bitmap loadedImage) {
						// A null bitmap is sent through onLoadingFailed, so it is reported through
						// handleError like any other loading failure.
						if( loadedImage == null )
							onLoadingFailed(imageUri, view, new FailReason(FailReason.FailType.IO_ERROR, new Throwable("Gift Image received is null.")));
						else {
							showLoading(false, false);
							// setBackground exists only from API 16, so older devices fall back to
							// setBackgroundDrawable. The bitmap becomes the view's background, not
							// its image source.
							if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN ) {
								mBackgroundPresentIv.setBackground( new BitmapDrawable( getResources(), loadedImage ) );
							} else {
								mBackgroundPresentIv.setBackgroundDrawable( new BitmapDrawable( getResources(), loadedImage ) );
							}
						}
					}
		
					@Override
					public void onLoadingCancelled(String imageUri, View view) {
					}
				});
		}
	}
	
	
	private void finalizeAssetsLoading(){
		// A false result means no listener was queued. The assets are then treated as ready, and
		// the handler runs inline with fromUi set to true.
		if( !AssetsHandler.setAssetsLoadingListener(this, AssetsHandler.ASSET_TYPE_GIFT) ) {
			onAssetsLoadFinished(true);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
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

	@Override
	public void onAssetsLoadFinished() {
		//do nothing
	}
	
	@Override
	public void onAssetsLoadFinished(boolean fromUi) {
		ALLog.d(TAG, "On Assets Load Finished");
		
		// shouldFetchImageFromRes receives both the portrait and the landscape URL. The URL
		// actually loaded is picked by orientation only when the remote path is taken.
		Runnable r = new Runnable(){
			@Override
			public void run(){
				
				if (shouldFetchImageFromRes(AppLiftSDK.getPortraitGiftsUrl(), AppLiftSDK.getLandGiftsUrl())) {
					ALLog.d(TAG, "*** Loading Gift background image from resources");
					showLoading(false, false);
					updateViews("",false);
					
				} else {
					String backgroundUrl = AppLiftSDK.isHostPortraitNow() ? AppLiftSDK.getPortraitGiftsUrl() : AppLiftSDK.getLandGiftsUrl();
					updateViews(backgroundUrl,true);
				}
			}
		};
		
		// Views may only be touched on the UI thread. A callback with fromUi false is posted
		// there, and one with fromUi true runs directly on the calling thread.
		if (!fromUi){
			runOnUiThread( r );
		} else {
			r.run();
		}
	}

	@Override
	public void onAssetsLoadError(InterstitialError error) {
		// The progress indicator is hidden first so it does not stay on screen while the error is
		// handled.
		showLoading(false, false);
		handleError(error);
	}
	
	@Override
	public void onBackPressed() {
		// handleBackPressed runs with TYPE_GIFTS before the default back handling finishes the
		// activity.
		handleBackPressed(AppLiftSDK.AppLiftInterstitialType.TYPE_GIFTS);
		super.onBackPressed();
	}

	@Override
	public Context getContext() {
		// The activity itself serves as the Context that the asset listener asks for.
		return this;
	}
}
