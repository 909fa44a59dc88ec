/*
 * Serves as the SDK's static entry point and shared state holder. init stores the delegate, then
 * runs initAll to build the app token, preferences, image loader, display metrics and orientation.
 * It then writes host package info and credentials into one private SharedPreferences file and,
 * when a network is available, starts a latency check plus the settings and daily-game loads. The
 * Prefs holder backs every URL, credential and timestamp accessor, so Prefs.initPrefs must run
 * first, through initAll or clearImageLoaderCache; otherwise those accessors hit a null mPrefs.
 * Status changes go to the registered delegate, or through UnitySendMessage when no delegate is
 * set, and game lists flow through GameListLoadHelper.
 */
package com.hf.appliftsdk.android;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.hf.appliftsdk.android.backend.HttpClientHelper;
import com.hf.appliftsdk.android.backend.model.promotions.Game;
import com.hf.appliftsdk.android.backend.model.settings.AssetsHandler;
import com.hf.appliftsdk.android.backend.model.settings.ColorSettings;
import com.hf.appliftsdk.android.backend.model.settings.TextSettings;
import com.hf.appliftsdk.android.database.GameListDatabaseHandler;
import com.hf.appliftsdk.android.errors.InterstitialError;
import com.hf.appliftsdk.android.ui.InterstitialActivity;
import com.hf.appliftsdk.android.ui.loaders.DailyGameLoader;
import com.hf.appliftsdk.android.ui.loaders.GamesListLoadListener;
import com.hf.appliftsdk.android.ui.loaders.GamesListLoader;
import com.hf.appliftsdk.android.ui.loaders.PlatformDependentTask;
import com.hf.appliftsdk.android.ui.loaders.SettingsLoader;
import com.hf.appliftsdk.android.ui.utils.AnimationHelper;
import com.hf.appliftsdk.android.utils.ALLog;
import com.hf.appliftsdk.android.utils.Util;
import com.nostra13.universalimageloader.cache.disc.DiscCacheAware;
import com.nostra13.universalimageloader.cache.disc.impl.LimitedAgeDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.MemoryCacheAware;
import com.nostra13.universalimageloader.cache.memory.impl.LRULimitedMemoryCache;
import com.nostra13.universalimageloader.cache.memory.impl.LimitedAgeMemoryCache;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Every member is static, so the fields below are process-wide and keep their values for as long
 * as the process lives, across activities.
 */
public class AppLiftSDK {
    
    private static final String TAG = AppLiftSDK.class.getSimpleName();
    public static final String VERSION_BASE = "1.2.25";
    public static final String VERSION = "V1" + " (" + VERSION_BASE + ")";
    /**
     * Receiver method names used only on the Unity path of passStatusToDelegate. The succeed name
     * is used for AD_SHOWN and CLOSED, and the failed name for every other status.
     */
    public static final String UNITY_RECEIVER_SUCCEED = "OnRequestSucceeded";
    public static final String UNITY_RECEIVER_FAILED = "OnRequestFailed";
    public static final String UNITY_GAME_OBJECT = "SDKCamera";
    
    public static final String INTERSTITIAL_HAS_BEEN_CLOSED_KEY = "closed_interstitial_key";

    /**
     * When this is null, passStatusToDelegate falls back to Unity messaging and
     * setConnectionLatencyTooHigh sends nothing. It is assigned first in init so that the network
     * check inside init can already report to it.
     */
    public static AppLiftSDKDelegate mDelegate;
    
    private static PackageInfo pInfo;
    private static String mAppToken;
    /**
     * Both identifiers are read lazily by their getters and cached here; a null value means not
     * read yet, or the platform returned null.
     */
    private static String mMacAddress;
    private static String mImei;
    private static DisplayMetrics mDisplayMetrics;
    /**
     * Filled once by initHostDisplayOrientation during initAll. It stays 0 until then and does not
     * follow later rotations.
     */
    private static int mHostDisplayOrientation;
    private static boolean isAllInited;
    private static boolean isConnectionLatencyHigh;
    /**
     * Returned by getRequestingContext until a caller replaces it through setRequestingContext.
     */
    private static String mRequestingContext = "direct_scratch";

    /**
     * Created lazily by whichever of loadGamesList or overrideGameListLoadListener runs first.
     * Both then share the same instance, so the listener override and the loads meet in one
     * object.
     */
    private static GameListLoadHelper mGamesLoadHelper;

    public enum AppLiftInterstitialType {
        TYPE_GIFTS, TYPE_SCRATCH, TYPE_GAMES_LIST, TYPE_COVER_FLOW, TYPE_SLOT_MACHINE, TYPE_SMART
    };

    public static final String GAME_ID_KEY = "game_id";
    public static final String NETWORK_ERROR_KEY = "network_error_key";
    
    /**
     * Tells if AppLiftSDK has been initialized with init(..) method
     * 
     * @return
     */
    public static boolean isAllInited() {
        return AppLiftSDK.isAllInited;
    }

