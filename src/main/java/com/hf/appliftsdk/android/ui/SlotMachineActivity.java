/*
 * Shows a three-wheel slot machine whose symbols are the icons of promoted games plus three
 * decorative fruit-and-seven symbols. The game list comes from the local games table, or from the
 * network through the SDK listener when that table is empty. Each icon is then downloaded into a
 * list that runs parallel to the games, and the last icon to arrive builds the wheel adapters and
 * hides the loading indicator. Pressing the button starts a bulb-flashing thread and scrolls the
 * wheels. The wheel listeners then call updateStatus, which picks the status text and, on a win,
 * opens the winning game's link after one second and moves on to the next game.
 */
package com.hf.appliftsdk.android.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hf.appliftsdk.android.AppLiftSDK;
import com.hf.appliftsdk.android.backend.model.promotions.Game;
import com.hf.appliftsdk.android.backend.model.settings.AppearanceSettings;
import com.hf.appliftsdk.android.backend.model.settings.TextSettings;
import com.hf.appliftsdk.android.errors.InterstitialError;
import com.hf.appliftsdk.android.events.ProgressBarSwither;
import com.hf.appliftsdk.android.ui.loaders.GamesListLoadListener;
import com.hf.appliftsdk.android.ui.loaders.WebRedirector;
import com.hf.appliftsdk.android.ui.wheel.widget.OnWheelChangedListener;
import com.hf.appliftsdk.android.ui.wheel.widget.OnWheelScrollListener;
import com.hf.appliftsdk.android.ui.wheel.widget.WheelView;
import com.hf.appliftsdk.android.ui.wheel.widget.adapters.AbstractWheelAdapter;
import com.hf.appliftsdk.android.utils.ALLog;
import com.hf.appliftsdk.android.utils.ResIdUtil;
import com.hf.appliftsdk.android.utils.Util;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/**
 * Acts as the network games-list listener and as the switch for the base class's loading
 * indicator.
 */
