/*
 * Dispatches to one interstitial ad screen and supplies shared helpers for such screens. It is
 * started with extras carrying an AppLiftInterstitialType. onCreate checks connectivity and the
 * appearance switches, starts game and settings loading if neither began at SDK init, then starts
 * the matching screen and finishes itself. For the smart type it draws formats from a settings
 * queue until one is enabled. It also provides helpers: loading, no-connection and no-data
 * overlays under the progress_root view, a close button, mapping errors to overlays and delegate
 * events, and a package-added receiver that offers to open a newly installed game listed in the
 * games database.
 */
package com.hf.appliftsdk.android.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hf.appliftsdk.android.AppLiftSDK;
import com.hf.appliftsdk.android.AppLiftSDK.ALImageLoader;
import com.hf.appliftsdk.android.AppLiftSDK.AppLiftInterstitialType;
import com.hf.appliftsdk.android.AppLiftSDKDelegate.AppliftSdkStatus;
import com.hf.appliftsdk.android.backend.HttpClientHelper;
import com.hf.appliftsdk.android.backend.model.promotions.Game;
import com.hf.appliftsdk.android.backend.model.settings.AppearanceSettings;
import com.hf.appliftsdk.android.broadcast.GameInstalledBroadcastReceiver;
import com.hf.appliftsdk.android.broadcast.OnGameInstalledListener;
import com.hf.appliftsdk.android.database.GameListDatabaseHandler;
import com.hf.appliftsdk.android.errors.InterstitialError;
import com.hf.appliftsdk.android.ui.loaders.DailyGameLoader;
import com.hf.appliftsdk.android.ui.loaders.SettingsLoader;
import com.hf.appliftsdk.android.ui.utils.AnimationHelper;
import com.hf.appliftsdk.android.ui.utils.FontStyle;
import com.hf.appliftsdk.android.utils.ALLog;
import com.hf.appliftsdk.android.utils.ResIdUtil;
import com.hf.appliftsdk.android.utils.Util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class InterstitialActivity extends FragmentActivity implements OnGameInstalledListener {

	private static final String TAG = InterstitialActivity.class.getSimpleName();
	public static final String PARAM_TYPE = "PARAM_TYPE";
	/**
	 * Substring that hasSuchAssetsInBundle searches for inside an image URL.
	 */
	public static final String BUNDLE_SCRATCH_IMAGE_KEY = "neutralrainbow";
	/**
	 * Read from the saved state in onCreate; when it is true the dispatch to a concrete screen is
	 * skipped, so a recreated instance does not launch a second screen.
	 */
	protected static final String CHILD_CREATED = "child_created";

	protected static String mLabelText;
	/**
	 * Static, so a typeface set through setFontTypeFace on any instance is seen by every instance
	 * of this class and its subclasses; the same holds for the label text and font style.
	 */
	protected static Typeface mFontTypeFace;
	protected static FontStyle mFontStyle;

	private GameInstalledBroadcastReceiver mInstalledGameReceiver;
	
	private Bundle mParams;
	protected View mProgress, mNoCon;
	private View mNoData;
	protected ViewGroup mRoot;
	/**
	 * Current loading state; showLoading compares against it and does nothing when asked for the
	 * state it already has.
	 */
	public boolean bShowLoading = false;
	protected boolean bShowNoConnection = false;
	private boolean bShowServerError = false;
	protected AppLiftInterstitialType mInterstitialType;
	protected boolean bAlreadyShownFromResources;
	public GameListDatabaseHandler mGamesDB;
	/**
	 * Taken from the loader singleton when the instance is constructed, so every screen shares one
	 * image loader.
	 */
	protected AppLiftSDK.ALImageLoader mImageLoader = ALImageLoader.getInstance();


    
	/**
	 * The receiver is a shared singleton obtained through getInstance. ACTION_PACKAGE_ADDED
	 * broadcasts carry a package: data URI, so without the "package" scheme the filter would match
	 * none of them. The registered flag is what unregisterInstalledGameReceiver checks later.
	 */
	protected void registerInstalledGameReceiver(){
        mInstalledGameReceiver = GameInstalledBroadcastReceiver.getInstance(this);
        ALLog.d(TAG,"**** Registering game installed broadcast receiver...");
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        intentFilter.addDataScheme("package");
        this.registerReceiver(mInstalledGameReceiver, intentFilter);
        mInstalledGameReceiver.setRegistered(true);
	}
	
	/**
	 * Uses the receiver's own flag rather than a field of this activity, since the receiver
	 * instance is shared. unregisterReceiver throws IllegalArgumentException when the receiver is
	 * not registered with this context; that case is only logged, and the flag is cleared either
	 * way.
	 */
	protected void unregisterInstalledGameReceiver(){
		mInstalledGameReceiver = GameInstalledBroadcastReceiver.getInstance(this);
        if(mInstalledGameReceiver.isRegistered()){
        	ALLog.d(TAG,"**** Un-registering game installed broadcast receiver...");
        	try{
        		this.unregisterReceiver(mInstalledGameReceiver);
        	}catch(IllegalArgumentException e){
        		ALLog.d(TAG,"**** GameInstalledBroadcastReceiver is already un-registered by the system");
        	}	
        	mInstalledGameReceiver.setRegistered(false);
        }else{
        	ALLog.d(TAG,"**** GameInstalledBroadcastReceiver is already un-registered");
        }
	}
	
	/**
	 * The system instantiates activities through this no-argument constructor, so mParams stays
	 * null until onCreate reads the intent extras.
	 */
	public InterstitialActivity(){
	
	}
	/**
	 * Starts nothing, and reports nothing, when the device is offline or the SDK reports
	 * connection latency as too high.
	 */
	public static void startActivity(Context context, Bundle bundle){
		if(AppLiftSDK.isOnline(context) && !AppLiftSDK.isConnectionLatencyTooHigh()){
			Intent intent = new Intent(context, InterstitialActivity.class);
			intent.putExtras(bundle);
			context.startActivity(intent);
		}
	}
	
	/**
	 * Builds a parameter bundle holding only the type, which can then be passed as extras to
	 * startActivity.
	 */
	public InterstitialActivity(AppLiftInterstitialType type){
		super();
		mParams = new Bundle();
		setType(type);
	}
	
	private void addParam(String key, Serializable value){
		mParams.putSerializable(key, value);
	}
	
	/**
	 * Keeps the field and the PARAM_TYPE entry in step, so getInterstitialParams can be used as
	 * intent extras.
	 */
	public void setType(AppLiftInterstitialType type){
		mInterstitialType = type;
		addParam(PARAM_TYPE, type);
	}
	
	private boolean isReversedLandscape(){
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int rotation = display.getRotation();
		boolean reversed = false;
		ALLog.i(TAG, "### Rotation land: " + rotation);
		boolean is720x1280 = Util.is720x1280Fix(this);
		boolean is768x1196 = Util.is768x1196Fix(this);
		if(is720x1280 || is768x1196){
			if(rotation == Surface.ROTATION_90){
				reversed = true;
				ALLog.i(TAG, "### Reversed Landscape: Nexus or SGS3");
			}
			else{
				reversed = false;
				ALLog.i(TAG, "### Generic Landscape: Nexus or SGS3");
			}
		}
		else{
			reversed = rotation == (Util.isTabletByUserAgent(this)?Surface.ROTATION_180:Surface.ROTATION_270);
			ALLog.i(TAG, "### Reversed Landscape: " + reversed);
		}
		return reversed;
	}

	private boolean isReversedPortrait(){
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int rotation = display.getRotation();
		ALLog.i(TAG, "### Rotation port: " + rotation);
		boolean reversed = rotation == (Util.isTabletByUserAgent(this)?Surface.ROTATION_270:Surface.ROTATION_180);
		ALLog.i(TAG, "### Reversed Portrait: " + reversed);
		return reversed;
	}
	
	/**
	 * Orientation follows the host app's display orientation as the SDK reports it.
	 */
	private void requestWantedOrientation(){
		setRequestedOrientation(AppLiftSDK.getHostDisplayOrientation());
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before any content view is set, so this comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// Initialises the SDK on demand, so the activity also works when the host started it
		// before any SDK init.
		if(!AppLiftSDK.isAllInited()){
			AppLiftSDK.initAll(this);
		}
		requestWantedOrientation();
		
		// Extras may be null. In that case initReceivedParams is skipped and mInterstitialType
		// keeps whatever value it already had.
		mParams = getIntent().getExtras();
		// Extras, when present, must contain PARAM_TYPE, since launchProperActivity switches on
		// mInterstitialType.
		if (mParams != null){
			initReceivedParams();
		}		
		if(savedInstanceState == null || !savedInstanceState.getBoolean(CHILD_CREATED)){
			launchProperActivity();
		}
	}

	protected void initReceivedParams(){
		mInterstitialType = (AppLiftInterstitialType) mParams.getSerializable(PARAM_TYPE);
	}
	
	public Bundle getInterstitialParams(){
		return mParams;
	}
	
	/**
	 * Every path through this method ends in finish(), so this activity never stays on screen. The
	 * order matters: offline and all-off exit before any loading starts. Only the all-off case
	 * reports NO_INTERSTITIAL_AVAILABLE; a single switched-off type just finishes.
	 */
	private void launchProperActivity(){
		if (!AppLiftSDK.isOnline(this)){
			ALLog.d(TAG, "Device is offline - cancelling Interstitial start");
			finish();
			return;
		}
		if (!AppearanceSettings.isAnyInterstitialOn()) {
			ALLog.d(TAG, "All of interstitials are OFF - it's nothing to show");
			finish();
			AppLiftSDK.passStatusToDelegate(AppliftSdkStatus.NO_INTERSTITIAL_AVAILABLE, null);
			return;		
        	    
        }
		// Loading started here runs alongside the launched screen; this method does not wait for
		// it.
		if (!DailyGameLoader.wasFirstLoad()) {
			ALLog.d(TAG, "-----------Game loading wasn't started on AppLiftSDK.init(). Starting it now...");
			DailyGameLoader.load(this, false);
		}
		if (!SettingsLoader.wasFirstLoad()) {
    		ALLog.d(TAG, "-----------Settings loading wasn't started on AppLiftSDK.init(). Starting it now...");
    		SettingsLoader.load(this);
    	}

		Intent i = null;
        // Each fixed type checks its own appearance switch before choosing its screen. TYPE_SMART
        // picks from the 3G queue whenever the connection is not WiFi.
        switch(mInterstitialType){
	        case TYPE_GIFTS:
	        	if(!AppearanceSettings.isGiftsOn()){
	        		ALLog.d(TAG, "Switch Off setting is set for Gifts. Aborting srart activity.");
	        		finish();
	        		return;
	        	}
	        	i = new Intent(this, GiftsActivity.class);
	        	break;
	        case TYPE_SCRATCH:
	        	if(!AppearanceSettings.isScratchOn()){
	        		ALLog.d(TAG, "Switch Off setting is set for Scratch. Aborting srart activity.");
	        		finish();
	        		return;
	        	}
	        	
	        	// Only the direct scratch path sets a requesting context here.
	        	AppLiftSDK.setRequestingContext("direct_scratch");
                i = new Intent(this, ScratchActivity.class);
	        	break;
	        case TYPE_GAMES_LIST:
	        	if(!AppearanceSettings.isGLOn()){
	        		ALLog.d(TAG, "Switch Off setting is set for Games List. Aborting srart activity.");
	        		finish();
	        		return;
	        	}
	        	i = new Intent(this, GameListActivity.class);
	        	break;
	        case TYPE_COVER_FLOW:
	        	if(!AppearanceSettings.isCoverFlowOn()){
	        		ALLog.d(TAG, "Switch Off setting is set for Cover Flow. Aborting srart activity.");
	        		finish();
	        		return;
	        	}
	        	i = new Intent(this, CoverFlowActivity.class);
	        	break;
	        case TYPE_SLOT_MACHINE:
	        	if(!AppearanceSettings.isSlotMachineOn()){
	        		ALLog.d(TAG, "Switch Off setting is set for Slot Machine. Aborting srart activity.");
	        		finish();
	        		return;
	        	}
	        	i = new Intent(this, SlotMachineActivity.class);
	        	break;
	        case TYPE_SMART:
	        	i = getRandomActivityIntentNext(!AppLiftSDK.isConnectionWiFi(this));
	        	break;
		} 
        // i stays null when the smart queue yields a format string not handled in
        // getRandomActivityIntentNext; then the activity just finishes.
        if (i != null){
        	startActivity(i);
        }
		finish();
    }

	/**
	 * Each call takes the next format from the queue. Unhandled formats ("cover_flow", "memory",
	 * "lightweight") and formats whose switch is off recurse for a new one. Any other string
	 * returns null. Example: the queue gives "memory", then "games_list" with the games-list
	 * switch on; the first call recurses and the second returns a GameListActivity intent.
	 */
	private Intent getRandomActivityIntentNext(boolean use3G){
		String nextFormat = use3G?AppearanceSettings.getNextRandom3GAdFormat():AppearanceSettings.getNextRandomAdFormat();
		ALLog.d(TAG, (use3G?"Next 3G":"Next") + " random smart format from queue: " + nextFormat);
		Intent intent = null;
		if(nextFormat.equals("cover_flow") ||
		   nextFormat.equals("memory") ||
		   nextFormat.equals("lightweight")){
			ALLog.d(TAG, "Unimplemented random format chosen. Getting new one..");
			intent = getRandomActivityIntentNext(use3G);
		} else if(nextFormat.equals("gift_screen")){
			if(AppearanceSettings.isGiftsOn())
				intent = new Intent(this, GiftsActivity.class);
			else{
				intent = getRandomActivityIntentNext(use3G);
			}
		} else if(nextFormat.equals("direct_scratch")){	
			if(AppearanceSettings.isScratchOn()){
				intent = new Intent(this, ScratchActivity.class);
			}
			else{
				intent = getRandomActivityIntentNext(use3G);
			}
		} else if(nextFormat.equals("games_list")){
			if(AppearanceSettings.isGLOn())
				intent = new Intent(this, GameListActivity.class);
			else{
				intent = getRandomActivityIntentNext(use3G);
			}
		} else if(nextFormat.equals("slot_machine")){			
                if(AppearanceSettings.isSlotMachineOn())
                        intent = new Intent(this, SlotMachineActivity.class);
                else{
                        intent = getRandomActivityIntentNext(use3G);
                }
        }
		return intent;
	}
		
	public void setFontTypeFace(Typeface f){
		mFontTypeFace = f;
	}
	
	public void setFontStyle(FontStyle style){
		mFontStyle = style;
	}
	

	
	
	/**
	 * Reports the close to the delegate with the type before finishing.
	 */
	protected void onCloseIconPressed(final AppLiftInterstitialType type){
		handleBackPressed(type);
		finish();
	}
	
	/**
	 * progress_root must already exist in the content view. The layout params are RelativeLayout
	 * ones, so the top-left rules take effect only when progress_root is a RelativeLayout.
	 * bringToFront keeps the icon above overlays added earlier, such as those from
	 * initInfoIndicators.
	 */
	protected ImageView addCloseButton(final AppLiftInterstitialType type){
		ViewGroup viewGroup;
		View aView = findViewById(ResIdUtil.getResIdByName(this, "progress_root", "id"));
		if(aView instanceof RelativeLayout)
			viewGroup = (RelativeLayout) aView;
		else if(aView instanceof FrameLayout)
			viewGroup = (FrameLayout) aView;
		else
			viewGroup = (LinearLayout) aView;
		ImageView closeIcon = new ImageView(this);
		closeIcon.setImageResource(ResIdUtil.getResIdByName(this, "al_close_icon", "drawable"));
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);		
		closeIcon.setLayoutParams(layoutParams);
		viewGroup.addView(closeIcon);
		closeIcon.bringToFront();
		closeIcon.requestLayout();
		closeIcon.invalidate();
		closeIcon.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onCloseIconPressed(type);
			}
		});
		return closeIcon;
	}
	
	/**
	 * Needs a content view containing progress_root. mNoCon and mNoData are separate inflations of
	 * the same layout, so no-connection and server-error share one view while no-data has its own.
	 * Views added later draw above earlier ones. At the end exactly one of loading or
	 * no-connection is shown, chosen by connectivity.
	 */
	public void initInfoIndicators(){
        ALLog.d(TAG, "Initing info indicators...");
			View aView = findViewById(ResIdUtil.getResIdByName(this, "progress_root", "id"));
			if(aView instanceof RelativeLayout)
				mRoot = (RelativeLayout) aView;
			else if(aView instanceof FrameLayout)
				mRoot = (FrameLayout) aView;
			else if(aView instanceof LinearLayout)
				mRoot = (LinearLayout) aView;
	        mProgress = getLayoutInflater().inflate(ResIdUtil.getResIdByName(this, "al_progress_view", "layout"), null);
	        mProgress.setFocusable(true);
	        mProgress.setFocusableInTouchMode(true);
	        mNoCon = getLayoutInflater().inflate(ResIdUtil.getResIdByName(this, "al_no_data_view", "layout"), null);
	        mNoCon.setVisibility(View.GONE);
	        mNoData = getLayoutInflater().inflate(ResIdUtil.getResIdByName(this, "al_no_data_view", "layout"), null);
	        mNoData.setVisibility(View.GONE);
	        // One params object serves all three overlays, each filling the root.
	        RelativeLayout.LayoutParams artParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	        artParams.addRule(RelativeLayout.CENTER_IN_PARENT);
	        mRoot.addView(mProgress, artParams);
	        mRoot.addView(mNoCon, artParams);
	        mRoot.addView(mNoData, artParams);
		
        
            if (!AppLiftSDK.isOnline(this)) {
        		showLoading(false, false);
        		showNoConnection(true);
        	} else {
        		showNoConnection(false);
        		showLoading(true, false);
        	}        
	}
	
	/**
	 * Showing loading also hides no-connection, and showNoConnection(true) hides loading. Both set
	 * their flag before the cross call, so the pair never recurses more than one level. Example:
	 * with loading shown, showNoConnection(true) calls showLoading(false, false), which only fades
	 * out the progress view. The transparent flag picks a translucent grey background instead of
	 * the opaque one.
	 */
	public void showLoading(boolean show, boolean transparent){
		if(bShowLoading != show){
			if(show){
				int colorID	= transparent ? ResIdUtil.getResIdByName(this, "al_global_light_grey_transparent", "color") : ResIdUtil.getResIdByName(this, "al_background", "color");
					mProgress.setBackgroundColor(getResources().getColor(colorID));
			}
			bShowLoading = show;
			if(mProgress != null){
				if(show){
					AnimationHelper.fadeIn(mProgress, 0);
					mProgress.setVisibility(View.VISIBLE);
					showNoConnection(false);
				}else
					AnimationHelper.fadeOut(mProgress);
			}
		}
	}
	
	/**
	 * The text is reset on every change because this view is also used for the server-error
	 * message.
	 */
	public void showNoConnection(boolean show){
		if(bShowNoConnection != show){
			bShowNoConnection = show;
			if(mNoCon != null){
				TextView tv = ((TextView)mNoCon.findViewById(ResIdUtil.getResIdByName(this, "no_data_text", "id")));
				tv.setText(ResIdUtil.getResIdByName(this, "al_base_no_connection", "string"));
					if(show){
						AnimationHelper.fadeIn(mNoCon, 0);
						mNoCon.setVisibility(View.VISIBLE);
						showLoading(false, false);
					}else
						AnimationHelper.fadeOut(mNoCon);
			}		
		}		
	}
	/**
	 * Keeps its own flag, so showing a server error leaves bShowNoConnection unchanged even though
	 * both use mNoCon. When mNoCon is null it falls back to showNoConnection(true).
	 */
	public void showServerError(boolean show){
		if(bShowServerError != show){
			bShowServerError = show;
			if(mNoCon == null){
				showNoConnection(true);
			}else{
				TextView tv = ((TextView)mNoCon.findViewById(ResIdUtil.getResIdByName(this, "no_data_text", "id")));
				tv.setText(ResIdUtil.getResIdByName(this, "al_base_server_error", "string"));
				if(show){
					AnimationHelper.fadeIn(mNoCon, 0);
					mNoCon.setVisibility(View.VISIBLE);
				}else{
					AnimationHelper.fadeOut(mNoCon);
				}
			}			
		}		
	}
	
	/**
	 * Has no state flag, so each call rewrites the texts and runs the fade again. The subtext is
	 * cleared to an empty string.
	 */
	public void showNoData(boolean show){
		if(mNoData != null){
			TextView tv = ((TextView)mNoData.findViewById(ResIdUtil.getResIdByName(this, "no_data_text", "id")));
			tv.setText(ResIdUtil.getResIdByName(this, "al_base_no_data", "string"));
			tv = ((TextView)mNoData.findViewById(ResIdUtil.getResIdByName(this, "no_data_subtext", "id")));
			tv.setText("");		
			if(show){
				AnimationHelper.fadeIn(mNoData, 0);
				mNoData.setVisibility(View.VISIBLE);
			}else{
				AnimationHelper.fadeOut(mNoData);
			}			
		}		
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Reapplies the host orientation on every configuration change.
		requestWantedOrientation();
	}	
	
	@Override
	protected void onDestroy() {
		ALLog.d(TAG, "--- onDestroy()");
		// Sent on every destroy with no details, including the dispatcher instance that finishes
		// right after launching a screen. A close through handleBackPressed therefore yields two
		// CLOSED statuses, the first carrying the type.
		AppLiftSDK.passStatusToDelegate(AppliftSdkStatus.CLOSED,null);
		super.onDestroy();	
	}
	
	/**
	 * type must be non-null, since its enum name is stored in the map, for example "TYPE_GIFTS".
	 * Latency is checked again only while online.
	 */
	protected void handleBackPressed(AppLiftInterstitialType type){
		Map<String,String> map = new HashMap<String,String>();
		map.put(AppLiftSDK.INTERSTITIAL_HAS_BEEN_CLOSED_KEY, type.name());
		AppLiftSDK.passStatusToDelegate(AppliftSdkStatus.CLOSED,map);
	    if(AppLiftSDK.isOnline(this))
	    	HttpClientHelper.checkLatency(this);

	}
	/**
	 * ERR_NO_CONN maps to no-connection, ERR_NO_DATA to no-data, and any other type to server-error.
	 * The message is forwarded to the delegate only when it is non-empty.
	 */
	public void handleError(InterstitialError error){
		String msg = error.getErrorMessage();
		ALLog.d(TAG, "Handling error : "+msg);
		switch(error.getErrorType()){
		case InterstitialError.ERR_NO_CONN: 
			showNoConnection(true); 			
			break;
		case InterstitialError.ERR_NO_DATA: 
			showNoData(true);			
			break;
		case InterstitialError.ERR_DATA_ERROR: 
			showServerError(true); 
			break;
		
		
		default: showServerError(true);
		}
		
		if(!TextUtils.isEmpty(msg)){
			AppLiftSDK.passErrorEventToDelegate(msg);		
		}
	}
	
	/**
	 * Matching uses the exact, case-sensitive display name from the database, not the package
	 * name. The database handle is opened on demand.
	 */
	private boolean isAppLiftGame(String appName) {
        initGamesDB();
        ArrayList<Game> installedGames = mGamesDB.getGames(false, false);

        for (Game game : installedGames) {
            if(appName.equals(game.getName())){
                return true;
            }
        }
        return false;
    }

    @Override
    public void onGameInstalled(String packageName, final String appName, final Context context) {
        ALLog.d(TAG, "----Game installed: " + appName + " | " + packageName);
        if (isAppLiftGame(appName)) {
            showGameInstalledDialog(packageName, context);
        }
    }

    /**
     * Only the positive button acts, and both buttons close the dialog. getLaunchIntentForPackage
     * returns null for a package with no launcher activity; then nothing is started.
     */
    private void showGameInstalledDialog(final String packageName, Context context) {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);
                        if (intent != null) {
                            startActivity(intent);
                        }
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage("The download is finished. Do you want to open your freshly downloaded game?").setPositiveButton("Yes", dialogClickListener)
                .setNegativeButton("No", dialogClickListener).show();
    }


	//redefine in inherited classes (if you want so)
	protected boolean shouldFetchImageFromRes(String portUrl, String landUrl){return false;}
	
	/**
	 * Fetched once per instance from the handler singleton and reused after that.
	 */
	public void initGamesDB(){
		if(mGamesDB == null){
			mGamesDB = GameListDatabaseHandler.getInstance(this);
		}
	}

	/**
	 * url must be non-null. The check is a plain substring search, so the key may appear anywhere
	 * in the URL.
	 */
	public boolean hasSuchAssetsInBundle(String url){
		return url.indexOf(InterstitialActivity.BUNDLE_SCRATCH_IMAGE_KEY)>=0;
	}	
}