    /**
     * Gets SDK version number along its short name e.g., "AppLift SDK V1 (1.2.25)"
     * 
     * @return
     */
    public static String getSDKVersionText() {
        return "AppLift SDK " + AppLiftSDK.VERSION;
    }

    /**
     * Each of these getters returns one fixed enum constant, giving callers a method form of the
     * values.
     */
    public static AppLiftInterstitialType getInterstitialTypeGifts() {
        return AppLiftInterstitialType.TYPE_GIFTS;
    }

    public static AppLiftInterstitialType getInterstitialTypeScratch() {
        return AppLiftInterstitialType.TYPE_SCRATCH;
    }

    public static AppLiftInterstitialType getInterstitialTypeGameList() {
        return AppLiftInterstitialType.TYPE_GAMES_LIST;
    }

    public static AppLiftInterstitialType getInterstitialTypeCoverFlow() {
        return AppLiftInterstitialType.TYPE_COVER_FLOW;
    }

    public static AppLiftInterstitialType getInterstitialTypeSlotMachine() {
        return AppLiftInterstitialType.TYPE_SLOT_MACHINE;
    }

    public static AppLiftInterstitialType getInterstitialTypeSmart() {
        return AppLiftInterstitialType.TYPE_SMART;
    }

    /**
     * The returned delegate ignores every status. Registering it makes passStatusToDelegate skip
     * the Unity path entirely.
     */
    public static AppLiftSDKDelegate getEmptyAppLiftSDKDelegate() {
    	return new AppLiftSDKDelegate() {
			@Override
			public void didChangeStatus(AppliftSdkStatus status,
					Map<String, String> data) {}
		};
    }

    /**
     * Inits AppLiftSDK and ImageLoader; when online, starts loading settings and the daily game
     * 
     * @param context
     * @param delegate
     * @param appid
     * @param secret
     */
    public static void init(Context context, AppLiftSDKDelegate delegate, String appid, String secret) {
        ALLog.d(TAG, "AppLift SDK init");
        AppLiftSDK.mDelegate = delegate;
        // initAll must precede the next calls because it sets up Prefs, which initHostAppValues,
        // setAppId and setAppSecret write through.
        AppLiftSDK.initAll(context);
        AppLiftSDK.initHostAppValues(context);
        AppLiftSDK.setAppId(appid);
        AppLiftSDK.setAppSecret(secret);
        // When offline, isOnline itself reports ERROR_NETWORK to the delegate and none of the
        // three loads start; credentials are still stored.
        if (AppLiftSDK.isOnline(context)) {
            HttpClientHelper.checkLatency(context);
            SettingsLoader.load(context);
            DailyGameLoader.load(context, false);
        }
    }
    
	/**
     * It inits all required components like ImageLoader, prefs etc.
     * 
     * @param cnt
     */
    public static void initAll(Context cnt) {
        // The token is Util.SHA1 applied to the package name concatenated directly with the
        // ANDROID_ID string.
        AppLiftSDK.mAppToken = Util.SHA1(cnt.getPackageName() + 
                Settings.Secure.getString(cnt.getContentResolver(), Settings.Secure.ANDROID_ID));
        // Prefs is initialized before the remaining steps; init relies on it afterwards for its
        // preference writes.
        AppLiftSDK.Prefs.initPrefs(cnt);
        AppLiftSDK.initAnimationHelper(cnt);
        // initImageLoader already needs the display density for list icon corners, but
        // getDisplayDensityValue fills the metrics lazily, so running before initDisplayMetrics
        // works.
        AppLiftSDK.initImageLoader(cnt);
        AppLiftSDK.initDisplayMetrics(cnt);
        AppLiftSDK.initHostDisplayOrientation(cnt);
        ColorSettings.init(cnt);
        TextSettings.init(cnt);
        
        // Set only after every step above returns, so an exception in any of them leaves the flag
        // false.
        AppLiftSDK.isAllInited = true;
    }

    public static InterstitialActivity getInterstitialActivity(AppLiftInterstitialType type) {
        // A new activity object is built on each call; nothing here caches or reuses it.
        return new InterstitialActivity(type);
    }

    /*
     * AppLiftSDK own shared preferences for accessing in UI thread for
     * downloaded ad materials uris
     */
    private static final String PREFS_ATTRIBUTION_PREFERENCES = "com.hf.appliftsdk.android.applift";
    
    /*
     * Holds last time of full settigs update
     */
    private static final String PREFS_LAST_SETTINGS_UPDATE_KEY = "last_settings_update_time";

    /*
     * current settings info about current game (URLs, ID, etc.)
     */
    private static final String PREFS_HOST_APP_VERSION_KEY = "host_app_version";
    private static final String PREFS_HOST_APP_PACKAGE_NAME_KEY = "host_app_package_name";
    private static final String PREFS_HOST_APP_FULL_SCREEN_KEY = "host_app_full_screen";
    private static final String PREFS_APP_ID_KEY = "app_id";
    private static final String PREFS_APP_SECRET_KEY = "ap_secret";

