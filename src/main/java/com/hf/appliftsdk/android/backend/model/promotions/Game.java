/*
 * Holds the data of one promoted game, built either from a server JSON object or from a database
 * cursor row. Both constructors fill only the id, name, icon URL, portrait and landscape promo
 * image URLs, promo text, link and direct link. Every other field keeps its default (null, 0,
 * false, -1 or an empty collection) until a setter changes it. Boolean and string flags are looked
 * up by key in two maps through hasFlag and getFlag. The static helpers turn a TYPE into its
 * request string and a rating word into a number, and SponsoredGame is a smaller, stricter JSON
 * parse.
 */
package com.hf.appliftsdk.android.backend.model.promotions;

import android.content.Context;
import android.database.Cursor;

import com.hf.appliftsdk.android.errors.InterstitialError;
import com.hf.appliftsdk.android.utils.ALLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Game {

    public static final String KEY_OFFLINE = "offline";
    public static final String KEY_TIME = "time";
    public static final String KEY_STYLE = "style";
    public static final String KEY_GAMEPLAY = "gameplay";
    public static final String KEY_GRAPHICS = "graphics";
    public static final String KEY_SOUND = "sound";
    public static final String KEY_MULTIPLAYER = "multiplayer";
    public static final String KEY_LITE = "lite";
    public static final String KEY_COOP = "coop";
    public static final String KEY_ONLINE_MULTIPLAYER = "online_multiplayer";
    public static final String KEY_LOCAL_BLUETOOTH = "local_bluetooth";
    public static final String KEY_LOCAL_WIFI = "local_wifi";
    public static final String KEY_SAMESCREEN = "samescreen";

    /**
     * The checks use ==, so a null type never dereferences anything; it falls through to the final
     * branch and gives "all", as ALL does. DEAL maps to the plural "deals", so TYPE.DEAL gives
     * "deals" and TYPE.FREE gives "free".
     */
    public static final String getStringForType(final TYPE type) {
        String resultType;
        if (type == TYPE.ALL) {
            resultType = "all";
        } else if (type == TYPE.DEAL) {
            resultType = "deals";
        } else if (type == TYPE.FREE) {
            resultType = "free";
        } else if (type == TYPE.MUST) {
            resultType = "must";
        } else {
            resultType = "all";
        }

        return resultType;
    }

    /**
     * The categories that getStringForType turns into strings.
     */
    public enum TYPE implements Serializable {
        FREE, DEAL, MUST, ALL;
    }

    Context mContext;
    private static final String TAG = Game.class.getSimpleName();

    private int id;
    private String name;
    private String icon_url;
    private String godImagePort;
    private String godImageLandscape;

    private String promoText;
    private String link;
    private String directLink;

    /**
     * isNew and hasPriceAlert start false, and nothing in either constructor sets them.
     */
    private boolean isNew = false;
    private boolean isFeatured;
    private int mainCategoryId;
    private String mainCategory;
    private String description;
    private String review;
    private String version;
    private String developer;
    private String publisher;
    private String label;
    private int currentPrice;
    private String currentPriceFormatted;
    private String gameFirstCell;

    private String priceDroppedAgo;
    private String dealDate;
    private String activatedAgo;
    private boolean hasPriceAlert = false;
    /**
     * -1 means "not on the watchlist": isOnWatchlist compares against it, so setting any other
     * value, 0 included, makes the game count as watched.
     */
    private int watchlistId = -1;
    private String age_rating;
    private int gameSizeMB;
    /**
     * screenshots, pros and cons start null, so their getters return null until the matching
     * setter runs.
     */
    private ArrayList<String> screenshots;
    /**
     * Both flag maps start empty, so hasFlag gives false and getFlag gives null for every key
     * until entries are added.
     */
    private HashMap<String, Boolean> properties = new HashMap<String, Boolean>();
    private HashMap<String, String> stringProperties = new HashMap<String, String>();
    private ArrayList<String> settings = new ArrayList<String>();
    private ArrayList<String> languages = new ArrayList<String>();
    private ArrayList<String> pros, cons;
    private int hitFoxRating;

    /**
     * Only "game_id" is required. getInt throws when it is missing or not numeric, and that is
     * rethrown as an ERR_DATA_ERROR. The other keys use optString, which gives "" when
     * a key is absent.
     */
    public Game(JSONObject data) throws InterstitialError {
        try {
            this.id = data.getInt("game_id");
            this.name = data.optString("name");
            this.icon_url = data.optString("icon_url");
            this.godImagePort = data.optString("promo_image_portrait_url");
            this.godImageLandscape = data.optString("promo_image_landscape_url");
            this.promoText = data.optString("promotional_text");
            this.link = data.optString("link");
            this.directLink = data.optString("direct_link");
        } catch (JSONException e) {
            ALLog.e(TAG, "Error parsing game: " + e.toString());
            throw new InterstitialError(InterstitialError.ERR_DATA_ERROR, e.toString());
        }
    }

    /**
     * The cursor must already sit on a row. The column names differ from the JSON keys: the promo
     * images come from god_image_port_url and god_image_land_url, and the promo text comes from
     * promo_text. There is no catch here, so any cursor error reaches the caller unchanged.
     */
    public Game(Cursor cursor) {
        this.id = cursor.getInt(cursor.getColumnIndex("game_id"));
        this.name = cursor.getString(cursor.getColumnIndex("name"));
        this.icon_url = cursor.getString(cursor.getColumnIndex("icon_url"));
        this.godImagePort = cursor.getString(cursor.getColumnIndex("god_image_port_url"));
        this.godImageLandscape = cursor.getString(cursor.getColumnIndex("god_image_land_url"));
        this.promoText = cursor.getString(cursor.getColumnIndex("promo_text"));
        this.link = cursor.getString(cursor.getColumnIndex("link"));
        this.directLink = cursor.getString(cursor.getColumnIndex("direct_link"));
    }

    public int getCurrentPrice() {
        return currentPrice;
    }

    /**
     * currentPrice defaults to 0, and the formatted price falls back to "" instead of null, so
     * callers can show it directly.
     */
    public String getCurrentPriceFormatted() {
        return currentPriceFormatted == null ? "" : currentPriceFormatted;
    }

    public String getGodImagePort() {
        return godImagePort;
    }

    /**
     * Despite the general name, this sets only the portrait image; the landscape one has its own
     * setter.
     */
    public void setGodImage(final String godImage) {
        this.godImagePort = godImage;
    }

    public String getGodImageLandscape() {
        return godImageLandscape;
    }

    public void setGodLandscapeImage(final String godImageLandscape) {
        this.godImageLandscape = godImageLandscape;
    }

    /**
     * The stored Boolean is unboxed on return. A key that is not in the map gives false rather
     * than null.
     */
    public boolean hasFlag(String flag) {
        if (properties.containsKey(flag)) return properties.get(flag);
        return false;
    }

    /**
     * Returns the internal list itself, so changes the caller makes show up in this game.
     */
    public ArrayList<String> getSettings(){
        return settings;
    }

    /**
     * Unlike hasFlag, a missing key gives null here, not a default string.
     */
    public String getFlag(String flag) {
        if (stringProperties.containsKey(flag)) return stringProperties.get(flag);
        return null;
    }

    public boolean hasPriceAlert() {
        return this.hasPriceAlert;
    }

    /**
     * True for any id other than -1, including 0.
     */
    public boolean isOnWatchlist() {
        return this.watchlistId != -1;
    }

    public void setWatchlistId(final int id) {
        this.watchlistId = id;
    }

    public int getWatchlistId() {
        return this.watchlistId;
    }

    public void setHasPriceAlert(final boolean hasPriceAlert) {
        this.hasPriceAlert = hasPriceAlert;
    }

    public String getReview() {
        return review;
    }

    public void setReview(final String review) {
        this.review = review;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    public String getDeveloper() {
        return developer;
    }

    public void setDeveloper(final String developer) {
        this.developer = developer;
    }

    public String getPublisher() {
        return publisher;
    }

    public void setPublisher(final String publisher) {
        this.publisher = publisher;
    }

    public String getAge_rating() {
        return age_rating;
    }

    public void setAge_rating(final String age_rating) {
        this.age_rating = age_rating;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(final String version) {
        this.version = version;
    }

    public ArrayList<String> getScreenshots() {
        return screenshots;
    }

    public void setScreenshots(final ArrayList<String> screenshots) {
        this.screenshots = screenshots;
    }

    public ArrayList<String> getPros() {
        return pros;
    }

    public void setPros(final ArrayList<String> pros) {
        this.pros = pros;
    }

    public ArrayList<String> getCons() {
        return cons;
    }

    public void setCons(final ArrayList<String> cons) {
        this.cons = cons;
    }

    public int getId() {
        return id;
    }

    public void setId(final int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getIconUrl() {
        return icon_url;
    }

    public void setIcon(final String icon) {
        this.icon_url = icon;
    }

    public String getDirectLink() {
        return directLink;
    }

    public String getLink() {
        return link;
    }

    public void setLink(final String link) {
        this.link = link;
    }

    public String getMainCategory() {
        return mainCategory;
    }

    public void setMainCategory(final String mainCategory) {
        this.mainCategory = mainCategory;
    }

    public String getGameFirstCell() {
        return gameFirstCell;
    }

    public void setGameFirstCell(final String gameFirstCell) {
        this.gameFirstCell = gameFirstCell;
    }

    public int getHitFoxRating() {
        return hitFoxRating;
    }

    public void setHitFoxRating(final int hitFoxRating) {
        this.hitFoxRating = hitFoxRating;
    }

    public int getMainCategoryId() {
        return this.mainCategoryId;
    }

    public void setMainCategoryId(final int id) {
        this.mainCategoryId = id;
    }

    public String getDealDate() {
        return this.dealDate;
    }

    public String getLabel() {
        return this.label;
    }

    public String getActivatedAgo() {
        return this.activatedAgo;
    }

    public boolean isNew() {
        return this.isNew;
    }

    public boolean isFeatured() {
        return this.isFeatured;
    }

    /**
     * Stays 0 unless something sets gameSizeMB; neither constructor does.
     */
    public int getSizeInMB() {
        return this.gameSizeMB;
    }

    /**
     * Hands out the internal list typed as List, so changes the caller makes affect this game.
     */
    public List<String> getLanguages() {
        return this.languages;
    }

    public String getPriceDroppedAgo() {
        return this.priceDroppedAgo;
    }

    public String getPromoText() {
        return promoText;
    }

    /**
     * Maps a review rating to a code: "good" is 1, "top" is 2, "amazing" is 3,
     * anything else (or null) is -1.
     */
    public static int parseRating(final String rating) {
        int result = -1;
        if (rating != null) {
            // The comparison is case-sensitive, so "Good" or "TOP" fall through and keep -1.
            if (rating.equals("good")) result = 1;
            else if (rating.equals("top")) result = 2;
            else if (rating.equals("amazing")) result = 3;
        }
        return result;
    }

    /**
     * Minimal game entry. All four keys are required: a missing one, or an id that is not a
     * number, throws an InterstitialError, as Game's JSON constructor does.
     */
    public static class SponsoredGame {

        /**
         * The fields are public and mutable, and each constructor call sets all four of them.
         */
        public int id;
        public String name;
        public String icon;
        public String link;

        public SponsoredGame(JSONObject game) throws InterstitialError {
            try {
                // This format uses the key "id", while Game's JSON constructor reads "game_id".
                this.id = game.getInt("id");
                // getString throws when the key is missing, where Game uses optString and would
                // store "" instead.
                this.name = game.getString("name");
                this.icon = game.getString("icon_url");
                this.link = game.getString("link");
            } catch (JSONException e) {
                // Logs under the outer Game class's TAG.
                ALLog.e(TAG, "Error parsing sponsored game: " + e.toString());
                throw new InterstitialError(InterstitialError.ERR_DATA_ERROR, e.toString());
            }
        }

    }

}
