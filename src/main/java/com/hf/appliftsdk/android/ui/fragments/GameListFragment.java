/*
 * Shows a paged list of games inside a GameListActivity, with a gradient header above it. When the
 * activity is created it attaches an adapter and calls resetData(). Offline, that shows the
 * no-connection state; online, loadPage() reads games from the activity's database. If that cache
 * is empty, the fragment registers itself with the SDK as the games-list listener and waits for
 * onGamesListLoadFinished(), which fills the adapter and stores the list in the database.
 * mIsLoading stays true while that registration is pending, so onDestroy() can withdraw it.
 */
package com.hf.appliftsdk.android.ui.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.hf.appliftsdk.android.AppLiftSDK;
import com.hf.appliftsdk.android.backend.model.promotions.Game;
import com.hf.appliftsdk.android.backend.model.settings.AppearanceSettings;
import com.hf.appliftsdk.android.backend.model.settings.ColorSettings;
import com.hf.appliftsdk.android.errors.InterstitialError;
import com.hf.appliftsdk.android.events.ProgressBarSwither;
import com.hf.appliftsdk.android.ui.GameListActivity;
import com.hf.appliftsdk.android.ui.adapters.GamesListAdapter;
import com.hf.appliftsdk.android.ui.loaders.AssetsLoadingListener;
import com.hf.appliftsdk.android.ui.loaders.GamesListLoadListener;
import com.hf.appliftsdk.android.ui.loaders.GamesListLoader;
import com.hf.appliftsdk.android.ui.loaders.WebRedirector;
import com.hf.appliftsdk.android.utils.ALLog;
import com.hf.appliftsdk.android.utils.ReferenceBool;
import com.hf.appliftsdk.android.utils.ResIdUtil;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.ArrayList;

public class GameListFragment extends ListFragment implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener, ProgressBarSwither, AssetsLoadingListener, GamesListLoadListener {

	private static final String TAG = GameListFragment.class.getSimpleName();

	public static final String ARG_TYPE = "type";
	public static final String ARG_CAT_ID = "catogory_id";
	public static final String ARG_ACTIVATE_TAB = "activate_tab";

	/**
	 * Starts at 1 and resetData() puts it back to 1; loadPage() scrolls the list to the top only
	 * when it gets page 1.
	 */
	private int mPage = 1;

	private GameListActivity mParentActivity;
	private GamesListAdapter mGamesAdapter;
	/**
	 * Set to true only when loadPage() registers with the SDK, and set back to false by
	 * finalizeGamesArray() or setLoading(false); onGamesListLoadError() leaves it true.
	 */
	private boolean mIsLoading = false;

	private AppLiftSDK.ALImageLoader imageLoader = AppLiftSDK.ALImageLoader.getInstance();
	ArrayList<Game> mGamesArray = new ArrayList<Game>();
	ReferenceBool mHasMorePages = new ReferenceBool(true);

	private FrameLayout mHeader;
	private TextView mHeaderTextView;

	private ImageView mHeaderImageView;

	private GamesListLoader mGameListLoader;

	/** Fragment Action Methods **/