    /*
     * Interval after which settings are updated
     */
    private static final int DAY_HOURS_IN_MILLIS = 24 * 60 * 60 * 1000;

    private static final String PREFS_ALL_ASSETS_CACHED_KEY = "all_assets_cached";

    /*
     * URI keys for all shown images in app
     */
    private static final String PREFS_SCRATCH_PORTR_URI_KEY = "scratch_port";
    private static final String PREFS_SCRATCH_LAND_URI_KEY = "scratch_land";
    private static final String PREFS_GIFTS_LAND_URI_KEY = "gifts_land";

    private static final String PREFS_GIFTS_PORTR_URI_KEY = "gifts_port";
    private static final String PREFS_GL_BACKGND_PORT_URI_KEY = "gl_backgnd_port";
    private static final String PREFS_GL_BACKGND_LAND_URI_KEY = "gl_backgnd_land";
    private static final String PREFS_GL_HEADER_LOGO_PORT_URI_KEY = "gl_header_ALLogo_port";
    private static final String PREFS_GL_HEADER_LOGO_LAND_URI_KEY = "gl_header_ALLogo_land";

    /**
     * The image memory cache receives maxMemory / 8; for example, a 64 MB heap limit yields an 8
     * MB cache.
     */
    private static final int MEMCACHE_DIVIDER = 8;


    /**
     * Wraps the SDK's single private preferences file. Each setter creates a fresh editor and
     * calls commit(), which writes synchronously on the calling thread; the boolean result of
     * commit is ignored. All methods need initPrefs to have run.
     */
    public static class Prefs {
        private static SharedPreferences mPrefs;

        public static void initPrefs(Context context) {
            Prefs.mPrefs = context.getSharedPreferences(
                    PREFS_ATTRIBUTION_PREFERENCES, Context.MODE_PRIVATE);
        }

        public static SharedPreferences.Editor getEditor() {
            return mPrefs.edit();
        }

        public static void setSetting(String key, String value) {
            Prefs.getEditor().putString(key, value).commit();
        }

        public static String getSetting(String key, String defaultValue) {
            return Prefs.mPrefs.getString(key, defaultValue);
        }

        public static void setSettingLong(String key, long value) {
            Prefs.getEditor().putLong(key, value).commit();
        }

        /**
         * Returns a boxed Long, which getLastSettingsUpdateTime unboxes into its primitive result.
         */
        public static Long getSettingLong(String key, long defaultValue) {
            return Prefs.mPrefs.getLong(key, defaultValue);
        }

        public static void setSettingInt(String key, int value) {
            Prefs.getEditor().putInt(key, value).commit();
        }

        public static int getSettingInt(String key, int defaultValue) {
            return Prefs.mPrefs.getInt(key, defaultValue);
        }

        public static void setSettingBool(String key, boolean value) {
            Prefs.getEditor().putBoolean(key, value).commit();
        }

        public static boolean getSettingBool(String key, boolean defaultValue) {
            return Prefs.mPrefs.getBoolean(key, defaultValue);
        }
    }

