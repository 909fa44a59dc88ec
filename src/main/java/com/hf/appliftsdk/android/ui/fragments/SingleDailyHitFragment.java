/*
 * Shows one featured game in a fragment hosted by a ScratchActivity: an image, the game's name, a
 * "free" label, a pulsing download button and two fading info boxes. onCreateView builds the views
 * and the Handler. Later the caller passes a Game to showContent(), which fills the views and
 * reports success or failure to an optional OnGameInitializationListener. The game info box
 * toggles on a tap, or after a delay armed by prepareGameInfoTimer(). The app info box appears on
 * a tap and hides itself after SHOW_INFO_TIMEOUT. Both timers post to mHandler, whose callbacks
 * onDestroyView() removes.
 */
package com.hf.appliftsdk.android.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.hf.appliftsdk.android.AppLiftSDK;
import com.hf.appliftsdk.android.backend.model.promotions.Game;
import com.hf.appliftsdk.android.backend.model.settings.AppearanceSettings;
import com.hf.appliftsdk.android.backend.model.settings.ColorSettings;
import com.hf.appliftsdk.android.backend.model.settings.TextSettings;
import com.hf.appliftsdk.android.errors.InterstitialError;
import com.hf.appliftsdk.android.events.OnGameInitializationListener;
import com.hf.appliftsdk.android.events.ProgressBarSwither;
import com.hf.appliftsdk.android.ui.ScratchActivity;
import com.hf.appliftsdk.android.ui.loaders.DailyGameLoader;
import com.hf.appliftsdk.android.ui.loaders.WebRedirector;
import com.hf.appliftsdk.android.ui.utils.AnimationHelper;
import com.hf.appliftsdk.android.utils.ALLog;
import com.hf.appliftsdk.android.utils.ResIdUtil;

public class SingleDailyHitFragment extends Fragment implements ProgressBarSwither {

	private static final String TAG = SingleDailyHitFragment.class.getSimpleName();

    /**
     * Delay in milliseconds (3 seconds) for both info-box timers.
     */
    private static final long SHOW_INFO_TIMEOUT = 3000;

	/**
	 * Static, so every instance shares it; each onCreateView assigns it again from the SDK
	 * singleton.
	 */
	private static AppLiftSDK.ALImageLoader mImageLoader;

	/**
	 * Lets a tap cancel a pending game-info timer: showGameInfo() clears it, and the timer's
	 * runnable then does nothing.
	 */
	protected boolean isTimeToShowGameInfo;

	/**
	 * Both flags record whether each box was last faded in, and the toggle logic trusts them to
	 * match what is on screen.
	 */
	private boolean bGameInfoBoxVisible = false;
	private boolean bAppInfoBoxVisible = false;

	/* views */
	private TextView mNameTxtView;
	private ImageView mImageView;
    private TextView mGameInfoBoxTv;
    private Button mButtonDownload;

    private ImageView mGameInfoButton;

	private TextView mAppInfoBoxTv;

	/* game object */
	private Game mGame;
    private Handler mHandler;
	int mMaxPagedDepth = 0;
	int mCurrentPage = 0;

	private OnGameInitializationListener mOnGameInitializationCompletedListener;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(ResIdUtil.getResIdByName(getActivity(), "al_fragment_single_daily_hit", "layout"), null);

		mImageView = (ImageView) view.findViewById(ResIdUtil.getResIdByName(getActivity(), "daily_game_image", "id"));

