/*
 * Reads the asset URLs for four asset types from a settings JSON object and passes each type's
 * first entry to AppLiftSDK. The types are handled in a fixed order, and the cached flag is set
 * only once all four are done. One static listener, bound to a single type, can be registered
 * while the assets are not cached yet. update then calls it once when it reaches that type.
 */
package com.hf.appliftsdk.android.backend.model.settings;

import com.hf.appliftsdk.android.AppLiftSDK;
import com.hf.appliftsdk.android.ui.loaders.AssetsLoadingListener;
import com.hf.appliftsdk.android.utils.ALLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AssetsHandler {

    private static final String TAG = AssetsHandler.class.getSimpleName();

    public static final String ASSET_TYPE_GIFT = "GiftBackgroundImage";
    public static final String ASSET_TYPE_SCRATCH = "GiftWrapOverlay";
    public static final String ASSET_TYPE_GL_BACKGROUND = "GamesListBackgroundImage";
    public static final String ASSET_TYPE_GL_HEADER_BAR = "HeaderBarLogo";

    private static AssetsLoadingListener listener;
    private static String listenerType;

    /**
     * getJSONArray makes the first two arrays required, and a missing one throws before
     * setAllAssetsCached runs. The last two use optJSONArray and may be absent. A throw on the
     * second array leaves the gift URLs already refreshed.
     */
    public static void updateAssets(final JSONObject assets) throws NumberFormatException, JSONException {

        update(assets.getJSONArray("gift_background_images"), ASSET_TYPE_GIFT);
        update(assets.getJSONArray("gift_wrap_overlays"), ASSET_TYPE_SCRATCH);
        update(assets.optJSONArray("games_list_background_images"), ASSET_TYPE_GL_BACKGROUND);
        update(assets.optJSONArray("header_bar_logos"), ASSET_TYPE_GL_HEADER_BAR);
        AppLiftSDK.setAllAssetsCached(true);
    }

    private static void update(final JSONArray assets, final String assetsType) throws NumberFormatException, JSONException {
        // Only the first entry is used. A null or empty array leaves the existing URLs in place.
        if (assets != null && assets.length() > 0) {
            JSONObject assetsJson = assets.getJSONObject(0);
            // optString gives "" when either URL is absent, and that "" is passed on to
            // refreshAssetsUrls.
            String assetsPortrait = assetsJson.optString("asset_url");
            String assetsLandscape = assetsJson.optString("secondary_asset_url");
            AppLiftSDK.refreshAssetsUrls(assetsType, assetsPortrait, assetsLandscape);
        }

        // The listener fires once for its own type, with or without new URLs, then is cleared so
        // it cannot fire again.
        if (assetsType.equals(listenerType) && listener != null) {
            // Always reports false.
            listener.onAssetsLoadFinished(false);
            listener = null;
        }
    }

    /**
     * Only one listener is kept at a time: a new registration replaces the earlier listener and
     * its type. A false result means nothing was bound, so no callback will follow.
     */
    public static boolean setAssetsLoadingListener(AssetsLoadingListener assetsListener, String type) {
        boolean result;

        if (AppLiftSDK.isAllAssetsCached()) {
            ALLog.d(TAG, "All assets are already cached. Binding listener not needed.");
            result = false;
        } else {
            ALLog.d(TAG, "Assets are not cached yet. Binding listener and wait for onAssetsLoadFinished() callback...");
            listener = assetsListener;
            listenerType = type;
            result = true;
        }

        return result;
    }

}