    public static String getAndroidId(Context context) {
        // Read fresh on every call; unlike the IMEI and MAC address, this value is not cached.
        return Settings.Secure
                .getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getIMEI(Context context) {
        if (mImei == null) {
            // Needs the phone-state permission; without it the platform throws a SecurityException
            // here.
            TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            // A null device id leaves mImei null, so the next call queries the TelephonyManager
            // again.
            if (tm.getDeviceId() != null)
                mImei = tm.getDeviceId();
        }
        return mImei;
    }

    public static String getMacAddress(Context context) {
        if (mMacAddress == null) {
            WifiManager wifiMan = (WifiManager) context
                    .getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInf = wifiMan.getConnectionInfo();
            // Whatever getConnectionInfo reports is cached. A null result is not kept, so the next
            // call asks again.
            mMacAddress = wifiInf.getMacAddress();
        }
        return mMacAddress;
    }

    /***
     * Method that returns false only if the active network connection is mobile;
     * always true on an emulator
     * 
     * @param context
     *            Application context
     */
    public static boolean isConnectionWiFi(Context context) {
    	// Starts as true and only an active TYPE_MOBILE network turns it false. Other types such
    	// as Ethernet also keep true; for example, a phone on cellular data returns false and the
    	// same phone on Wi-Fi returns true.
    	boolean isWiFi = true;
    	if (!isEmulator()) {
    
	        
	        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	        NetworkInfo info = cm.getActiveNetworkInfo();
	        // No active network is not a mobile one, so the result stays true.
	        final int netType = info == null ? -1 : info.getType();
	        if (netType == ConnectivityManager.TYPE_WIFI) {
	            isWiFi = true;
	        } else if (netType == ConnectivityManager.TYPE_MOBILE) {
	            isWiFi = false;
	        }
        }
        return isWiFi;
    }
    
    public static boolean isEmulator() {
    	// True whenever Build.FINGERPRINT contains "generic" anywhere, for example a fingerprint
    	// beginning "generic/sdk".
    	return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.contains("generic"); 
    }
    
    /**
     * @return True if and only if the SD memory card is present, writable and not in use by USB mass storage
     */
    public static boolean isSDMounted() {
    	return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    private static void initAnimationHelper(Context context) {
        AnimationHelper.setContext(context);
    }

    private static void initHostAppValues(Context context) {
        try {
            // On success, the package name and versionName are stored for getHostAppPackageName
            // and getHostAppVersion. On NameNotFoundException only a log line is written, and any
            // earlier stored values remain.
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            Prefs.setSetting(PREFS_HOST_APP_PACKAGE_NAME_KEY, pInfo.packageName);
            Prefs.setSetting(PREFS_HOST_APP_VERSION_KEY, pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            ALLog.e(TAG, "Error getting package info.");
        }
    }

    private static void initDisplayMetrics(Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        // The metrics are captured once, for the orientation at the time of the call. Getters
        // refill them only while the field is null, so width and height do not swap after
        // rotation.
        mDisplayMetrics = new DisplayMetrics();
        display.getMetrics(mDisplayMetrics);
    }
    
    /**
     * String presentation of mapping {@link #getDisplayDensityValue(Context)} density categories  
     * @param context 
     * @return String representation of UI screen density
     */
    public static String getDisplayDensityString(Context context) {
        String dpi = "xhdpi";
        // Values outside the five listed cases fall back to "xhdpi"; for example, 480 dpi also
        // yields "xhdpi".
        switch (getDisplayDensityValue(context)) {
        case DisplayMetrics.DENSITY_LOW:
            dpi = "ldpi";
            break;
        case DisplayMetrics.DENSITY_MEDIUM:
        	dpi = "mdpi";
            break;
        case DisplayMetrics.DENSITY_HIGH:
        	dpi = "hdpi";
        	break;
        case DisplayMetrics.DENSITY_TV:
        	dpi = "tvdpi";
        	break;
        case DisplayMetrics.DENSITY_XHIGH:
        	dpi = "xhdpi";
        	break;
        }
        
        return dpi;
    }
    
    /**
	 * Method analyzes if current loaded display type is XLarge, which for example is used in tablets
	 * @param context Application context
	 * @return True if UI is rendered on device with XLarge screen mode
	 */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public static boolean isDisplayXLarge(Context context) {
		boolean isXLarge = false;
		// On platforms older than Gingerbread the result is always false.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			isXLarge = (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
		}
		return isXLarge;
	}
    
    public static boolean isDisplayTV(Context context) {
    	// True only when densityDpi equals DisplayMetrics.DENSITY_TV exactly.
    	return AppLiftSDK.getDisplayDensityString(context).equals("tvdpi");
    }
    
    public static int getDisplayDensityValue(Context context) {
        if (mDisplayMetrics == null) {
            initDisplayMetrics(context);
        }
        return mDisplayMetrics.densityDpi;
    }
    
    public static float getDisplayDensityCoeff(Context context) {
    	// The ratio to the 160 dpi baseline; for example, 240 dpi gives 1.5 and 320 dpi gives 2.0.
    	return (float) getDisplayDensityValue(context) / DisplayMetrics.DENSITY_DEFAULT;
    }

    public static int getDisplayWidth(Context context) {
        if (mDisplayMetrics == null) {
            initDisplayMetrics(context);
        }
        return mDisplayMetrics.widthPixels;
    }

    public static int getDisplayHeight(Context context) {
        if (mDisplayMetrics == null) {
            initDisplayMetrics(context);
        }
        return mDisplayMetrics.heightPixels;
    }

    public static void initHostDisplayOrientation(Context c) {
        mHostDisplayOrientation = Util.getScreenOrientation(c);
    }

    public static int getHostDisplayOrientation() {
        return mHostDisplayOrientation;
    }
    
    private static boolean isTimeToUpdateSettings() {
        final long lastTime = getLastSettingsUpdateTime();
        // -1 is the default returned when no update time has ever been stored, so a first run
        // always updates. Otherwise it is due once at least 86,400,000 ms have passed; for
        // example, lastTime 1,000,000 and now 87,400,000 give exactly 86,400,000, which returns
        // true.
        return (lastTime == -1) || ((System.currentTimeMillis() - lastTime) >= DAY_HOURS_IN_MILLIS);
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static boolean isHostPortraitNow() {
        // Uses the orientation cached during initAll, not the current one.
        return checkIfOrientationIsPortraitOrLandscape(getHostDisplayOrientation());
    }
    
    @SuppressLint("InlinedApi")   // For SCREEN_ORIENTATION_REVERSE_PORTRAIT
	public static boolean checkIfOrientationIsPortraitOrLandscape(int orientation) {
    	boolean isPortrait = false;
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            // True for the value 1 (Configuration.ORIENTATION_PORTRAIT) or 9
            // (ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT). Both branches test the same
            // pair, so 2 gives false on any SDK level.
            isPortrait = ((orientation == Configuration.ORIENTATION_PORTRAIT) || (orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT));
    	} else {
    		isPortrait = ((orientation == Configuration.ORIENTATION_PORTRAIT) || (orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT));
    	}
    		
        return isPortrait;
    }

    public static String getLocale() {
        return Locale.getDefault().toString();
    }

    public static String getLanguage() {
        // Takes the first two characters of the locale string; for example, "en_US" gives "en".
        return Locale.getDefault().toString().substring(0, 2);
    }

    public static String getHostAppVersion() {
        // Returns "" when initHostAppValues has never stored a version.
        return Prefs.getSetting(PREFS_HOST_APP_VERSION_KEY, "");
    }

    public static String getHostAppPackageName() {
        return Prefs.getSetting(PREFS_HOST_APP_PACKAGE_NAME_KEY, "");
    }

    public static boolean isHostAppFullScreen() {
        return Prefs.getSettingBool(PREFS_HOST_APP_FULL_SCREEN_KEY, false);
    }

    private static int getListIconCornerRadius(Context context) {
        // The 12-pixel base radius is scaled by density and truncated. At 240 dpi this gives 12 *
        // 1.5 = 18, and at 213 dpi it gives 12 * 1.33125 = 15.975, which truncates to 15.
        return (int) (LIST_ICONS_CORNERS_ROUNDING * getDisplayDensityCoeff(context));
    }

    /**
     * Keeps its own instance apart from the library's ImageLoader.getInstance(), so
     * initImageLoader configures only the SDK's loader.
     */
    public static class ALImageLoader extends ImageLoader {

        private static volatile ALImageLoader instance;

        /**
         * Returns singleton class instance
         */
        public static ALImageLoader getInstance() {
            // Double-checked locking on a volatile field. Only the first caller inside the lock
            // creates the instance, and later callers skip the lock.
            if (instance == null) {
                synchronized (ALImageLoader.class) {
                    if (instance == null) {
                        instance = new ALImageLoader();
                    }
                }
            }

            return instance;
        }
    }


    /**
     * Constants
     */
    private static final int IMAGE_CACHE_MAX_AGE = 24 * 60 * 60;
    
    /**
     * Rounding corners radius, used while creating {@link RoundedBitmapDisplayer} for list displaying fields
     */
    private static final int LIST_ICONS_CORNERS_ROUNDING = 12;

    /**
     * Applies a fade-in animation when a Bitmap is loaded from the disc or the network. The Bitmap is already in the
     * memory cache when it is loaded from memory.
     */
    public static final FadeInBitmapDisplayer DEFAULT_FADE_IN_DISPLAYER = new FadeInBitmapDisplayer(300);
	
	/**
	 * Shared options for {@link ALImageLoader} instance
	 */
	public static DisplayImageOptions DISPLAY_IMAGE_OPTIONS;
	/**
	 * These options objects stay null until initImageLoader assigns them, so any image display
	 * before initAll has no options.
	 */
	public static DisplayImageOptions DISPLAY_SCRATCH_OPTIONS;
	public static DisplayImageOptions DISPLAY_LIST_IMAGES_OPTIONS;
	public static DisplayImageOptions DISPLAY_LIST_HEADER_OPTIONS;
	
    /**
     * Init AppLift's own ImageLoader singleton
     * 
     * @param context
     */
    public static void initImageLoader(Context context) {
        // The cache size is computed from the VM heap limit, not from currently free memory.
        final int memoryCacheSize = (int) (Runtime.getRuntime().maxMemory() / MEMCACHE_DIVIDER);
        // This one flag selects disc or memory caching, both for the loader configuration and for
        // each options object built below.
        final boolean onSD = isSDMounted();

        MemoryCacheAware<String, Bitmap> memoryCacheCore;
        // From Gingerbread onward LruMemoryCache is used; earlier levels use
        // LRULimitedMemoryCache. Either is then wrapped in the age limit below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            memoryCacheCore = new LruMemoryCache(memoryCacheSize);
        } else {
            memoryCacheCore = new LRULimitedMemoryCache(
                    memoryCacheSize);
        }
        final File cacheDir = StorageUtils.getCacheDirectory(context);
        // IMAGE_CACHE_MAX_AGE is 24 * 60 * 60 = 86400 s, so cached images expire after one day.
        final MemoryCacheAware<String, Bitmap> memoryCache = new LimitedAgeMemoryCache<String, Bitmap>(
                memoryCacheCore, IMAGE_CACHE_MAX_AGE);
        final DiscCacheAware discCache = new LimitedAgeDiscCache(cacheDir,
                IMAGE_CACHE_MAX_AGE);

        // Loader threads run one step below normal priority. LIFO order serves the newest requests
        // first, and each image is kept in memory at a single size.
        ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(
                context).threadPriority(Thread.NORM_PRIORITY - 1)
                .denyCacheImageMultipleSizesInMemory()
                .discCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO).enableLogging();

        // With external storage mounted only the age-limited disc cache is set on the builder;
        // otherwise only the age-limited memory cache is.
        if (onSD) {
            builder.discCache(discCache);
        } else {
            builder.memoryCache(memoryCache);
        }

        ImageLoaderConfiguration config = builder.build();
        ALImageLoader.getInstance().init(config);
        
        // One builder is reused. build() produces a separate options object, so the later ALPHA_8
        // change affects only the scratch options.
        final DisplayImageOptions.Builder dBuilder = new DisplayImageOptions.Builder();
        dBuilder.displayer(DEFAULT_FADE_IN_DISPLAYER);
        dBuilder.bitmapConfig(Bitmap.Config.RGB_565);
        dBuilder.imageScaleType(ImageScaleType.EXACTLY_STRETCHED);
        
        if (onSD) {
            dBuilder.cacheOnDisc();
        } else {
            dBuilder.cacheInMemory();
        }
        
        AppLiftSDK.DISPLAY_IMAGE_OPTIONS = dBuilder.build();
        
        /**
         * Scratch image option
         */
        dBuilder.bitmapConfig(Bitmap.Config.ALPHA_8);
        AppLiftSDK.DISPLAY_SCRATCH_OPTIONS = dBuilder.build();
        
        /**
         * Interstitials' list images options
         */
        final DisplayImageOptions.Builder dListBuilder = new DisplayImageOptions.Builder();
        // List images use rounded corners whose radius depends on density, instead of the fade-in
        // displayer.
        dListBuilder.displayer(new RoundedBitmapDisplayer(getListIconCornerRadius(context)));
        dListBuilder.bitmapConfig(Bitmap.Config.RGB_565);
        dListBuilder.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2);
        
