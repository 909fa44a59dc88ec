/*
 * Runs a scratch-card interstitial in which a ScratchView overlay covers a SingleDailyHitFragment
 * that shows the daily game. onCreate wires listeners on the fragment and the overlay, then waits
 * for scratch assets through AssetsHandler. When the assets are ready, onAssetsLoadFinished sets
 * either a bundled drawable or a remote image on the overlay and fades it in. The start of that
 * fade-in calls DailyGameLoader.load, and its end enables touch and starts a checker thread that
 * polls once a second until half the overlay is cleared, then fades the overlay out. onPause
 * cancels the checker and onResume restarts it.
 */
package com.hf.appliftsdk.android.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.hf.appliftsdk.android.AppLiftSDK;
import com.hf.appliftsdk.android.AppLiftSDKDelegate;
import com.hf.appliftsdk.android.backend.HttpClientHelper;
import com.hf.appliftsdk.android.backend.model.settings.AssetsHandler;
import com.hf.appliftsdk.android.errors.InterstitialError;
import com.hf.appliftsdk.android.events.OnGameInitializationListener;
import com.hf.appliftsdk.android.ui.customviews.ScratchView;
import com.hf.appliftsdk.android.ui.customviews.ScratchViewFadingListener;
import com.hf.appliftsdk.android.ui.fragments.SingleDailyHitFragment;
import com.hf.appliftsdk.android.ui.loaders.AssetsLoadingListener;
import com.hf.appliftsdk.android.ui.loaders.DailyGameLoader;
import com.hf.appliftsdk.android.utils.ALLog;
import com.hf.appliftsdk.android.utils.ResIdUtil;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.HashMap;
import java.util.Map;

public class ScratchActivity extends InterstitialActivity implements AssetsLoadingListener {

    private static final String TAG = ScratchActivity.class.getSimpleName();

    private ScratchView mScratchView;
    private ImageView mCloseButton;
    /**
     * Set when the overlay's fade-out completes; after that startScratchTask does nothing, so a
     * later resume starts no new checker.
     */
    private boolean mScratchViewUncovered;
    private RelativeLayout mRootLayout;
    /**
     * Created in onCreate on the main thread, so autoCompleteScratching can post overlay work from
     * the checker thread onto it.
     */
    private Handler mHandler;
    private SingleDailyHitFragment mFragment;
    /**
     * One Runnable is reused across restarts; each start wraps it in a fresh Thread.
     */
    private ScratchSuccessCheckTask mScratchTask;
    private Thread mScratchTaskThread;
    /**
     * Volatile because the main thread writes it and the checker thread reads it in its loop
     * condition.
     */
    private volatile boolean mScratchTaskCancelled;


    public ScratchActivity() {
    }
    public ScratchActivity(AppLiftSDK.AppLiftInterstitialType i) {
        super(i);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // CHILD_CREATED is put into the bundle before super.onCreate so the superclass receives
        // it; a null bundle is replaced first so the put cannot fail.
        if (null == savedInstanceState) {
            savedInstanceState = new Bundle();
        }
        savedInstanceState.putBoolean(CHILD_CREATED, true);
        super.onCreate(savedInstanceState);
        setContentView(ResIdUtil.getResIdByName(this, "activity_scratch", "layout"));
        mImageLoader = AppLiftSDK.ALImageLoader.getInstance();
        mHandler = new Handler();

        mCloseButton = addCloseButton(AppLiftSDK.AppLiftInterstitialType.TYPE_SCRATCH);
        initInfoIndicators();
        // The fragment comes from the inflated layout, so setContentView must run before this
        // lookup.
        mFragment = (SingleDailyHitFragment)getSupportFragmentManager().findFragmentById(ResIdUtil.getResIdByName(this,"scratch_daily_fragment", "id"));
        mFragment.setOnGameInitializationListener(new OnGameInitializationListener() {
            @Override
            public void onLoadingCompleted(int gameId) {
                // Swaps the fragment out for the overlay and reports AD_SHOWN with the game id as
                // text, so gameId 7 is sent as "7".
                mScratchView.setVisibility(View.VISIBLE);
                mFragment.getView().setVisibility(View.GONE);
                Map<String, String> gidStatus = new HashMap<String, String>();
                gidStatus.put(AppLiftSDK.GAME_ID_KEY, String.valueOf(gameId));
                AppLiftSDK.passStatusToDelegate(AppLiftSDKDelegate.AppliftSdkStatus.AD_SHOWN, gidStatus);
                showLoading(false, false);
            }

            @Override
            public void onLoadingAborted() {
                mScratchView.setVisibility(View.VISIBLE);
                mFragment.getView().setVisibility(View.GONE);
                showLoading(false, false);
            }

            @Override
            public void onFailed(InterstitialError e) {
                // A null error still ends on an error screen through the generic server error.
                if (null != e) {
                    handleError(e);
                } else {
                    showServerError(true);
                }
            }
        });
        // addScratchView must run before finalizeAssetsLoading, because the assets callback can
        // run synchronously and uses mScratchView.
        addScratchView();
        finalizeAssetsLoading();
        // TextUtils.isEmpty skips both a null and an empty token; the post runs in doInBackground
        // so the HTTP call stays off the main thread.
        if (!TextUtils.isEmpty(DailyGameLoader.getConfirmationToken())) {
            new AsyncTask<Void, Void, Void>(){
                @Override
                protected Void doInBackground(Void... params) {
                    HttpClientHelper helper = new HttpClientHelper(ScratchActivity.this, AppLiftSDK.getAppId(), AppLiftSDK.getAppSecret(), AppLiftSDK.getAppToken());
                    helper.postConfirmationToken(DailyGameLoader.getConfirmationToken());
                    return null;
                }

            }.execute();
        }
    }
    /**
     * When the handler accepts the listener, loading continues later in onAssetsLoadFinished or
     * onAssetsLoadError; otherwise forceLoad true runs the image choice synchronously inside
     * onCreate.
     */
    private void finalizeAssetsLoading() {
        if (!AssetsHandler.setAssetsLoadingListener(this,
                AssetsHandler.ASSET_TYPE_SCRATCH)) {
            // No listener registered: continue loading right away
            onAssetsLoadFinished(true);
        }
    }
    private void addScratchView() {

        // The overlay is looked up inside the root layout and starts hidden until an image has
        // been set and faded in.
        mRootLayout = (RelativeLayout)findViewById(ResIdUtil.getResIdByName(this, "progress_root", "id"));

        mScratchView = (ScratchView) mRootLayout.findViewById(ResIdUtil.getResIdByName(this, "scratch_view", "id"));
        mScratchView.setOverlayButton(mCloseButton);
        mScratchView.setFadingListener(new ScratchViewFadingListener() {
            @Override
            public void onFadeOutComplete() {
                // Read by startScratchTask to stop restarting the checker once the card is
                // uncovered.
                mScratchViewUncovered = true;
            }

            @Override
            public void onFadeInComplete() {
                // Touch is enabled before startScratchTask because that method only starts the
                // checker while touch is enabled; the fragment view change goes through
                // runOnUiThread.
                if ((null != mFragment) && (null != mScratchView)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (null != mFragment.getView()) {
                                mFragment.getView().setVisibility(View.VISIBLE);
                            }
                        }
                    });
                    mScratchView.setTouchEnabled(true);
                    startScratchTask();
                }
            }

