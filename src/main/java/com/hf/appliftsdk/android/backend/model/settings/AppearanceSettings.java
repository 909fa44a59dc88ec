/*
 * Tracks which interstitial ad formats are switched on and which random formats to rotate through.
 * The five format switches and the background-redirect switch are stored as booleans in
 * AppLiftSDK.Prefs, so they persist. The two random-format lists, one of them for 3G, live only in
 * static fields together with their rotation indexes. updateAdFormats first turns every switch off
 * and then turns on each recognised name. The getNextRandom methods return "" until their list is
 * filled.
 */
package com.hf.appliftsdk.android.backend.model.settings;

import com.hf.appliftsdk.android.AppLiftSDK;
import com.hf.appliftsdk.android.backend.model.promotions.formats.Formats.ADFormats;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppearanceSettings {

	/**
	 * Both arrays stay null until their update method runs, and they are not written to
	 * preferences.
	 */
	private static String[] mRandomAdFormats;
	private static String[] m3GRandomAdFormats;
	
	private static final String PREF_SWITCH_ON_GIFTS = "pref_switch_on_gifts";
	private static final String PREF_SWITCH_ON_GL = "pref_switch_on_gl";
	private static final String PREF_SWITCH_ON_SCRATCH = "pref_switch_on_scratch";
	private static final String PREF_SWITCH_ON_COVER_FLOW = "pref_switch_on_cover";
	private static final String PREF_SWITCH_ON_SLOT_MACHINE = "pref_switch_on_slot_machine";
	private static final String PREF_SWITCH_ON_BACKGROUND_REDIRECT = "pref_switch_on_background_redirect";

	/**
	 * resetAll runs first, so any format missing from the new array ends up off. For example,
	 * ["games_list","memory"] turns on only the games list; "memory" has no switch and is ignored,
	 * and an empty array turns everything off.
	 */
	public static void updateAdFormats(final JSONArray adFormats) throws NumberFormatException, JSONException {
		resetAll();
		for (int i=0;i<adFormats.length();i++) {
			setSetting(adFormats.getString(i));
	    }
	}

	public static void updateRandomFormats(final JSONArray randomAdFormats) throws NumberFormatException, JSONException {
		
		mRandomAdFormats = new String[randomAdFormats.length()];
		// Resetting to -1 makes the next getNextRandomAdFormat call return element 0 of the new
		// list.
		mShownFormatIndex = -1;
		
		for (int i=0;i<randomAdFormats.length();i++) {
			mRandomAdFormats[i] = randomAdFormats.getString(i);
	    }
	}
	
	public static void update3GRandomFormats(final JSONArray randomAdFormats) throws NumberFormatException, JSONException {
		
		m3GRandomAdFormats = new String[randomAdFormats.length()];
		mShown3GFormatIndex = -1;
		
		for (int i=0;i<randomAdFormats.length();i++) {
			m3GRandomAdFormats[i] = randomAdFormats.getString(i);
	    }
	}
	
	public static void updateUngroupedValues(final JSONObject values) throws NumberFormatException, JSONException {
		// optBoolean gives false when the key is missing or not a boolean, so a missing key
		// switches redirect off, even though the getter's default is true.
		setSwitchOnBackgroundRedirect(values.optBoolean("background_redirect_enabled"));
	}
	
	/**
	 * Each check is independent, and names with no switch, such as "memory" or "lightweight",
	 * change nothing.
	 */
	private static void setSetting(final String setting){
		if (setting.equals(ADFormats.GIFTS_SCREEN)) {
			setSwitchOnGifts(true);
		}
		
		if (setting.equals(ADFormats.GAMES_LIST)) {
			setSwitchOnGL(true);
		}
		
		if (setting.equals(ADFormats.DIRECT_SCRATCH)) {
			setSwitchOnScratch(true);
		}
		
		if (setting.equals(ADFormats.COVER_FLOW)) {
			setSwitchOnCoverFlow(true);
		}
		
		if (setting.equals(ADFormats.SLOT_MACHINE)) {
			setSwitchOnSlotMachine(true);
		}
	}
	
	private static void resetAll(){
		setSwitchOnGifts(false);
		setSwitchOnGL(false);
		setSwitchOnScratch(false);
		setSwitchOnCoverFlow(false);
		setSwitchOnSlotMachine(false);
	}

	/**
	 * -1 means no format has been handed out yet from the current list.
	 */
	private static int mShownFormatIndex = -1;
	/**
	 * Rotates through the random ad formats.
	 * @return next format, or an empty string if none are set.
	 */
	public static String getNextRandomAdFormat() {
		// The null and empty check runs before incShownIndex, so the modulo there never divides by
		// zero.
		if (mRandomAdFormats != null && mRandomAdFormats.length > 0) {
			return mRandomAdFormats[incShownIndex()];
		}
		return "";
	}
	
	private static int incShownIndex() {
		// Advances first, then wraps. With 3 formats the indexes go 0, 1, 2, and then 3 is greater
		// than 2, so 3 % 3 gives 0 again.
		mShownFormatIndex++;
		if (mShownFormatIndex > mRandomAdFormats.length-1) mShownFormatIndex %= mRandomAdFormats.length;
		return mShownFormatIndex;
	}
	
	private static int mShown3GFormatIndex = -1;
	
	/**
	 * Rotates through the random ad formats used on 3G.
	 * @return next format, or an empty string if none are set.
	 */
	public static String getNextRandom3GAdFormat() {
		if (m3GRandomAdFormats != null && m3GRandomAdFormats.length > 0) {
			return m3GRandomAdFormats[incShown3GIndex()];
		}
		return "";
	}
	
	private static int incShown3GIndex() {
		mShown3GFormatIndex++;
		if (mShown3GFormatIndex > m3GRandomAdFormats.length-1) mShown3GFormatIndex %= m3GRandomAdFormats.length;
		return mShown3GFormatIndex;
	}

	/**
	 * Each switch defaults to false, so every format is off before the first updateAdFormats.
	 */
	public static boolean isGiftsOn() {
		return AppLiftSDK.Prefs.getSettingBool(PREF_SWITCH_ON_GIFTS, false);
	}

	private static void setSwitchOnGifts(boolean on) {
		AppLiftSDK.Prefs.setSettingBool(PREF_SWITCH_ON_GIFTS, on);
	}


	public static boolean isGLOn() {
		return AppLiftSDK.Prefs.getSettingBool(PREF_SWITCH_ON_GL, false);
	}

	private static void setSwitchOnGL(boolean on) {
		AppLiftSDK.Prefs.setSettingBool(PREF_SWITCH_ON_GL, on);
	}


	public static boolean isScratchOn() {
		return AppLiftSDK.Prefs.getSettingBool(PREF_SWITCH_ON_SCRATCH, false);
	}

	private static void setSwitchOnScratch(boolean on) {
		AppLiftSDK.Prefs.setSettingBool(PREF_SWITCH_ON_SCRATCH, on);
	}

	private static void setSwitchOnCoverFlow(boolean on) {
		AppLiftSDK.Prefs.setSettingBool(PREF_SWITCH_ON_COVER_FLOW, on);
	}

	public static boolean isCoverFlowOn() {
		return AppLiftSDK.Prefs.getSettingBool(PREF_SWITCH_ON_COVER_FLOW, false);
	}
	
	private static void setSwitchOnSlotMachine(boolean on) {
		AppLiftSDK.Prefs.setSettingBool(PREF_SWITCH_ON_SLOT_MACHINE, on);
	}
	
	public static boolean isSlotMachineOn() {
		return AppLiftSDK.Prefs.getSettingBool(PREF_SWITCH_ON_SLOT_MACHINE, false);
	}
	
	/**
	 * Checks only the five format switches; background redirect does not count.
	 */
	public static boolean isAnyInterstitialOn() {
		return isGiftsOn() || isScratchOn() || isGLOn() || isCoverFlowOn() || isSlotMachineOn();
	}
	
	private static void setSwitchOnBackgroundRedirect(boolean on) {
		AppLiftSDK.Prefs.setSettingBool(PREF_SWITCH_ON_BACKGROUND_REDIRECT, on);
	}
	
	public static boolean isBackgroundRedirectOn() {
		// This is the only switch that defaults to true, so redirect stays on until
		// updateUngroupedValues stores a value.
		return AppLiftSDK.Prefs.getSettingBool(PREF_SWITCH_ON_BACKGROUND_REDIRECT, true);
	}
}