        if (onSD) {
            dListBuilder.cacheOnDisc();
        } else {
            dListBuilder.cacheInMemory();
        }
        
        AppLiftSDK.DISPLAY_LIST_IMAGES_OPTIONS = dListBuilder.build();
        
        /**
         * Interstitials' list header image options
         */
        dListBuilder.imageScaleType(ImageScaleType.EXACTLY);
        AppLiftSDK.DISPLAY_LIST_HEADER_OPTIONS = dListBuilder.build();
    }

    public static void clearImageLoaderCache(Context context) {
    	// The catch covers the loader not being initialized yet. In that case the preference reset
    	// below still runs.
    	try {
	        ALImageLoader.getInstance().clearDiscCache();
	        ALImageLoader.getInstance().clearMemoryCache();
    	} catch (IllegalStateException e) {}
        
        // Prefs is re-initialized here so the reset works even when called before init.
        AppLiftSDK.Prefs.initPrefs(context);
        
        // All eight asset URLs are blanked and the cached flag is cleared, so each URL getter then
        // returns "".
        AppLiftSDK.setPortraitScratchUrl("");
        AppLiftSDK.setLandScratchUrl("");
        AppLiftSDK.setPortraitGiftsUrl("");
        AppLiftSDK.setLandGiftsUrl("");
        AppLiftSDK.setGLLandBackgndUrl("");
        AppLiftSDK.setGLPortraitBackgndUrl("");
        AppLiftSDK.setGLLandHeaderLogoUrl("");
        AppLiftSDK.setGLPortraitHeaderLogoUrl("");
        
        AppLiftSDK.setAllAssetsCached(false);
    }

    /**
     * Each URL setter and getter pair below maps to one preference key. The getters return "" when
     * nothing has been stored.
     */
    public static void setGLPortraitHeaderLogoUrl(String uri) {
        Prefs.setSetting(PREFS_GL_HEADER_LOGO_PORT_URI_KEY, uri);
    }

    public static void setGLLandHeaderLogoUrl(String uri) {
        Prefs.setSetting(PREFS_GL_HEADER_LOGO_LAND_URI_KEY, uri);
    }

    public static String getGLLandHeaderLogoUrl() {
        return Prefs.getSetting(PREFS_GL_HEADER_LOGO_LAND_URI_KEY, "");
    }

    public static String getGLPortraitHeaderLogoUrl() {
        return Prefs.getSetting(PREFS_GL_HEADER_LOGO_PORT_URI_KEY, "");
    }

    public static void setGLPortraitBackgndUrl(String uri) {
        Prefs.setSetting(PREFS_GL_BACKGND_PORT_URI_KEY, uri);
    }

    public static String getGLPortraitBackgndUrl() {
        return Prefs.getSetting(PREFS_GL_BACKGND_PORT_URI_KEY, "");
    }

    public static void setGLLandBackgndUrl(String uri) {
        Prefs.setSetting(PREFS_GL_BACKGND_LAND_URI_KEY, uri);
    }

    public static String getGLLandBackgndUrl() {
        return Prefs.getSetting(PREFS_GL_BACKGND_LAND_URI_KEY, "");
    }

    public static void setPortraitGiftsUrl(String uri) {
        Prefs.setSetting(PREFS_GIFTS_PORTR_URI_KEY, uri);
    }

    public static String getPortraitGiftsUrl() {
        return Prefs.getSetting(PREFS_GIFTS_PORTR_URI_KEY, "");
    }

    public static void setLandGiftsUrl(String uri) {
        Prefs.setSetting(PREFS_GIFTS_LAND_URI_KEY, uri);
    }

    public static String getLandGiftsUrl() {
        return Prefs.getSetting(PREFS_GIFTS_LAND_URI_KEY, "");
    }

    public static void setPortraitScratchUrl(String uri) {
        Prefs.setSetting(PREFS_SCRATCH_PORTR_URI_KEY, uri);
    }

    public static String getPortraitScratchUrl() {
        return Prefs.getSetting(PREFS_SCRATCH_PORTR_URI_KEY, "");
    }

    public static void setLandScratchUrl(String uri) {
        Prefs.setSetting(PREFS_SCRATCH_LAND_URI_KEY, uri);
    }

    public static String getLandScratchUrl() {
        return Prefs.getSetting(PREFS_SCRATCH_LAND_URI_KEY, "");
    }

    public static void setAllAssetsCached(boolean value) {
        Prefs.setSettingBool(PREFS_ALL_ASSETS_CACHED_KEY, value);
    }

    public static boolean isAllAssetsCached() {
        return Prefs.getSettingBool(PREFS_ALL_ASSETS_CACHED_KEY, false);
    }

    public static void setLastSettingsUpdateTime(long time) {
        Prefs.setSettingLong(PREFS_LAST_SETTINGS_UPDATE_KEY, time);
    }

    public static long getLastSettingsUpdateTime() {
        // -1 means no settings update has ever been recorded.
        return Prefs.getSettingLong(PREFS_LAST_SETTINGS_UPDATE_KEY, -1);
    }

    public static void setAppId(String id) {
        Prefs.setSetting(PREFS_APP_ID_KEY, id);
    }

    public static String getAppId() {
        // The app id and the secret both default to "0" when init has not stored a value.
        return Prefs.getSetting(PREFS_APP_ID_KEY, "0");
    }

    public static void setAppSecret(String secret) {
        Prefs.setSetting(PREFS_APP_SECRET_KEY, secret);
    }

    public static String getAppSecret() {
        return Prefs.getSetting(PREFS_APP_SECRET_KEY, "0");
    }

    public static String getAppToken() {
        // Null until initAll computes the token.
        return AppLiftSDK.mAppToken;
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        boolean isOnline = true;
        
        // A connecting network also counts as online. Each call that finds no connection reports
        // ERROR_NETWORK with null data, so checking connectivity also notifies the delegate or
        // Unity.
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
        } else {
            isOnline = false;
            passStatusToDelegate(AppLiftSDKDelegate.AppliftSdkStatus.ERROR_NETWORK, null);
        }
        return isOnline;
    }

    public static String getRequestingContext() {
        return AppLiftSDK.mRequestingContext;
    }

    public static void setRequestingContext(String reqContext) {
    	AppLiftSDK.mRequestingContext = reqContext;
    }

    public static void setLogging(boolean enabled) {
        ALLog.setLogging(enabled);
    }

    public static void passStatusToDelegate(AppLiftSDKDelegate.AppliftSdkStatus status, Map<String, String> data) {
        // A registered delegate receives every status. Without one, the status goes to the Unity
        // object, and the message argument is status.toString().
        if (mDelegate != null) {
            mDelegate.didChangeStatus(status, data);
        } else {
        	/*
        	 * Unity call execution
        	 */
            try {
                String receiverName = "";
                switch (status) {
                case AD_SHOWN:
                case CLOSED:
                    receiverName = UNITY_RECEIVER_SUCCEED;
                    break;
                default:
                    receiverName = UNITY_RECEIVER_FAILED;
                }
                UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, receiverName, status.toString());
                ALLog.d(TAG, "**** MESSAGE TO UNITY SENT");
            } catch (UnsatisfiedLinkError e) {
                ALLog.e(TAG, "ERROR SENDING UNITY MESSAGE: " + e.toString());
            } catch (Exception e) {
                ALLog.e(TAG, "ERROR SENDING UNITY MESSAGE: " + e.toString());
            }
        }
    }

    public static void passErrorEventToDelegate(String message) {
    	// The message travels under NETWORK_ERROR_KEY in a fresh map with ERROR_NETWORK status.
    	Map<String, String> map = new HashMap<String, String> ();
    	map.put(NETWORK_ERROR_KEY, message);
        passStatusToDelegate(AppLiftSDKDelegate.AppliftSdkStatus.ERROR_NETWORK, map);
    }

    public static boolean isConnectionLatencyTooHigh() {
        return isConnectionLatencyHigh;
    }

    public static void setConnectionLatencyTooHigh(boolean isConnectionLatencyHigh) {
        // Every call with true notifies the delegate, even if the flag was already set; Unity is
        // never told. A call with false only clears the flag.
        if (isConnectionLatencyHigh && mDelegate != null) {
        	mDelegate.didChangeStatus(AppLiftSDKDelegate.AppliftSdkStatus.ERROR_NETWORK_LATENCY, null);
        }
        AppLiftSDK.isConnectionLatencyHigh = isConnectionLatencyHigh;
    }

    public static void refreshAssetsUrls(String assetsType, String portraitUrl, String landUrl) {
        ALLog.df(TAG, "REFRESHING ASSETS FOR " + assetsType);
        ALLog.df(TAG, "Port URL: " + portraitUrl);
        ALLog.df(TAG, "Land URL: " + landUrl);

        // assetsType must be non-null because equals is called on it. A type matching none of the
        // four constants changes nothing.
        if (assetsType.equals(AssetsHandler.ASSET_TYPE_GIFT)) {
            setPortraitGiftsUrl(portraitUrl);
            setLandGiftsUrl(landUrl);
        }
        else if (assetsType.equals(AssetsHandler.ASSET_TYPE_SCRATCH)) {
            setPortraitScratchUrl(portraitUrl);
            setLandScratchUrl(landUrl);
        }
        else if (assetsType.equals(AssetsHandler.ASSET_TYPE_GL_HEADER_BAR)) {
            setGLPortraitHeaderLogoUrl(portraitUrl);
            setGLLandHeaderLogoUrl(landUrl);
        }
        else if (assetsType.equals(AssetsHandler.ASSET_TYPE_GL_BACKGROUND)) {
            setGLPortraitBackgndUrl(portraitUrl);
            setGLLandBackgndUrl(landUrl);
        }
    }

    public static void loadGamesList(Context cnt) {
    	// Reuses the helper, so a listener set earlier through overrideGameListLoadListener gets
    	// the lists.
    	if (mGamesLoadHelper == null) {
    		mGamesLoadHelper = new GameListLoadHelper();
    	}
    	mGamesLoadHelper.loadGameList(cnt);
    }

    public static void overrideGameListLoadListener(GamesListLoadListener l) {
    	// Can run before or after loadGamesList. The new listener replaces any earlier one, and
    	// passing null sends later results back to the database.
    	if (mGamesLoadHelper == null) {
    		mGamesLoadHelper = new GameListLoadHelper();
    	}
    	mGamesLoadHelper.setGameListLoadListener(l);
    }
    
    /**
     * Starts three list loads and routes each result either to the override listener or into the
     * games database.
     */
    static class GameListLoadHelper implements GamesListLoadListener {
		
    	private Context context;
    	private GamesListLoadListener otherListener;
    	
    	public void setGameListLoadListener(GamesListLoadListener l) {
    		ALLog.d(TAG, "*** Other listener games list is added!");
    		otherListener = l;
    	}
    	
    	public void loadGameList(Context cnt) {
    		// Stored for the database write in onGamesListLoadFinished. Each call overwrites it.
    		context = cnt;
    		
    		// The three loaders differ only in their two boolean arguments: (false, false), (true,
    		// false) and (false, true). Each reports back to this helper.
    		PlatformDependentTask.Launcher.startPlatformDependentTask(new GamesListLoader(context, 
    				 GameListLoadHelper.this, 
    				 1,
    				 false,
    				 false));
            
            PlatformDependentTask.Launcher.startPlatformDependentTask(new GamesListLoader(context, 
                    GameListLoadHelper.this, 
                    1,
                    true,
                    false));

            PlatformDependentTask.Launcher.startPlatformDependentTask(new GamesListLoader(context, 
                    GameListLoadHelper.this, 
                    1,
                    false,
                    true));
    	}
    	
    	@Override
		public void onGamesListLoadFinished(ArrayList<Game> games,
    			boolean coverFlowFormat, boolean slotMachineFormat) {
    		if (otherListener != null) {
    			ALLog.d(TAG, "*** Other listener: " + otherListener);
    			otherListener.onGamesListLoadFinished(games, coverFlowFormat, slotMachineFormat);
            }
    		else {
    	    	// Without an override listener, results are written to the database using the
    	    	// context from the latest loadGameList call.
    	    	GameListDatabaseHandler.getInstance(context).putGames(games, coverFlowFormat, slotMachineFormat);
    		}
    	}
    	
    	@Override
		public void onGamesListLoadError(InterstitialError e) {
    		// Load errors are forwarded only to an override listener; without one they are not
    		// reported anywhere.
    		if (otherListener != null) {
    			otherListener.onGamesListLoadError(e);
            }
    	}
    }
}
