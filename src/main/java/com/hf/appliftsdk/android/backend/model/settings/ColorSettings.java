/*
 * Keeps the SDK's configurable UI colors as stored integer settings, with fallbacks taken from
 * resources. init loads the fallback colors from the host context's color resources into static
 * fields. update parses a JSON object of color strings and writes each result through
 * AppLiftSDK.Prefs. Each getter reads the value for its key and passes the matching static field
 * as the fallback. init must run before the getters, otherwise every fallback is still 0, which is
 * fully transparent black. update never writes the slot machine colors; only the protected setters
 * do.
 */
package com.hf.appliftsdk.android.backend.model.settings;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;

import com.hf.appliftsdk.android.AppLiftSDK;
import com.hf.appliftsdk.android.utils.ResIdUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class ColorSettings {
    /**
     * These preference keys are where the colors are stored, so renaming one leaves any value
     * already saved under the old key unread.
     */
    private static final String PREF_DOWNLOAD_COLOR_GS = "pref_download_color_gs";
    private static final String PREF_DOWNLOAD_COLOR_GL = "pref_download_color_gl";
    private static final String PREF_FREE_COLOR_GS = "pref_free_color_gs";
    private static final String PREF_FREE_COLOR_GL = "pref_free_color_gl";
    private static final String PREF_START_HEADER_GL = "pref_start_header_gl";
    private static final String PREF_END_HEADER_GL = "pref_end_header_gl";

    // Slot machine
    private static final String PREF_SLOT_MACHINE_BUTTON = "pref_slot_machine_butt_color";
    /**
     * The slot machine getters read these three keys, but update does not write them; only the
     * protected setters below do.
     */
    private static final String PREF_SLOT_MACHINE_BCKGND = "pref_slot_machine_bckgnd_color";
    private static final String PREF_SLOT_MACHINE_TEXT = "pref_slot_machine_text_color";

    // Background of the price label in the game list
    private static final String PREF_FREE_BCKGND_GL = "pref_free_bckgnd_gl";

    /**
     * These fallback colors are filled in by init and handed to the getters as defaults. They live
     * only in memory, so each new process starts with them at 0 until init runs again.
     */
    private static int defaultDownloadButColorGS;
    private static int defaultDownloadButColorGL;
    private static int defaultFreeTextColorGS;
    private static int defaultFreeTextColorGL;
    private static int defaultHeaderStartColorGL;
    private static int defaultHeaderEndColorGL;

    // Slot machine
    private static int defaultSlotMachineButtonColor;
    private static int defaultSlotMachineBckgndColor;
    private static int defaultSlotMachineTextColor;
    private static int defaultFreeTextBckgndColorGL;

    /**
     * Each fallback is resolved by resource name through ResIdUtil, so the host resources must
     * contain a color with that name. The two download fallbacks share one resource, and so do the
     * two free-text fallbacks.
     */
    public static void init(Context context) {
        Resources res = context.getResources();
        // TODO Colors from resources or constants here?
        defaultDownloadButColorGS = res.getColor(ResIdUtil.getResIdByName(context, "al_btn_green_end", "color"));
        defaultDownloadButColorGL = res.getColor(ResIdUtil.getResIdByName(context, "al_btn_green_end", "color"));
        defaultFreeTextColorGS = res.getColor(ResIdUtil.getResIdByName(context, "al_global_orange", "color"));
        defaultFreeTextColorGL = res.getColor(ResIdUtil.getResIdByName(context, "al_global_orange", "color"));
        defaultFreeTextBckgndColorGL = res.getColor(ResIdUtil.getResIdByName(context, "al_background", "color"));
        defaultHeaderStartColorGL = res.getColor(ResIdUtil.getResIdByName(context, "al_global_dark_grey", "color"));
        defaultHeaderEndColorGL = res.getColor(ResIdUtil.getResIdByName(context, "al_global_black", "color"));

        // Slot machine
        defaultSlotMachineButtonColor = res.getColor(ResIdUtil.getResIdByName(context, "al_slots_button_color", "color"));
        // The slot machine background fallback is not looked up in resources: it is the constant
        // opaque white, 0xFFFFFFFF.
        defaultSlotMachineBckgndColor = Color.WHITE;
        defaultSlotMachineTextColor = res.getColor(ResIdUtil.getResIdByName(context, "al_slots_text_color", "color"));
    }

    /**
     * Six keys are read with getString, so a missing key throws JSONException. Color.parseColor
     * accepts "#RRGGBB", "#AARRGGBB" or a color name and rejects anything else with an
     * IllegalArgumentException, of which NumberFormatException is a subtype. Each setter stores
     * its value at once, so a failure part way keeps the colors already written and leaves the
     * rest as they were.
     */
    public static void update(JSONObject jsonColors) throws NumberFormatException, JSONException {
        // For example, "#FF0000" has no alpha digits, so parseColor adds full alpha and returns
        // 0xFFFF0000.
        setDownloadButColorGS(Color.parseColor(jsonColors.getString("download_button")));
        setDownloadButColorGL(Color.parseColor(jsonColors.getString("download_button_list")));
        // One parsed price label color is written to both the GS and GL keys. After an update the
        // two are always equal, even though their fallbacks are kept apart.
        int color = Color.parseColor(jsonColors.getString("games_list_price_label_text"));
        setFreeTextColorGS(color);
        setFreeTextColorGL(color);
        setFreeTextBckgndColorGL(Color.parseColor(jsonColors.getString("games_list_price_label_background")));
        setHeaderStartColorGL(Color.parseColor(jsonColors.getString("games_list_header_bar_start")));
        setHeaderEndColorGL(Color.parseColor(jsonColors.getString("games_list_header_bar_end")));
    }

    /**
     * The result is an ARGB color int. It is the stored value for this key, or
     * defaultDownloadButColorGS, which is passed to getSettingInt as the fallback.
     */
    public static int getDownloadButColorGS() {
        return AppLiftSDK.Prefs.getSettingInt(PREF_DOWNLOAD_COLOR_GS, defaultDownloadButColorGS);
    }

    /**
     * These setters are private, so within this class these keys change only through update, in
     * the order update calls them.
     */
    private static void setDownloadButColorGS(int color) {
        AppLiftSDK.Prefs.setSettingInt(PREF_DOWNLOAD_COLOR_GS, color);
    }

    public static int getDownloadButColorGL() {
        return AppLiftSDK.Prefs.getSettingInt(PREF_DOWNLOAD_COLOR_GL, defaultDownloadButColorGL);
    }

    private static void setDownloadButColorGL(int color) {
        AppLiftSDK.Prefs.setSettingInt(PREF_DOWNLOAD_COLOR_GL, color);
    }

    public static int getFreeTextColorGS() {
        return AppLiftSDK.Prefs.getSettingInt(PREF_FREE_COLOR_GS, defaultFreeTextColorGS);
    }

    private static void setFreeTextColorGS(int color) {
        AppLiftSDK.Prefs.setSettingInt(PREF_FREE_COLOR_GS, color);
    }

    public static int getFreeTextColorGL() {
        return AppLiftSDK.Prefs.getSettingInt(PREF_FREE_COLOR_GL, defaultFreeTextColorGL);
    }

    private static void setFreeTextColorGL(int color) {
        AppLiftSDK.Prefs.setSettingInt(PREF_FREE_COLOR_GL, color);
    }

    public static int getFreeTextBckgndColorGL() {
        return AppLiftSDK.Prefs.getSettingInt(PREF_FREE_BCKGND_GL, defaultFreeTextBckgndColorGL);
    }

    private static void setFreeTextBckgndColorGL(int color) {
        AppLiftSDK.Prefs.setSettingInt(PREF_FREE_BCKGND_GL, color);
    }

    public static int getHeaderStartColorGL() {
        return AppLiftSDK.Prefs.getSettingInt(PREF_START_HEADER_GL, defaultHeaderStartColorGL);
    }

    /**
     * The header and slot machine setters are protected rather than private. Any class in this
     * package can therefore write these colors directly, without going through update.
     */
    protected static void setHeaderStartColorGL(int color) {
        AppLiftSDK.Prefs.setSettingInt(PREF_START_HEADER_GL, color);
    }

    public static int getHeaderEndColorGL() {
        return AppLiftSDK.Prefs.getSettingInt(PREF_END_HEADER_GL, defaultHeaderEndColorGL);
    }

    protected static void setHeaderEndColorGL(int color) {
        AppLiftSDK.Prefs.setSettingInt(PREF_END_HEADER_GL, color);
    }

    // Slot machine
    public static int getSlotMachineButtonColor() {
        return AppLiftSDK.Prefs.getSettingInt(PREF_SLOT_MACHINE_BUTTON, defaultSlotMachineButtonColor);
    }

    protected static void setSlotMachineButtonColor(int color) {
        AppLiftSDK.Prefs.setSettingInt(PREF_SLOT_MACHINE_BUTTON, color);
    }

    public static int getSlotMachineBckgndColor() {
        // The fallback here is the white constant that init sets, not a resource color.
        return AppLiftSDK.Prefs.getSettingInt(PREF_SLOT_MACHINE_BCKGND, defaultSlotMachineBckgndColor);
    }

    protected static void setSlotMachineBckgndColor(int color) {
        AppLiftSDK.Prefs.setSettingInt(PREF_SLOT_MACHINE_BCKGND, color);
    }

    public static int getSlotMachineTextColor() {
        return AppLiftSDK.Prefs.getSettingInt(PREF_SLOT_MACHINE_TEXT, defaultSlotMachineTextColor);
    }

    protected static void setSlotMachineTextColor(int color) {
        AppLiftSDK.Prefs.setSettingInt(PREF_SLOT_MACHINE_TEXT, color);
    }
}