public class SlotMachineActivity extends InterstitialActivity implements GamesListLoadListener,
		ProgressBarSwither {

	private static final String TAG = SlotMachineActivity.class.getSimpleName();

	private static final int WIN_PROBABILITY = 10;
	/**
	 * Layout sizes are scaled by the display size over this 320x480 base; for example, a 720 px
	 * wide portrait display gives a width factor of 720 / 320 = 2.25.
	 */
	private static final int SCREEN_WIDTH_BASE = 320;
	private static final int SCREEN_HEIGHT_BASE = 480;
	private static final int MARGIN_BASE = 10;
	private static final int STATUS_MARGIN_TOP_BASE = 50;
	private static final int STATUS_MARGIN_BOTTOM_BASE = 10;
	private static final int LIGHTS_MARGIN_BASE = 10;
	private static final int BUTTON_WIDTH_BASE = 100;
	private static final int BUTTON_MARGIN_BASE = 30;

	private WheelView wheel1;
	private WheelView wheel2;
	private WheelView wheel3;

	private boolean wheelScrolled = false;
	/**
	 * Counts the wheels still in motion, so the status is judged only once all three have stopped.
	 */
	private int wheelsScrolling = 0;
	/**
	 * Set until the first scroll starts, so the first status update shows the prompt and enables
	 * the button.
	 */
	private boolean wheelFirstShow = false;
	/**
	 * Set while a win redirect is pending; it keeps later status updates from overwriting the win
	 * text.
	 */
	private boolean wheelWin = false;

	private TextView statusText;
	private Button mixButton;

	/**
	 * Set when a wheel's roll loses; the next randomWin call then returns true and clears it.
	 */
	private boolean wasLost;

	/**
	 * The list position that all three wheels are aimed at on a winning spin; it starts at 0,
	 * which is always a game because every decorative symbol is inserted at position 1 or above.
	 */
	private int winGameIndex;
	/**
	 * Parallel to mImages and to the wheel items; a null entry marks a decorative symbol that has
	 * no link.
	 */
	private ArrayList<Game> mGames;
	/**
	 * A null entry marks an icon that has not arrived yet.
	 */
	private ArrayList<Bitmap> mImages;

	/**
	 * Positions of the decorative symbols in both lists after all three have been inserted.
	 */
	private int bananaIndex;
	private int cherryIndex;
	private int sevenIndex;

	private ImageView[] mLightViews;

	/**
	 * One task is reused, but each start runs it on a new thread.
	 */
	private LightsTask lightsTask;
	private Thread lightsThread;

	private LinearLayout statusPanel;

	private WebRedirector webRedirector;

	public SlotMachineActivity() {
		super();
	}
	public SlotMachineActivity(AppLiftSDK.AppLiftInterstitialType type) {
		super(type);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// The CHILD_CREATED flag must be in the bundle before super.onCreate receives it, so a
		// missing bundle is replaced by an empty one.
		if (savedInstanceState == null) {
			savedInstanceState = new Bundle();
		}
		savedInstanceState.putBoolean(CHILD_CREATED, true);

		super.onCreate(savedInstanceState);

		setContentView(ResIdUtil.getResIdByName(this, AppLiftSDK.isHostPortraitNow() ? "activity_slot_machine"
				: "activity_slot_machine_land", "layout"));

		addCloseButton(AppLiftSDK.AppLiftInterstitialType.TYPE_SLOT_MACHINE);

		initInfoIndicators();

		wheel1 = getWheel(ResIdUtil.getResIdByName(this, "slot_1", "id"));
		wheel2 = getWheel(ResIdUtil.getResIdByName(this, "slot_2", "id"));
		wheel3 = getWheel(ResIdUtil.getResIdByName(this, "slot_3", "id"));

		initButtonView();

		// Set before loading, so the status update made when the wheels are built shows the
		// prompt.
		wheelFirstShow = true;
		loadGames();

		initLightViews();

		webRedirector = new WebRedirector(this);
	}

	private void enableButton(boolean enable) {
		mixButton.setEnabled(enable);

		if (enable) {
			mixButton.setText(TextSettings.getSlotsButtonText());
		} else {
			// While the wheels spin, the button is disabled and shows an ellipsis.
			mixButton.setText("...");
		}
	}

	private void initWheelsData() {
		ALLog.d(TAG, "initWheelsAdapterWithData()...");
		addDummyElements();
		initWheelData(wheel1);
		initWheelData(wheel2);
		initWheelData(wheel3);
	}

	private void gotoPlayStore(String link, String directLink) {
		// The redirect is skipped if either link is empty, or if a back press has already
		// cancelled the redirector.
		if (!TextUtils.isEmpty(link) && !TextUtils.isEmpty(directLink) && webRedirector != null
				&& !webRedirector.isCancelled()) {
			webRedirector.startWebRedirector(link, directLink, AppearanceSettings.isBackgroundRedirectOn());
		}
	}

	private void updateStatusPanelLayout() {
		// The density factor and the height factor are multiplied into the margins below. For
		// example, portrait with density 2 and height 960 gives coeffH 960 / 480 = 2, so top = 50
		// * 2 * 2 * 2 = 400, which becomes 100 on a 1080x1920 display.
		float coeff = AppLiftSDK.getDisplayDensityCoeff(this);
		float coeffH = AppLiftSDK.getDisplayHeight(this) / (float) getChangedScreenBaseHeight();

		if (statusPanel == null) {
			statusPanel = (LinearLayout) findViewById(ResIdUtil.getResIdByName(this, "slots_info_layout", "id"));
		}

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		if (!AppLiftSDK.isHostPortraitNow()) {
			// Extra-large displays double the landscape top margin.
			int coeffXlarge = (AppLiftSDK.isDisplayXLarge(this)) ? 2 : 1;

			if (Util.is720x1280Fix(this) || Util.is1080x1920Fix(this) || Util.is768x1196Fix(this)) {
				params.setMargins(0, (int) (coeffXlarge * STATUS_MARGIN_TOP_BASE * coeff * coeffH / 2), 0, 0);
			} else {
				params.setMargins(0, (int) (coeffXlarge * STATUS_MARGIN_TOP_BASE * coeff * coeffH), 0, 0);
			}

			params.addRule(RelativeLayout.CENTER_HORIZONTAL);
			statusPanel.setLayoutParams(params);

		} else {
			int top = (int) (STATUS_MARGIN_TOP_BASE * 2 * coeff * coeffH);
			int bottom = 0;
			if (Util.is720x1280Fix(this)) {
				params.setMargins(0, top / 2, 0, bottom);
			} else if (Util.is1080x1920Fix(this)) {
				params.setMargins(0, top / 4, 0, bottom);
			} else if (Util.is768x1196Fix(this)) {
				params.setMargins(0, top / 2, 0, bottom);
			} else {
				params.setMargins(0, top, 0, bottom);
			}
			statusPanel.setLayoutParams(params);
		}

		if (statusText == null) {
			// The status text is looked up and styled only once; later calls just recompute the
			// panel margins.
			statusText = (TextView) findViewById(ResIdUtil.getResIdByName(this, "slots_info_bar", "id"));

			Typeface font = Util.getTypefaceFromRes(this, ResIdUtil.getResIdByName(this, "al_arcade", "raw"));
			statusText.setTypeface(font);
			statusText.setTextSize(40);
			LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
			// The text takes 85% of the panel width in portrait and 75% in landscape.
			textParams.weight = (float) (AppLiftSDK.isHostPortraitNow() ? 0.85 : 0.75);
			statusText.setLayoutParams(textParams);
		}
	}

	private void setStatusText(String text) {
		// Recomputing the layout first also makes sure statusText has been looked up before it is
		// used.
		updateStatusPanelLayout();
		statusText.setText(text);
	}

	private void updateStatus() {
		/* Wheel win game scroll already working */
		if (wheelWin) {
			return;
		}
		// The branches are checked in order: first show, then any wheel still scrolling, then all
		// three stopped on the target, and otherwise a loss.
		if (wheelFirstShow) {
			setStatusText(TextSettings.getSlotsPromptText());
			enableButton(true);
		} else if (wheelScrolled) {
			wheelWin = false;
			setStatusText(TextSettings.getSlotsSpinningText());
			enableButton(false);
		} else if (!wheelWin && isWin()) {
			// A null entry is a decorative symbol with no link, so the target just moves on and
			// another spin is offered.
			if (mGames.get(winGameIndex) == null) {
				incWinIndex();

				setStatusText(TextSettings.getSlotsAgainText());
				enableButton(true);
			} else {
				wheelWin = true;
				setStatusText(TextSettings.getSlotsWinText());

				// The handler posts to the looper of the thread running this listener, and the
				// one-second delay keeps the win text on screen before the redirect.
				Handler h = new Handler();
				Runnable run = new Runnable() {

					@Override
					public void run() {
						// This reads winGameIndex when the delay ends, before incWinIndex moves it
						// on.
						gotoPlayStore(mGames.get(winGameIndex).getLink(), mGames.get(winGameIndex).getDirectLink());

						incWinIndex();
						stopLightsTask();

						// Clearing the flag lets later wheel events update the status again.
						wheelWin = false;
					}
				};
				h.postDelayed(run, 1000);
			}
		} else {
			setStatusText(TextSettings.getSlotsAgainText());
			enableButton(true);
		}
	}

	private void incWinIndex() {
		// The index wraps to 0 after the last entry and recurses past decorative positions. For
		// example, with 8 entries and decorations at 3, 5 and 6, it goes from 2 to 4, from 4 to 7,
		// and from 7 to 0. The recursion ends because index 0 is always a game.
		winGameIndex++;
		if (winGameIndex >= mGames.size()) {
			winGameIndex %= mGames.size();
		}
		if (winGameIndex == bananaIndex || winGameIndex == cherryIndex || winGameIndex == sevenIndex) {
			incWinIndex();
		}
	}

	private void addDummyElements() {
		Random rand = new Random();

		// Each position is drawn from the current list size, before any symbol is inserted.
		bananaIndex = rand.nextInt(mImages.size());
		if (bananaIndex >= mImages.size()) {
			bananaIndex %= mImages.size();
		}
		// Position 0 is moved to 1 so that the first entry, where winGameIndex starts, stays a
		// game.
		if (bananaIndex == 0) {
			bananaIndex++;
		}

		cherryIndex = rand.nextInt(mImages.size());
		if (cherryIndex >= mImages.size()) {
			cherryIndex %= mImages.size();
		}
		if (cherryIndex == 0) {
			cherryIndex++;
		}

		sevenIndex = rand.nextInt(mImages.size());
		if (sevenIndex >= mImages.size()) {
			sevenIndex %= mImages.size();
		}
		if (sevenIndex == 0) {
			sevenIndex++;
		}

		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inDither = true;
		opts.inPreferredConfig = Bitmap.Config.ARGB_4444;
		// With inScaled off, the bitmap is decoded at the resource's own pixel size and is not
		// scaled for density.
		opts.inScaled = false;

		// Each insert pushes the later bitmaps one step on, so positions chosen earlier can go
		// stale; this is corrected below.
		mImages.add(
				bananaIndex,
				BitmapFactory.decodeResource(getResources(),
						ResIdUtil.getResIdByName(this, "al_slots_banana", "drawable"), opts));
		mImages.add(
				cherryIndex,
				BitmapFactory.decodeResource(getResources(),
						ResIdUtil.getResIdByName(this, "al_slots_cherry", "drawable"), opts));
		mImages.add(
				sevenIndex,
				BitmapFactory.decodeResource(getResources(),
						ResIdUtil.getResIdByName(this, "al_slots_seven", "drawable"), opts));

		// The same inserts into the games list keep both lists aligned, with null marking the
		// decorations.
		mGames.add(bananaIndex, null);
		mGames.add(cherryIndex, null);
		mGames.add(sevenIndex, null);

		// Each insert moves the symbols inserted before it at or after its position one on, so
		// the indices follow them to where they now stand.
		if (cherryIndex <= bananaIndex) {
			// For example, banana 2, cherry 2 and seven 1 end with banana at 4 and cherry at 3,
			// which matches the list g0, S, g1, C, B.
			bananaIndex++;
		}
		if (sevenIndex <= bananaIndex) {
			bananaIndex++;
		}
		if (sevenIndex <= cherryIndex) {
			cherryIndex++;
		}
	}

	private void initWheelData(WheelView wheel) {
		// Each wheel gets its own adapter over a snapshot of the bitmaps as they are now.
		wheel.setViewAdapter(new SlotMachineAdapter(this, mImages));

		wheel.setCurrentItem((int) (Math.random() * 10));
		wheel.addChangingListener(changedListener);
		wheel.addScrollingListener(scrolledListener);
		wheel.setCyclic(true);
		// The wheel is left disabled; spins come from the button through scroll().
		wheel.setEnabled(false);
	}

	private WheelView getWheel(int id) {
		return (WheelView) findViewById(id);
	}

	private void mixWheel(WheelView w, boolean updateWin) {
		int level;
		// randomWin runs once per wheel, and a loss sets wasLost, so the next wheel's roll is
		// always a win.
		if (randomWin() && !updateWin) {
			// This scrolls back 50 full turns plus the current offset, ending on winGameIndex. For
			// example, with 10 items, current 4 and target 0, level is -500 - 4 + 0 = -504, and 4
			// - 504 = -500, which wraps to 0.
			level = -mGames.size() * 50 - w.getCurrentItem() + winGameIndex;
		} else {
			wasLost = true;
			// A losing roll scrolls back between 301 and 350 items, so the wheel stops at an
			// arbitrary item.
			level = (int) (Math.random() * 50) - 350;
		}
		// Every wheel spins for 3000 ms, so all three stop at about the same time.
		w.scroll(level, 3000);
	}

	private boolean randomWin() {
		boolean result = true;

		if (wasLost) {
			wasLost = false;
		} else {
			Random rand = new Random();
			// n runs from 1 to 100 and only n == 1 loses, so an unforced roll loses 1 time in 100.
			int n = rand.nextInt(100) + 1;
			if (n < 2)
				result = false;
		}
		return result;
	}

	private void mixWheels(boolean updateWin) {
		// The order matters because a loss on one wheel forces a win on the next through wasLost.
		mixWheel(wheel1, updateWin);
		mixWheel(wheel2, updateWin);
		mixWheel(wheel3, updateWin);
	}

	private void loadImage(String imageUrl, final int index) {
		// The listener carries the list position, so each icon is written to its own slot whatever
		// order the downloads finish in.
		mImageLoader.loadImage(imageUrl, AppLiftSDK.DISPLAY_LIST_IMAGES_OPTIONS, new SlotMachineItemLoadListener(
				index));
	}

	private boolean isImagesArrayFilled() {
		// True once every slot holds a bitmap, either a downloaded icon or a blank one for a
		// failed download.
		return !mImages.contains(null);
	}

	private int getChangedScreenBaseWidth() {
		// In landscape the base sides swap, so each factor compares the display against the
		// matching side of 320x480.
		return AppLiftSDK.isHostPortraitNow() ? SCREEN_WIDTH_BASE : SCREEN_HEIGHT_BASE;
	}

	private int getChangedScreenBaseHeight() {
		return AppLiftSDK.isHostPortraitNow() ? SCREEN_HEIGHT_BASE : SCREEN_WIDTH_BASE;
	}

	@Override
	public void onGamesListLoadFinished(ArrayList<Game> resultGames, boolean coverFlow, boolean slotMachineFormat) {
		// Only the slot machine list is shown here; the other formats' lists also arrive.
		if (slotMachineFormat) {
			// A list that came from the network is also written to the local games table.
			finalizeGamesArray(resultGames, true);
		}
	}

	@Override
	public void onGamesListLoadError(InterstitialError error) {
		Log.d(TAG, "** onGamesListLoadError: " + error.getErrorMessage());

		// The base class handles the error.
		handleError(error);
	}

	/**
	 * An empty local cache triggers a network load through this listener. That load is then
	 * written back to the cache in finalizeGamesArray.
	 */
	private void loadGames() {
		/* Try to load games list from local DB first */
		initGamesDB();
		ArrayList<Game> resultGames = mGamesDB.getGames(false, true);

		if (resultGames.isEmpty()) {
			// The list then arrives later through onGamesListLoadFinished.
			AppLiftSDK.overrideGameListLoadListener(this);
		} else {
			finalizeGamesArray(resultGames, false);
		}
	}

	private void finalizeGamesArray(ArrayList<Game> resultGames, boolean updateDB) {
		mGames = resultGames;
		// Every slot starts null, so isImagesArrayFilled stays false until the last icon has been
		// handled.
		initNulledImagesArray();

		for (Iterator<Game> iter = mGames.iterator(); iter.hasNext();) {
			Game current = iter.next();
			// Each game's icon is requested with its position in the list.
			loadImage(current.getIconUrl(), mGames.indexOf(current));
		}

		if (updateDB) {
			initGamesDB();
			// At this point the list holds only games; the decorations are added later, once all
			// icons have arrived.
			mGamesDB.putGames(mGames, false, true);
		}
	}

	private void initNulledImagesArray() {
		mImages = new ArrayList<Bitmap>();
		for (int i = 0; i < mGames.size(); i++) {
			mImages.add(null);
		}
	}

	private void initButtonView() {
		mixButton = (Button) findViewById(ResIdUtil.getResIdByName(this, "btn_mix", "id"));

		float coeff = AppLiftSDK.getDisplayDensityCoeff(this);

		boolean buttonfix = (Util.is480x800Fix(this) || Util.is1080x1920Fix(this));
		// The button is 100 density-scaled units wide. On 480x800 and 1080x1920 displays its
		// height is fixed at 25 of those units; elsewhere it wraps its content.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) (BUTTON_WIDTH_BASE * coeff),
				(int) (buttonfix ? coeff * 25 : LinearLayout.LayoutParams.WRAP_CONTENT));

		float coeffH = AppLiftSDK.getDisplayHeight(this) / (float) getChangedScreenBaseHeight();
		// For example, density 2, portrait and height 960 give 30 * 2 * 2 = 120 px; the 1080x1920
		// case gives 3 * 60 / 2 = 90 and the 480x800 case 30.
		int bottom = (int) (buttonfix ? (Util.is1080x1920Fix(this) ? 3 * (BUTTON_MARGIN_BASE * coeff) / 2
				: BUTTON_MARGIN_BASE * coeff / 2) : BUTTON_MARGIN_BASE * coeff * coeffH);
		params.setMargins(0, 0, 0, bottom);
		mixButton.setLayoutParams(params);

		if (buttonfix) {
			if (Util.is1080x1920Fix(this)) {
				// getTextSize returns pixels while setTextSize(float) takes scaled pixels, so the
				// divided value is scaled by the device again.
				mixButton.setTextSize(mixButton.getTextSize() / 4.5f);
			} else {
				mixButton.setTextSize(mixButton.getTextSize() / 2);
			}
		}

		mixButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// After this, the scroll listeners drive the status text and keep the button
				// disabled until all wheels stop.
				startLightsTask();
				mixWheels(false);
				enableButton(false);
			}
		});
	}

	private void initLightViews() {
		float coeff = AppLiftSDK.getDisplayDensityCoeff(this);
		float coeffW = AppLiftSDK.getDisplayWidth(this) / (float) getChangedScreenBaseWidth();

		// Every bulb gets a bottom margin of twice the base margin, scaled by density.
		int margin = (int) (LIGHTS_MARGIN_BASE * coeff * 2);
		int left = 0;
		int right = 0;

		mLightViews = new ImageView[8];
		for (int i = 0; i < 8; i++) {
			mLightViews[i] = (ImageView) findViewById(ResIdUtil.getResIdByName(this, "slot_light_" + i, "id"));
			mLightViews[i].setImageBitmap(BitmapFactory.decodeResource(getResources(),
					ResIdUtil.getResIdByName(this, "al_bulb_off", "drawable")));

			// Side margins are used only on screens denser than the base or in landscape: the
			// first four bulbs get a left margin and the last four a right margin. In landscape
			// this is also scaled by width; for example, density 1.5 and width 800 give 800 / 480
			// * 15 = 25 px.
			if (coeff > 1 || !AppLiftSDK.isHostPortraitNow()) {
				if (i < 4) {
					left = (int) ((AppLiftSDK.isHostPortraitNow() ? 1 : coeffW) * (LIGHTS_MARGIN_BASE * coeff));
					right = 0;
				} else {
					left = 0;
					right = (int) ((AppLiftSDK.isHostPortraitNow() ? 1 : coeffW) * (LIGHTS_MARGIN_BASE * coeff));
				}
			}

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(left, 0, right, margin);
			mLightViews[i].setLayoutParams(params);
			mLightViews[i].invalidate();
		}
	}

	private void updateLights(final boolean allOff) {
		// This is posted to the UI thread because the lights thread calls it.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String bulbImage;
				for (int i = 0; i < 8; i++) {
					if (allOff) {
						bulbImage = "al_bulb_off";
					} else {
						// Each bulb draws its own number and is lit only if the draw matches its
						// index, so each bulb is on with chance 1/8 and any number of them can be
						// lit at once.
						int on = (int) (Math.random() * 8);
						bulbImage = (i == on) ? "al_bulb_on" : "al_bulb_off";
					}

					mLightViews[i].setImageBitmap(BitmapFactory.decodeResource(getResources(),
							ResIdUtil.getResIdByName(SlotMachineActivity.this, bulbImage, "drawable")));
					mLightViews[i].invalidate();
				}
			}
		});
	}

	private void startLightsTask() {
		if (lightsTask == null) {
			lightsTask = new LightsTask();
		}

		// While the task runs, another press starts no second thread; the flag is set before the
		// thread starts so its loop does not exit at once.
		if (!lightsTask.isRunning()) {
			lightsTask.setRunning(true);
			lightsThread = new Thread(lightsTask);
			lightsThread.start();
		}
	}

	private void stopLightsTask() {
		if (lightsTask != null) {
			// The thread's loop ends at its next check of the flag, and the bulbs are then all
			// switched off.
			lightsTask.setRunning(false);
		}

		updateLights(true);
	}

	OnWheelScrollListener scrolledListener = new OnWheelScrollListener() {
		@Override
		public void onScrollingStarted(WheelView wheel) {
			// While wheelScrolled is set, every item change shows the spinning text and keeps the
			// button disabled. It stays set until the last of the wheels has stopped.
			wheelsScrolling++;
			wheelScrolled = true;
			wheelFirstShow = false;
			updateStatus();
		}

		@Override
		public void onScrollingFinished(WheelView wheel) {
			// For example, three wheels raise the count to 3; it only returns to 0, clearing
			// wheelScrolled, when the last wheel stops.
			wheelScrolled = --wheelsScrolling > 0;
			updateStatus();
		}
	};

	private OnWheelChangedListener changedListener = new OnWheelChangedListener() {
		@Override
		public void onChanged(WheelView wheel, int oldValue, int newValue) {
			// Every item change made while scrolling lands here, but the win check runs only once
			// no wheel is scrolling.
			updateStatus();
		}
	};

	private void resetWheels() {
		// Each wheel gets a random position within the game count; the changed listener then
		// updates the status.
		wheel1.setCurrentItem((int) (Math.random() * mGames.size()));
		wheel2.setCurrentItem((int) (Math.random() * mGames.size()));
		wheel3.setCurrentItem((int) (Math.random() * mGames.size()));

		setStatusText(TextSettings.getSlotsPromptText());
	}

	private boolean isWin() {
		// The lights thread calls this too, reading the wheel positions from off the UI thread.
		int w1 = wheel1.getCurrentItem();
		int w2 = wheel2.getCurrentItem();
		int w3 = wheel3.getCurrentItem();

		return (w1 == winGameIndex && w2 == winGameIndex && w3 == winGameIndex);
	}

	@Override
	public void showProgressBar() {
		showLoading(true, true);
	}

	@Override
	public void hideProgressBar() {
		showLoading(false, true);

		// Hiding the indicator also gives the wheels fresh random positions.
		resetWheels();
	}

	private class SlotMachineItemLoadListener implements ImageLoadingListener {
		private int itemIndex;

		public SlotMachineItemLoadListener(int index) {
			itemIndex = index;
		}

		@Override
		public void onLoadingCancelled(String imageUri, View view) {
			// A cancelled download is handled like a failed one, so it also gets a blank icon.
			onLoadingFailed(imageUri, view, null);
		}

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			ALLog.d(TAG, "Slot image loading complete");
			// The bounds check skips an index that is outside the list.
			if (itemIndex < mImages.size()) {
				mImages.set(itemIndex, loadedImage);
			}

			if (isImagesArrayFilled()) {
				// The last icon to arrive adds the decorations, builds the adapters and clears the
				// indicator.
				initWheelsData();
				updateStatus();

				hideProgressBar();
			}
		}

		@Override
		public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			ALLog.d(TAG, "Image loading failed");
			// A game whose icon fails gets a blank one, so the wheels are still set up.
			onLoadingComplete(imageUri, view, Bitmap.createBitmap(2, 2, Bitmap.Config.RGB_565));
		}

		@Override
		public void onLoadingStarted(String imageUri, View view) {
			ALLog.d(TAG, "Image loading started");
		}
	}

	@Override
	public Activity getHostActivity() {
		return SlotMachineActivity.this;
	}

	/**
	 * Slot machine Wheel Adapter
	 */
	class SlotMachineAdapter
			extends
			AbstractWheelAdapter
	{
		// Image size
		private static final float IMAGE_WIDTH = 50;
		private static final float IMAGE_HEIGHT = 60;

		// Slot machine icons
		private List<Bitmap> images;

		// Context for new image views
		private Context context;

		/**
		 * The references are copied into a new list, so later changes to mImages do not change
		 * this wheel.
		 */
		public SlotMachineAdapter(Context context,
				ArrayList<Bitmap> icons)
		{
			this.context = context;
			images = new ArrayList<Bitmap>(icons.size());
			for (Bitmap b : icons) {
				images.add(b);
			}
		}

		private float getImageWidth() {
			// On the 720x1280, 1080x1920 and 768x1196 displays the base size is divided by 1.5.
			// For example, in portrait 50 / 1.5 - 5 gives about 28.3.
			float coeff = (Util.is720x1280Fix(SlotMachineActivity.this) || Util
					.is1080x1920Fix(SlotMachineActivity.this)) ? 1.5f : (Util
							.is768x1196Fix(SlotMachineActivity.this) ? 1.5f : 1f);
			return AppLiftSDK.isHostPortraitNow() ? IMAGE_WIDTH / coeff - 5 : IMAGE_HEIGHT
					/ coeff;
		}

		private float getImageHeight() {
			float coeff = (Util.is720x1280Fix(SlotMachineActivity.this) || Util
					.is768x1196Fix(SlotMachineActivity.this)) ? 1.5f : (Util
							.is1080x1920Fix(SlotMachineActivity.this) ? 2f : 1f);
			// Height uses 2 on 1080x1920; in landscape the base width and height swap, as they do
			// in getImageWidth.
			return AppLiftSDK.isHostPortraitNow() ? IMAGE_HEIGHT / coeff : IMAGE_WIDTH / coeff;
		}

		@Override
		public int getItemsCount() {
			return images.size();
		}

		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) {
			float coeffDens = AppLiftSDK.getDisplayDensityCoeff(SlotMachineActivity.this);
			// Densities above 1 are averaged with 1, so a density of 3 scales by 2.
			if (coeffDens > 1) {
				coeffDens = (1 + coeffDens) / 2;
			}
			float coeffW = AppLiftSDK.getDisplayWidth(SlotMachineActivity.this)
					/ (float) getChangedScreenBaseWidth();
			float coeffH = AppLiftSDK.getDisplayHeight(SlotMachineActivity.this)
					/ (float) getChangedScreenBaseHeight();

			// For example, portrait with density 2 (damped to 1.5) and width 640 gives 45 * 1.5 *
			// 2 = 135 px.
			float width = getImageWidth() * coeffDens * coeffW;
			float height = getImageHeight() * coeffDens * coeffH;

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) width,
					(int) height);

			ImageView img;
			// A recycled view is reused; only its size, margins and bitmap are reset.
			if (cachedView != null) {
				img = (ImageView) cachedView;
			} else {
				img = new ImageView(context);
			}

			// Every landscape branch gives a 5 px margin, and portrait gives 0.
			int top = AppLiftSDK.isHostPortraitNow() ? 0
					: (Util.is720x1280Fix(SlotMachineActivity.this)
							|| Util.is1080x1920Fix(SlotMachineActivity.this) || Util
							.is768x1196Fix(SlotMachineActivity.this)) ? 5 : 5;
			int bottom = AppLiftSDK.isHostPortraitNow() ? 0
					: (Util.is720x1280Fix(SlotMachineActivity.this)
							|| Util.is1080x1920Fix(SlotMachineActivity.this) || Util
							.is768x1196Fix(SlotMachineActivity.this)) ? 5 : 5;

			params.setMargins(0, top, 0, bottom);
			img.setLayoutParams(params);

			// The corner radius follows the damped density, for example 15 px at density 2.
			Bitmap resultImage = RoundedBitmapDisplayer.roundCorners(images.get(index), img,
					(int)(10 * coeffDens));

			img.setImageBitmap(resultImage);

			return img;
		}
	}

	class LightsTask
			implements Runnable
	{
		/**
		 * Volatile, so a stop set on the UI thread is seen by the looping thread.
		 */
		private volatile boolean bRunning;
		/**
		 * Starts at 0, so the first pass lights the bulbs at once.
		 */
		private long time;
		private long threshold;

		private static final int TIME_NORMAL = 400;

		public void setRunning(boolean running) {
			bRunning = running;
		}

		public boolean isRunning() {
			return bRunning;
		}

		@Override
		public void run() {
			while (bRunning) {
				// The loop polls without sleeping; the bulbs change every 400 ms while the wheels
				// sit on a win and every 200 ms otherwise.
				threshold = (isWin()) ? TIME_NORMAL : 200;
				if (System.currentTimeMillis() - time >= threshold) {
					time = System.currentTimeMillis();
					updateLights(false);
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		if (webRedirector != null) {
			// Cancelling first makes a pending win redirect do nothing, because gotoPlayStore
			// checks isCancelled.
			webRedirector.cancel();
		}
		handleBackPressed(AppLiftSDK.AppLiftInterstitialType.TYPE_SLOT_MACHINE);
		super.onBackPressed();
	}

	@Override
	protected void onStop() {
		// This stops the lights thread whenever the screen is no longer visible.
		stopLightsTask();

		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// A games load still under way then goes to the tables instead of this closed screen.
		if (mGames == null) {
			AppLiftSDK.overrideGameListLoadListener(null);
		}
		super.onDestroy();
	}

}
