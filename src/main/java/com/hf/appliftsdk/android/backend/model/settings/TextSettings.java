/*
 * Keeps the SDK's configurable UI strings as stored settings, with fallbacks taken from resources.
 * init reads the fallback strings from the host context's string resources into static fields.
 * update copies strings from a JSON object into AppLiftSDK.Prefs. Each getter reads the string for
 * its key, with the matching static field as the fallback. The slot machine getters upper-case
 * what they return, so callers get capitals whatever case was stored. init must run before the
 * getters so the fallbacks are loaded; the gifts text has no resource fallback.
 */
package com.hf.appliftsdk.android.backend.model.settings;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.hf.appliftsdk.android.AppLiftSDK;
import com.hf.appliftsdk.android.utils.ResIdUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class TextSettings {
    /**
     * These preference keys are where the strings are stored, so renaming one leaves any value
     * already saved under the old key unread.
     */
    private static final String PREF_DOWNLOAD_TEXT_GS = "pref_download_text_gs";
    private static final String PREF_DOWNLOAD_TEXT_GL = "pref_download_text_gl";
    private static final String PREF_FREE_TEXT_GS = "pref_free_text_gs";
    private static final String PREF_FREE_TEXT_GL = "pref_free_text_gl";
    private static final String PREF_HEADER_TEXT_GL = "pref_header_text_gl";

    // Gifts
    private static final String PREF_GIFTS_TEXT = "pref_gifts_text";

    // Slots - preference keys
    private static final String PREF_SLOTS_PROMPT_TEXT = "pref_slots_prompt_text";
    private static final String PREF_SLOTS_SPINNING_TEXT = "pref_slots_spinning_text";
    private static final String PREF_SLOTS_AGAIN_TEXT = "pref_slots_again_text";
    private static final String PREF_SLOTS_WIN_TEXT = "pref_slots_win_text";
    private static final String PREF_SLOTS_BUTTON_TEXT = "pref_slots_button_text";

    /**
     * These fallback strings are set by init; all of them are null until it runs, and
     * defaultGiftsText stays null afterwards too.
     */
    private static String defaultDownloadButTextGS;
    private static String defaultDownloadButTextGL;
    private static String defaultFreeTextGS;
    private static String defaultFreeTextGL;
    private static String defaultHeaderTextGL;

    // Gifts
    private static String defaultGiftsText;

    // Slot machine
    private static String defaultSlotsPromptText;
    private static String defaultSlotsSpinningText;
    private static String defaultSlotsAgainText;
    private static String defaultSlotsWinText;
    private static String defaultSlotsButtonText;


    /**
     * Each fallback is looked up by resource name through ResIdUtil and turned from a CharSequence
     * into plain text with toString, which drops any styling spans. The GS and GL free-text
     * fallbacks share one resource.
     */
    public static void init(Context context) {
        Resources res = context.getResources();
        // TODO Strings from resources or constants here?
        defaultDownloadButTextGS = res.getText(ResIdUtil.getResIdByName(context, "al_daily_store_button", "string")).toString();
        defaultDownloadButTextGL = res.getText(ResIdUtil.getResIdByName(context, "al_download_button", "string")).toString();
        defaultFreeTextGS = res.getText(ResIdUtil.getResIdByName(context, "al_for_free", "string")).toString();
        defaultFreeTextGL = res.getText(ResIdUtil.getResIdByName(context, "al_for_free", "string")).toString();
        defaultHeaderTextGL = res.getText(ResIdUtil.getResIdByName(context, "al_top_free_games", "string")).toString();

        // No default gifts string
        defaultGiftsText = null;

        // Slots
        defaultSlotsPromptText = res.getText(ResIdUtil.getResIdByName(context, "al_slots_spin_to_win", "string")).toString();
        defaultSlotsSpinningText = res.getText(ResIdUtil.getResIdByName(context, "al_slots_spinning", "string")).toString();
        defaultSlotsAgainText = res.getText(ResIdUtil.getResIdByName(context, "al_slots_try_again", "string")).toString();
        defaultSlotsWinText = res.getText(ResIdUtil.getResIdByName(context, "al_slots_you_win", "string")).toString();
        defaultSlotsButtonText = res.getText(ResIdUtil.getResIdByName(context, "al_slots_spin", "string")).toString();
    }

    /**
     * download_button, download_button_list and price_free are read with getString, so a missing
     * one throws JSONException and stops update before any later key is written. Every other key
     * is read with optString, which returns an empty string for a missing key instead of throwing.
     * Values are stored one at a time, so whatever was written before a failure stays.
     */
    public static void update(JSONObject jsonStrings) throws NumberFormatException, JSONException {
        setDownloadButTextGS(jsonStrings.getString("download_button"));
        setDownloadButTextGL(jsonStrings.getString("download_button_list"));
        // The same price_free value is stored under both the GS and GL keys.
        setFreeTextGS(jsonStrings.getString("price_free"));
        setFreeTextGL(jsonStrings.getString("price_free"));
        // If header_label_list is missing or empty, this passes an empty string. setHeaderTextGL
        // ignores it, so the header stored earlier, or the resource fallback, stays in effect.
        setHeaderTextGL(jsonStrings.optString("header_label_list"));

        // Key for the gifts header
        final String KEY_GIFT_SCREEN_HEADLINE = "gift_screen_headline";

        // When the key is present its value is stored, even an empty one. When it is absent, the
        // else branch still calls setGiftsText, so the stored gifts text is overwritten rather
        // than kept.
        if (jsonStrings.has(KEY_GIFT_SCREEN_HEADLINE)) {
            setGiftsText(jsonStrings.optString(KEY_GIFT_SCREEN_HEADLINE));
        } else {
            setGiftsText(jsonStrings.optString(null));
        }

        // Strings for slot machine
        setSlotsPromptText(jsonStrings.optString("slotmachine_spin_prompt_text"));
        setSlotsSpinningText(jsonStrings.optString("slotmachine_spinning_text"));
        setSlotsAgainText(jsonStrings.optString("slotmachine_again_text"));
        setSlotsWinText(jsonStrings.optString("slotmachine_won_text"));
        setSlotsButtonText(jsonStrings.optString("slotmachine_button_text"));
    }

    /**
     * Returns the stored string for this key, passing the init fallback to getSetting.
     */
    public static String getDownloadButTextGS() {
        return AppLiftSDK.Prefs.getSetting(PREF_DOWNLOAD_TEXT_GS, defaultDownloadButTextGS);
    }

    private static void setDownloadButTextGS(String str) {
        AppLiftSDK.Prefs.setSetting(PREF_DOWNLOAD_TEXT_GS, str);
    }

    public static String getDownloadButTextGL() {
        return AppLiftSDK.Prefs.getSetting(PREF_DOWNLOAD_TEXT_GL, defaultDownloadButTextGL);
    }

    private static void setDownloadButTextGL(String str) {
        AppLiftSDK.Prefs.setSetting(PREF_DOWNLOAD_TEXT_GL, str);
    }

    public static String getFreeTextGS() {
        return AppLiftSDK.Prefs.getSetting(PREF_FREE_TEXT_GS, defaultFreeTextGS);
    }

    private static void setFreeTextGS(String str) {
        AppLiftSDK.Prefs.setSetting(PREF_FREE_TEXT_GS, str);
    }

    public static String getFreeTextGL() {
        return AppLiftSDK.Prefs.getSetting(PREF_FREE_TEXT_GL, defaultFreeTextGL);
    }

    private static void setFreeTextGL(String str) {
        AppLiftSDK.Prefs.setSetting(PREF_FREE_TEXT_GL, str);
    }

    public static String getHeaderTextGL() {
        return AppLiftSDK.Prefs.getSetting(PREF_HEADER_TEXT_GL, defaultHeaderTextGL);
    }

    /**
     * TextUtils.isEmpty is true for null or a zero-length string. That check is what lets
     * header_label_list be left out without erasing the current header, and it is the only setter
     * here that filters its input.
     */
    private static void setHeaderTextGL(String str) {
        if (!TextUtils.isEmpty(str))
            AppLiftSDK.Prefs.setSetting(PREF_HEADER_TEXT_GL, str);
    }

    // Gifts header
    public static String getGiftsText() {
        // The fallback is null, so this getter can return null, and callers must allow for it.
        return AppLiftSDK.Prefs.getSetting(PREF_GIFTS_TEXT, defaultGiftsText);
    }

    private static void setGiftsText(String str) {
        AppLiftSDK.Prefs.setSetting(PREF_GIFTS_TEXT, str);
    }

    // Slot machine
    public static String getSlotsPromptText() {
        // CAPitalize
        return AppLiftSDK.Prefs.getSetting(PREF_SLOTS_PROMPT_TEXT, defaultSlotsPromptText).toUpperCase();
    }

    /**
     * The raw text is stored as received. Upper-casing happens only on read, so the stored value
     * keeps its original case.
     */
    private static void setSlotsPromptText(String str) {
        AppLiftSDK.Prefs.setSetting(PREF_SLOTS_PROMPT_TEXT, str);
    }

    /**
     * toUpperCase uses the default locale, so "spinning" becomes "SPINNING" under the device's own
     * case rules. The call is made directly on getSetting's result, which therefore has to be
     * non-null; once init has run, the fallback is non-null.
     */
    public static String getSlotsSpinningText() {
        // CAPitalize
        return AppLiftSDK.Prefs.getSetting(PREF_SLOTS_SPINNING_TEXT, defaultSlotsSpinningText).toUpperCase();
    }

    private static void setSlotsSpinningText(String str) {
        AppLiftSDK.Prefs.setSetting(PREF_SLOTS_SPINNING_TEXT, str);
    }

    public static String getSlotsAgainText() {
        // CAPitalize
        return AppLiftSDK.Prefs.getSetting(PREF_SLOTS_AGAIN_TEXT, defaultSlotsAgainText).toUpperCase();
    }

    private static void setSlotsAgainText(String str) {
        AppLiftSDK.Prefs.setSetting(PREF_SLOTS_AGAIN_TEXT, str);
    }

    public static String getSlotsWinText() {
        // CAPitalize
        return AppLiftSDK.Prefs.getSetting(PREF_SLOTS_WIN_TEXT, defaultSlotsWinText).toUpperCase();
    }

    private static void setSlotsWinText(String str) {
        AppLiftSDK.Prefs.setSetting(PREF_SLOTS_WIN_TEXT, str);
    }

    /**
     * Like the other slot getters, this upper-cases either the stored text or the init fallback;
     * "spin" comes back as "SPIN".
     */
    public static String getSlotsButtonText() {
        // CAPitalize
        return AppLiftSDK.Prefs.getSetting(PREF_SLOTS_BUTTON_TEXT, defaultSlotsButtonText).toUpperCase();
    }

    /**
     * A missing slotmachine_button_text reaches this setter as an empty string, and it is stored
     * unchanged.
     */
    private static void setSlotsButtonText(String str) {
        AppLiftSDK.Prefs.setSetting(PREF_SLOTS_BUTTON_TEXT, str);
    }
}