	public void showLoading(boolean isLoading, boolean useAnimation) {
		// mParentActivity is assigned in onCreateView, so a call made before that point is only
		// logged.
		if (mParentActivity == null) {
			ALLog.d(TAG, "Host activity was closed.");
		} else {
			mParentActivity.showLoading(isLoading, useAnimation);
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void setHeaderColors() {
		// The layout's header background must be a GradientDrawable, or this cast throws.
		GradientDrawable back = (GradientDrawable) mHeader.getBackground();
		int[] colors = { ColorSettings.getHeaderStartColorGL(), ColorSettings.getHeaderEndColorGL() };
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			// mutate() gives this view its own drawable state, so recoloring does not change other
			// views built from the same resource.
			GradientDrawable mutatedBack = (GradientDrawable) back.mutate();
			mutatedBack.setColors(colors);
		} else {
			// setColors() needs API 16, so older devices get a new top-to-bottom gradient with the
			// same two colors in place of the background.
			GradientDrawable newBack = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
			mHeader.setBackgroundDrawable(newBack);
		}
	}

	private void loadHeaderAssets() {
		// Calls the finished callback directly, so the header image load starts during
		// onCreateView.
		onAssetsLoadFinished();
	}

	private void loadHeaderImage(String url) {
		// Limiting the loading of the image in case of no network connection.
		if (!AppLiftSDK.isOnline(mParentActivity) || TextUtils.isEmpty(url)) {
			return;
		}
		if (!imageLoader.isInited()) {
			// Lazily initializes the shared loader the first time a header image is needed.
			AppLiftSDK.initImageLoader(mParentActivity);
		}
		imageLoader.loadImage(url, AppLiftSDK.DISPLAY_LIST_HEADER_OPTIONS, new ImageLoadingListener() {
			@Override
			public void onLoadingCancelled(String imageUri, View view) {
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				ALLog.d(TAG, "Header image loading complete");
				// The text is cleared only on success; after a failure the header keeps its text.
				mHeaderTextView.setText("");
				mHeaderImageView.setImageBitmap(loadedImage);
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				ALLog.d(TAG, "Header image loading failed. Reason: " + failReason.getCause());
			}

			@Override
			public void onLoadingStarted(String imageUri, View view) {
				ALLog.d(TAG, "Header image loading started");
			}
		});
	}

	// #### Fragment lifecycle ####
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The host must be a GameListActivity, otherwise this cast throws.
		mParentActivity = (GameListActivity) getActivity();

		if (!AppLiftSDK.isAllInited()) {
			AppLiftSDK.initAll(mParentActivity);
		}

		// The layout and the ids below are resolved by name at runtime through ResIdUtil, not
		// through generated R constants.
		View v = inflater.inflate(ResIdUtil.getResIdByName(mParentActivity, "al_fragment_games_list", "layout"), null);

		mHeader = (FrameLayout) v.findViewById(ResIdUtil.getResIdByName(mParentActivity, "game_list_header", "id"));

		// Setting the text and typeface.
		mHeaderTextView = (TextView) v.findViewById(ResIdUtil.getResIdByName(mParentActivity, "game_list_header_text", "id"));
		mHeaderTextView.setTypeface(mParentActivity.getHeaderTypeFace());
		mHeaderTextView.setText(mParentActivity.getHeaderText());

		mHeaderImageView = (ImageView) v.findViewById(ResIdUtil.getResIdByName(mParentActivity, "game_list_header_image", "id"));

		// Colors are applied before the image load starts, so the gradient shows while the image
		// is still loading.
		setHeaderColors();
		loadHeaderAssets();
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The adapter must exist before resetData(), because a cache hit fills it right away
		// through finalizeGamesArray().
		mGamesAdapter = new GamesListAdapter(this);
		getListView().setAdapter(mGamesAdapter);
		resetData();
		getListView().setOnScrollListener(this);
		getListView().setOnItemClickListener(this);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		ALLog.d(TAG, "onScrollStateChanged:" + scrollState);
	}

	@Override
	public void onStop() {
		// Hides the host's loading indicator with animation when the fragment stops.
		hideProgressBar();
		if (mGameListLoader != null) {
			mGameListLoader.cancel(true);
		}
		super.onStop();
		ALLog.d(TAG, "onStop()");
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		ALLog.d(TAG, "onDestroyView");
	}

	@Override
	public void onDestroy() {
		ALLog.d(TAG, "onDestroy");
		// A games load still under way then goes to the tables instead of this closed screen.
		if (mIsLoading) {
			AppLiftSDK.overrideGameListLoadListener(null);
		}
		// The fragment closes the activity's games database when it is destroyed.
		if (mParentActivity.mGamesDB != null) {
			mParentActivity.mGamesDB.close();
		}
		super.onDestroy();
	}

	/** Private methods */
	private void resetData() {
		if (mGameListLoader != null) { // Resetting the loading if exists..
			mGameListLoader.cancel(true);
		}
		// A fresh list replaces the old one, but the adapter keeps showing the old games until
		// finalizeGamesArray() runs.
		mGamesArray = new ArrayList<Game>();
		mIsLoading = false;
		mPage = 1;

		// Offline, no load is attempted at all, and the list stays as the adapter last had it.
		if (!AppLiftSDK.isOnline(getActivity())) {
			mParentActivity.showLoading(false, false);
			mParentActivity.showNoConnection(true);
		} else {
			mParentActivity.showNoConnection(false);
			mParentActivity.showLoading(true, false);
			loadPage(mPage);
		}
	}