        mGameInfoBoxTv = (TextView) view.findViewById(ResIdUtil.getResIdByName(getActivity(), "daily_info_box", "id"));
        mGameInfoButton = (ImageView) view.findViewById(ResIdUtil.getResIdByName(getActivity(), "daily_showinfo_btn", "id"));
        // Each tap toggles the game info box.
        mGameInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showGameInfo();
            }
        });

        mAppInfoBoxTv = (TextView) view.findViewById(ResIdUtil.getResIdByName(getActivity(), "daily_app_info", "id"));
        view.findViewById(ResIdUtil.getResIdByName(getActivity(), "daily_show_app_info_btn", "id")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAppInfo(true);
            }
        });

        mNameTxtView = (TextView) view.findViewById(ResIdUtil.getResIdByName(getActivity(), "daily_name", "id"));

        // Runs before the free label and download button read their colors and texts from the
        // settings classes.
        if (!AppLiftSDK.isAllInited()) {
			AppLiftSDK.initAll(getHostActivity());
		}
        TextView freeTextView = (TextView) view.findViewById(ResIdUtil.getResIdByName(getActivity(), "daily_free_label", "id"));
        freeTextView.setTextColor(ColorSettings.getFreeTextColorGS());
        freeTextView.setText(TextSettings.getFreeTextGS());

        Animation animation = AnimationUtils.loadAnimation(getActivity(), ResIdUtil.getResIdByName(getActivity(), "al_alpha_sine", "anim"));

        mButtonDownload = (Button) view.findViewById(ResIdUtil.getResIdByName(getActivity(), "daily_store_btn", "id"));
        mButtonDownload.setBackgroundColor(ColorSettings.getDownloadButColorGS());
        mButtonDownload.setText(TextSettings.getDownloadButTextGS());
        // The animation is loaded by name and started on the download button.
        mButtonDownload.startAnimation(animation);
        mButtonDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoPlayStore();
            }
        });

        mImageLoader = AppLiftSDK.ALImageLoader.getInstance();
        // The Handler exists only after onCreateView, so both timer methods must be called after
        // the view is created.
        mHandler = new Handler();

        return view;
	}

    private void showGameInfo() {
        // With no promo text there is nothing to fade, and the timer flag is left unchanged.
        if (!TextUtils.isEmpty(mGameInfoBoxTv.getText())) {
            isTimeToShowGameInfo = false;
            if (!bGameInfoBoxVisible) {
                AnimationHelper.fadeIn(mGameInfoBoxTv, 200);
            } else {
                AnimationHelper.fadeOut(mGameInfoBoxTv, 200);
            }
            bGameInfoBoxVisible = !bGameInfoBoxVisible;
        }
    }

    /**
     * @param show - Whether to show or hide.
     */
    private void showAppInfo(boolean show) {
        if (!TextUtils.isEmpty(mAppInfoBoxTv.getText())) {
            // Acts only when the state changes, so a second tap while the box is visible does not
            // restart the timer. For example: tap at 0 s shows the box, tap at 1 s does nothing,
            // and the box hides at 3 s.
            if (show != bAppInfoBoxVisible) {
                if (show) {
                    AnimationHelper.fadeIn(mAppInfoBoxTv, 200);
                    prepareAppInfoSwitchOffTimer();
                } else {
                    AnimationHelper.fadeOut(mAppInfoBoxTv, 200);
                }
                bAppInfoBoxVisible = show;
            }
        }
    }

    /**
	 * Used for showing items Overlay views after a time delay (interval defined
	 * in SHOW_INFO_TIMEOUT).
	 */
	public void prepareGameInfoTimer() {
		isTimeToShowGameInfo = true;
        Runnable run = new Runnable() {
            @Override
            public void run() {
                // Example: the timer is armed at 0 s and the user taps at 1 s, clearing the flag,
                // so at 3 s nothing happens and the box stays as the tap left it.
                if (isTimeToShowGameInfo) {
                    ALLog.d(TAG, "GAME INFO TIMEOUT!");
                    showGameInfo();
                }
            }
        };
        mHandler.postDelayed(run, SHOW_INFO_TIMEOUT);
	}

    /**
     * Used for hiding items Overlay views after a time delay (interval defined
     * in SHOW_INFO_TIMEOUT).
     */
    public void prepareAppInfoSwitchOffTimer() {
        Runnable run = new Runnable() {
            @Override
            public void run() {
                ALLog.d(TAG, "APP INFO TIMEOUT!");
                // If the box is already hidden, showAppInfo(false) does nothing.
                showAppInfo(false);
            }
        };
        mHandler.postDelayed(run, SHOW_INFO_TIMEOUT);
    }

	/**
	 * Redirects to google play / store to show game description and allow
	 * download.
	 */
	private void gotoPlayStore() {
		// Does nothing until showContent() has stored a game, or when the game has no link.
		if (hasGame()) {
			String url = mGame.getLink();
			if (url != null) {
				WebRedirector redirector = new WebRedirector(this);
				redirector.startWebRedirector(url, mGame.getDirectLink(), AppearanceSettings.isBackgroundRedirectOn());
			}
		}
	}

	/**
	 * Puts text data into the view according to the given game object.
	 * 
	 * @param game
	 *            - The game to show; a null game reports a failure to the
	 *            listener.
	 */
	public void showContent(Game game) throws InterstitialError {
		ALLog.d(TAG, "Showing game fragmant content..");
		try {
			// A loader error takes precedence over the game argument; the game is not stored and
			// the views stay unchanged.
			if (DailyGameLoader.getError() != null) {
				ALLog.d(TAG, "Showing game fragmant interrupted by DailyGameLoader error: " + DailyGameLoader.getError());
				if (mOnGameInitializationCompletedListener != null) {
					mOnGameInitializationCompletedListener.onFailed(DailyGameLoader.getError());
				}
			} else if (game == null) {
				ALLog.d(TAG, "Showing game fragmant interrupted because game is null.");
				if (mOnGameInitializationCompletedListener != null) {
					// No loader error here, so the listener gets a data error of its own.
					mOnGameInitializationCompletedListener.onFailed(new InterstitialError(InterstitialError.ERR_DATA_ERROR));
				}
			} else {
				mGame = game;
				String infoBoxText = mGame.getPromoText();
				mGameInfoBoxTv.setText(infoBoxText);
				if (TextUtils.isEmpty(infoBoxText)) {
					// With no promo text, the button that would toggle an empty box is removed
					// from the layout.
					mGameInfoButton.setVisibility(View.GONE);
				}
				mAppInfoBoxTv.setText(AppLiftSDK.getSDKVersionText());
				mNameTxtView.setText(mGame.getName());
				// Uses the device orientation at the moment of the call to pick between the
				// portrait and landscape image.
				String imagePath = AppLiftSDK.isHostPortraitNow() ? mGame.getGodImagePort() : mGame.getGodImageLandscape();
				mImageLoader.displayImage(imagePath, mImageView, AppLiftSDK.DISPLAY_IMAGE_OPTIONS);
				if (mOnGameInitializationCompletedListener != null) {
					// The listener receives only the game's id.
					mOnGameInitializationCompletedListener.onLoadingCompleted(mGame.getId());
				}
			}
		} catch (Exception e) {
			// Every failure in here, including a throwing listener, turns into an
			// ERR_DATA_ERROR with the cause's toString().
			throw new InterstitialError(InterstitialError.ERR_DATA_ERROR, "Error on showContent() : " + e.toString());
		}
	}

	public void setOnGameInitializationListener(OnGameInitializationListener listener) {
		// onStop() clears this, so the listener has to be set again after the fragment restarts.
		this.mOnGameInitializationCompletedListener = listener;
	}

	public static SingleDailyHitFragment newInstance(int gameId) {
		Bundle args = new Bundle();
		// The id goes into the arguments under "game_id"; the game shown still comes from
		// showContent().
		args.putInt("game_id", gameId);
		SingleDailyHitFragment ret = new SingleDailyHitFragment();
		ret.setArguments(args);
		return ret;
	}

	public boolean hasGame() {
		return mGame != null;
	}

	public int getCurrentGameId() {
		// Returns -1 when no game has been shown yet.
		return mGame == null ? -1 : mGame.getId();
	}

	public void showLoading(boolean isLoading) {
		// getActivity() is null after the fragment is detached, so the call is only logged;
		// otherwise the host is cast to ScratchActivity.
		if (getActivity() == null) {
			ALLog.d(TAG, "Host activity was closed.");
		} else {
			((ScratchActivity) getActivity()).showLoading(isLoading, true);
		}
	}

	@Override
	public void showProgressBar() {
		showLoading(true);
	}

	@Override
	public void hideProgressBar() {
		showLoading(false);
	}

	@Override
	public Activity getHostActivity() {
		return getActivity();
	}

	@Override
	public void onDestroyView() {
		// Timers still pending would keep this fragment and animate views that are gone.
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroyView();
	}

	@Override
	public void onStop() {
		// Dropping the listener means a later showContent() call reports to no one.
		mOnGameInitializationCompletedListener = null;
		super.onStop();
	}
}