            @Override
            public void onFadeInStart() {
                // Starts loading the daily game as the fade-in begins; the fragment's
                // OnGameInitializationListener receives the outcome.
                DailyGameLoader.load(ScratchActivity.this, true);
            }
        });
        mScratchView.setVisibility(View.GONE);
    }
    private void setScratchViewImage(Bitmap image, boolean fromWeb) {
        // The bitmap is handed to the overlay and a collection is requested right after.
        mScratchView.setOverlayImage(this, image, fromWeb);
        System.gc();
        Runtime.getRuntime().gc();
    }

    private void loadScratchImage(String url, final boolean fromWeb) {
        // When offline, neither branch runs, so even the bundled drawable is not loaded and the
        // overlay stays hidden.
        if(AppLiftSDK.isOnline(this)) {
	        if (!fromWeb) {
	            int res;
	            BitmapFactory.Options opt = new BitmapFactory.Options();
	            // The drawable is chosen by host orientation; inScaled false decodes at the
	            // resource's pixel size with no density scaling, in ARGB_8888.
	            if (AppLiftSDK.isHostPortraitNow()) {
	                res = ResIdUtil.getResIdByName(this, "sdk_neutralrainbow_iphone_portrait_scratchscreen", "drawable");
	            } else {
	                res = ResIdUtil.getResIdByName(this, "sdk_neutralrainbow_iphone_landscape_scratchscreen", "drawable");
	            }
	            opt.inDither = true;
	            opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
	            opt.inScaled = false;
	            finalizeScratchViewLoading(BitmapFactory.decodeResource(getResources(), res, opt), false);
	            // Only this resource path makes the overlay visible here; the web path relies on
	            // the fade-in.
	            mScratchView.setVisibility(View.VISIBLE);
	        } else {
	            mImageLoader.loadImage(url, AppLiftSDK.DISPLAY_SCRATCH_OPTIONS, new ImageLoadingListener() {
	
	                @Override
	                public void onLoadingCancelled(String imageUri, View view) {
	
	                }
	
	                @Override
	                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
	                    ALLog.d(TAG, "Scratch image loading complete");
	                    // A null bitmap is routed into onLoadingFailed so it ends in the same
	                    // error handling as a loader failure.
	                    if (null == loadedImage) {
	                        onLoadingFailed(imageUri, view, new FailReason(FailReason.FailType.IO_ERROR, new Throwable("Scratch Image received is null.")));
	                    } else {
	                        finalizeScratchViewLoading(loadedImage, true);
	                    }
	                }
	
	                @Override
	                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
	                    // The FailReason is dropped; every loader failure is reported as an
	                    // ERR_DATA_ERROR.
	                    handleError(new InterstitialError(InterstitialError.ERR_DATA_ERROR, "Universal image loader error."));
	                    ALLog.d(TAG, "Scratch image loading failed");
	                }
	
	                @Override
	                public void onLoadingStarted(String imageUri, View view) {
	                    ALLog.d(TAG, "Scratch image loading started");
	                }
	
	            });
        	}
        }
    }
    private void showGameFragmentContent() throws InterstitialError{
        mFragment.showContent(DailyGameLoader.getGame());
    }
    /**
     * An error from showing the game is handled, but the overlay image is still set and faded in
     * afterwards.
     */
    private void finalizeScratchViewLoading(Bitmap bitmap, boolean isFromWeb) {
        try {
            showGameFragmentContent();
        } catch (InterstitialError e) {
            handleError(e);
        }
        setScratchViewImage(bitmap, isFromWeb);
        if (null != mScratchView) {
            mScratchView.fadeIn();
        }
    }
    @Override
    public void onAssetsLoadFinished() {
        // do nothing
    }
    @Override
    public void onAssetsLoadFinished(boolean forceLoad) {
        Runnable run = new Runnable() {
            @Override
            public void run() {
                // An empty URL is passed on the resource path because loadScratchImage ignores it
                // when fromWeb is false.
                if(shouldFetchImageFromRes(AppLiftSDK.getPortraitScratchUrl(), AppLiftSDK.getLandScratchUrl())) {
                    ALLog.d(TAG, "*** Loading Scratch background image from resources");
                    loadScratchImage("", false);
                }
                else {
                    // The URL matches the host orientation at the moment the Runnable runs.
                    final String bgUrl = AppLiftSDK.isHostPortraitNow() ? AppLiftSDK.getPortraitScratchUrl() : AppLiftSDK.getLandScratchUrl();
                    loadScratchImage(bgUrl, true);
                }
            }
        };
        // Without forceLoad the work is posted with runOnUiThread, so views are touched on the
        // main thread whatever thread made the callback; with forceLoad it runs inline.
        if(!forceLoad) {
            runOnUiThread(run);
        } else {
            run.run();
        }
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
    private void startScratchTask() {
        // A resume before the fade-in has enabled touch starts nothing; the flag is reset before
        // the thread starts so the new checker does not exit at once.
        if (mScratchView.isTouchEnabled() && !mScratchViewUncovered) {
            ALLog.d(TAG, "Starting scratch task ...");
            mScratchTaskCancelled = false;
            if (null == mScratchTask) {
                mScratchTask = new ScratchSuccessCheckTask();
            }
            mScratchTaskThread = new Thread(mScratchTask);
            mScratchTaskThread.start();
        }
    }

    private void cancelScratchTask() {
        ALLog.d(TAG, "Canceling scratch task ...");
        // The checker reads this volatile flag at its next loop check. The interrupt wakes it from
        // its one-second sleep, so it has ended before onResume can start another checker.
        mScratchTaskCancelled = true;
        if (null != mScratchTaskThread) {
            mScratchTaskThread.interrupt();
        }
    }

    @Override
    public void onAssetsLoadError(InterstitialError e) {
        // The spinner is hidden before handling the error so it does not stay over the error view.
        showLoading(false, false);
        handleError(e);
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    protected void onResume() {
        ALLog.d(TAG, "---onResume()");
        // Restarts the checker that onPause cancelled, subject to the guards in startScratchTask.
        startScratchTask();
        registerInstalledGameReceiver();
        super.onResume();
    }
    @Override
    public void onDestroy() {
        // The checker is stopped before the overlay image is destroyed.
        if(null != mScratchTaskThread) {
            cancelScratchTask();
            ALLog.d(TAG, "Destroying scratch thread ...");
            mScratchTaskThread.interrupt();
        }
        unregisterInstalledGameReceiver();
        mScratchView.destroyOverlayImage();
        System.gc();
        Runtime.getRuntime().gc();
        super.onDestroy();
    }
    @Override
    protected void onPause() {
        cancelScratchTask();
        super.onPause();
    }

    /**
     * Polls the overlay until the cancel flag is set, the thread is interrupted, or
     * clearedPercent(0.50f) returns true.
     */
    private class ScratchSuccessCheckTask implements Runnable {

        @Override
        public void run() {
            while (!mScratchTaskCancelled) {
                try {
                    // The sleep comes first, so the first check happens one second after start.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    ALLog.e(TAG, "error while checking the scratchview for the 60% mark.");
                    return;
                }
                boolean result = mScratchView.clearedPercent(0.50f);
                if (result) {
                    autoCompleteScratching();
                    // Breaking out ends this thread, so auto-completion runs at most once per
                    // started checker.
                    break;
                }
            }
        }

        private void autoCompleteScratching() {
            // fadeOut is posted to the main thread through mHandler, while prepareGameInfoTimer is
            // called directly on the checker thread.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mScratchView.fadeOut();
                }
            });
            mFragment.prepareGameInfoTimer();
        }
    }

    @Override
    public void onBackPressed() {
        // The type-specific back handling runs before super.onBackPressed finishes the activity.
        handleBackPressed(AppLiftSDK.AppLiftInterstitialType.TYPE_SCRATCH);
        super.onBackPressed();
    }
}