	public void loadPage(int page) {
		// The database is initialized before reading, with the same false,false flags that
		// finalizeGamesArray() uses when it stores the result.
		mParentActivity.initGamesDB();
		ArrayList<Game> games = mParentActivity.mGamesDB.getGames(false, false);

		if (games.isEmpty()) {
			// No cached games yet; the SDK notifies this fragment once the list is loaded.
			AppLiftSDK.overrideGameListLoadListener(this);
			mIsLoading = true;
		} else {
			finalizeGamesArray(games, false);
			// Only the first page resets the scroll position to just after any header view.
			if (page == 1) {
				getListView().setSelectionAfterHeaderView();
			}
			mParentActivity.showLoading(false, false);
			setLoading(false);
		}
	}

	private void finalizeGamesArray(ArrayList<Game> result, boolean refreshDB) {
		// mGamesArray becomes the result list itself, then that list is handed to the adapter,
		// which is told to redraw.
		mGamesArray = result;
		mGamesAdapter.setGames(mGamesArray);
		mGamesAdapter.notifyDataSetChanged();
		// Only SDK results pass true here, so the next loadPage() finds them in the cache; lists
		// read from the cache are not rewritten.
		if (refreshDB) {
			mParentActivity.initGamesDB();
			mParentActivity.mGamesDB.putGames(mGamesArray, false, false);
		}
		// Clearing the loading state also keeps onDestroy() from unregistering the listener.
		mParentActivity.showLoading(false, false);
		setLoading(false);
	}

	public void setLoading(boolean isLoading) {
		mIsLoading = isLoading;
	}

	public boolean isLoading() {
		return mIsLoading;
	}

	/** Parent activity events */
	@Override
	public void onDetach() {
		super.onDetach();
	}

	public static GameListFragment newInstance(Bundle args) {

		GameListFragment ret = new GameListFragment();

		// With null args, no arguments bundle is set on the fragment.
		if (args != null) {
			ret.setArguments(args);
		}

		return ret;
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
		// Taps are ignored while the activity shows its loading state.
		if (!mParentActivity.bShowLoading) {
			Game game = mGamesAdapter.getItem(position);
			WebRedirector redirector = new WebRedirector(this);
			// Passes both the game's link and its direct link, plus the background-redirect
			// setting, to the redirector.
			redirector.startWebRedirector(game.getLink(), game.getDirectLink(), AppearanceSettings.isBackgroundRedirectOn());
		}
	}

	@Override
	public void showProgressBar() {
		showLoading(true, true);
	}

	@Override
	public void hideProgressBar() {
		showLoading(false, true);
	}

	@Override
	public Activity getHostActivity() {
		return getActivity();
	}

	@Override
	public void onAssetsLoadFinished() {
		ALLog.d(TAG, "Assets urls downloaded.");
		// Loads the portrait header logo; loadHeaderImage() returns early when offline or when the
		// URL is empty.
		loadHeaderImage(AppLiftSDK.getGLPortraitHeaderLogoUrl());
	}

	@Override
	public void onAssetsLoadFinished(boolean fromUi) {
		// Ignoring this event.
	}

	@Override
	public void onAssetsLoadError(InterstitialError error) {
		ALLog.d(TAG, "Assets urls error: " + error.getErrorMessage());
	}

	@Override
	public Context getContext() {
		// Returns the activity captured in onCreateView, which is null before that point.
		return mParentActivity;
	}

	@Override
	public void onGamesListLoadFinished(ArrayList<Game> games, boolean coverFlow, boolean slotMachineFormat) {
		// Only the games list format is shown here; the other formats' lists also arrive.
		if (!coverFlow && !slotMachineFormat) {
			finalizeGamesArray(games, true);
		}
    }

	@Override
	public void onGamesListLoadError(InterstitialError e) {
		Log.d(TAG, "** onGamesListLoadError: " + e.getErrorMessage());
		// The activity handles the error; mIsLoading stays true, so onDestroy() still withdraws
		// the listener registration.
		mParentActivity.handleError(e);
	}
}
