/*
 * Sends the SDK's requests to its backend over HttpURLConnection and turns the JSON replies into
 * Game objects, settings updates and stored confirmation tokens. getDealGame and getGamesList call
 * getPromotions, which builds a query URL and goes through requestGet. Every request, GET or POST,
 * gets its connection from getHttpUrlConnection, which adds the shared header set, and
 * checkHttpResponse rejects any non-200 reply before the caller reads the stream. The credentials
 * are static fields written by each constructor call, so all instances share them. The latency
 * check runs apart on its own AsyncTask, with its own test connection and headers.
 */
package com.hf.appliftsdk.android.backend;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.hf.appliftsdk.android.AppLiftSDK;
import com.hf.appliftsdk.android.backend.model.promotions.Game;
import com.hf.appliftsdk.android.backend.model.settings.AppearanceSettings;
import com.hf.appliftsdk.android.backend.model.settings.AssetsHandler;
import com.hf.appliftsdk.android.backend.model.settings.ColorSettings;
import com.hf.appliftsdk.android.backend.model.settings.TextSettings;
import com.hf.appliftsdk.android.errors.InterstitialError;
import com.hf.appliftsdk.android.ui.loaders.DailyGameLoader;
import com.hf.appliftsdk.android.ui.loaders.GamesListLoader;
import com.hf.appliftsdk.android.utils.ALLog;
import com.hf.appliftsdk.android.utils.ReferenceBool;
import com.hf.appliftsdk.android.utils.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TimeZone;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class HttpClientHelper {

	private static final String TAG = HttpClientHelper.class.getSimpleName();
	
	/**
	 * The system property appliftsdk.backend.url, when set, points the SDK at another backend.
	 */
	private static final String BASE_URL = System.getProperty("appliftsdk.backend.url", "https://sdk.backend.example/");
	private static final String PROMOTIONS_URL = BASE_URL + "promotions";
	private static final String SETTINGS_URL = BASE_URL + "settings";
	private static final String ASSETS_URL = BASE_URL + "assets";
	private static final String CONFIRMATION_URL = BASE_URL + "promotions/confirm";

	/**
	 * Needed by setBaseHeaders for the density, MAC address, Android id and device id headers, so
	 * it must be set before any request is made.
	 */
	private Context mContext;

	// promotion types
	public static final int PROMOTION_SINGLE = 100;
	/**
	 * Passed to getPromotions, where each value picks the promotion_format and ad_format query
	 * parameters; any other value sends no parameters at all.
	 */
	public static final int PROMOTION_LIST = 101;
	public static final int PROMOTION_LIST_COVER_FLOW = 102;
	public static final int PROMOTION_LIST_SLOT_MACHINE = 103;

	// request methods
	private static final String METHOD_POST = "POST";
	private static final String METHOD_GET = "GET";

	// timeouts in milliseconds
	private static final int SO_TIMEOUT = 30000;
	/**
	 * Connect and read limits are applied separately, so a slow server can hold a call for up to
	 * 30 s to connect plus 30 s for each blocking read.
	 */
	private static final int CONN_TIMEOUT = 30000; 

	final static String agent = "Android" + "/" + "1.6";
	final static String apiVersion = "1.6";
	final static String platform = "android";
	/**
	 * Read once when the class loads and sent with every request.
	 */
	final static String device = android.os.Build.MODEL;
	final static String deviceOs = android.os.Build.VERSION.RELEASE;

	/**
	 * Fixed when the class loads, as the short English non-daylight name of the default zone, so a
	 * later time zone change is not picked up until the process restarts.
	 */
	final static String timezoneOffset = TimeZone.getDefault().getDisplayName(
			false, TimeZone.SHORT, Locale.ENGLISH);

	/**
	 * In milliseconds, compared with the smallest of the measured round trips: 4100 counts as too
	 * high, 4000 does not.
	 */
	private static final int EDGE_LATENCY_THRESHOLD = 4000;
	
	/**
	 * Static, so a later constructor call replaces the credentials used by requests from every
	 * existing instance.
	 */
	private static String mAppID;
	private static String mAppSecret;
	private static String mAppToken;
	
	public HttpClientHelper(final Context cnt, final String appId, final String appSecret,
			final String appToken) {

		mContext = cnt;
		mAppID = appId;
		mAppSecret = appSecret;
		mAppToken = appToken;
		
	}
	
	/**
	 * CAUTION: needs to be called from non-ui thread
	 */
	public InputStream getAssets(String assetType) throws ClientProtocolException, IOException, InterstitialError {
		// appendQueryParameter encodes assetType, so a value holding spaces or '&' stays a single
		// parameter.
		String newUrl = Uri.parse(ASSETS_URL).buildUpon().appendQueryParameter("type", assetType)
				.build().toString();

		URL url = new URL(newUrl);
		ALLog.i(TAG, "Executing request assets method: " + url.toString());

		HttpURLConnection conn = getHttpUrlConnection(url, METHOD_GET);

		conn.connect();
		checkHttpResponse(conn);

		// The caller owns this stream and must close it; the connection is not disconnected here.
		return conn.getInputStream();
	}
	
	public InputStream requestGet(String url, Map<String, String> additionalHeaders) throws ClientProtocolException, IOException {
		// The Uri parse and build round trip only re-serialises the URL; it adds no parameters, so
		// callers must encode their query themselves.
		String newUrl = Uri.parse(url).buildUpon().build().toString();

		URL requestUrl = new URL(newUrl);
		ALLog.i(TAG, "Executing request get method: " + requestUrl.toString());

		HttpURLConnection conn = getHttpUrlConnection(requestUrl, METHOD_GET);

		// set additional headers
		if (additionalHeaders != null && additionalHeaders.size() > 0) {
			for (Entry<String, String> e : additionalHeaders.entrySet()) {
				conn.setRequestProperty(e.getKey(), e.getValue());
				ALLog.d(TAG, e.getKey() + ": " + e.getValue());
			}
		}
		
		ALLog.d(TAG, "####################################################");
		
		
		conn.connect();
		checkHttpResponse(conn);

		return conn.getInputStream();
	}

	public InputStream requestPost(String url, String params)
			throws ClientProtocolException, IOException {
		
		// Null or empty params both mean no body is written.
		boolean usePostParams = !TextUtils.isEmpty(params);

		String newUrl = Uri.parse(url).buildUpon().build().toString();

		URL requestUrl = new URL(newUrl);
		ALLog.i(TAG, "Executing request POST method: " + requestUrl.toString());
		ALLog.i(TAG, "POST params: " + params);
		
		HttpURLConnection conn = getHttpUrlConnection(requestUrl, METHOD_POST);
		// The fixed length is the byte count in the platform default charset, the same charset the
		// OutputStreamWriter below uses, so the declared length matches the bytes sent; for empty
		// params it is 0.
		conn.setFixedLengthStreamingMode(params.getBytes().length);
		conn.connect();

		// The body is written after connect() but before checkHttpResponse, because reading the
		// response code ends the request and no body can be sent after that.
		if (usePostParams) {
			OutputStreamWriter out = new OutputStreamWriter(
					conn.getOutputStream());
			out.write(params);
			out.flush();
		}
		
		checkHttpResponse(conn);
		
		return conn.getInputStream();
	}

	/**
	 * Checks the response code and throws exception for erroneous responses
	 */
	private void checkHttpResponse(HttpURLConnection conn) throws IOException {
		// Reading the code sends any pending request and blocks until the status line arrives or
		// the read timeout passes.
		int status = conn.getResponseCode();

		// Only 200 passes: a 201 or 204, for example, also ends in an IOException, which the
		// callers in this class turn into ERR_DATA_ERROR or only log.
		if (status != HttpURLConnection.HTTP_OK) {
			IOException error = new IOException("HTTP error: " + status + " " + conn.getResponseMessage());
			// The caller never gets the connection, so it is released here.
			conn.disconnect();
			throw error;
		}
	}

	/**
	 * <p>Creates and returns <code>HttpURLConnection</code> with the set headers<p>
	 */
	private HttpURLConnection getHttpUrlConnection(URL url, String method)
			throws IOException {
		// openConnection does not connect yet, so headers, timeouts and method can still be set
		// here.
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();

		setBaseHeaders(conn);
		// Logged before connect(), while the request properties can still be read; secret headers
		// come out masked.
		printAllRequestHeaders(conn);

		conn.setConnectTimeout(CONN_TIMEOUT);
		conn.setReadTimeout(SO_TIMEOUT);
		conn.setInstanceFollowRedirects(true);
		
		// Any method string other than "GET" is sent as a POST with output enabled.
		if (method.equals(METHOD_GET)) {
			conn.setRequestMethod(METHOD_GET);
		} else {
			conn.setDoOutput(true);
			conn.setRequestMethod(METHOD_POST);
		}

		return conn;
	}

	/**
	 * The SDK getters are called again for each connection, so a changed locale, language or
	 * density shows up on the next request.
	 */
	private void setBaseHeaders(HttpURLConnection conn) {
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		conn.setRequestProperty("X-HitFox-App-Id", mAppID);
		conn.setRequestProperty("X-HitFox-Application-Secret", mAppSecret);
		conn.setRequestProperty("X-HitFox-Api-Token", mAppToken);
		conn.setRequestProperty("X-HitFox-Device-Os-Version", deviceOs);
		conn.setRequestProperty("X-HitFox-Device-Os", "Android");
		conn.setRequestProperty("X-HitFox-Device-Platform", device);
		conn.setRequestProperty("X-HitFox-Api-Version", apiVersion);
		conn.setRequestProperty("X-HitFox-Device-Density", AppLiftSDK.getDisplayDensityString(mContext));
		conn.setRequestProperty("X-HitFox-Locale", AppLiftSDK.getLocale());
		conn.setRequestProperty("X-HitFox-Timezone-Offset", timezoneOffset);
		conn.setRequestProperty("Accept-Language", AppLiftSDK.getLanguage());
		conn.setRequestProperty("X-HitFox-Application-Version",
				AppLiftSDK.getHostAppVersion());
		conn.setRequestProperty("X-HitFox-Application-Id",
				AppLiftSDK.getHostAppPackageName());
		conn.setRequestProperty("X-HitFox-Mac-Address", AppLiftSDK.getMacAddress(mContext));
		conn.setRequestProperty("X-HitFox-Android-Id", AppLiftSDK.getAndroidId(mContext));
		conn.setRequestProperty("X-HitFox-Unique-Device-Id", AppLiftSDK.getIMEI(mContext));
		
		conn.setRequestProperty("X-HitFox-Api-Client", "AppLift Android SDK");
		conn.setRequestProperty("X-HitFox-Api-Client-Version", AppLiftSDK.VERSION_BASE);
	}

	/**
	 * Synchronized on the instance so headers of parallel requests through one helper are not
	 * interleaved in the log. Any exception, for example getRequestProperties refusing once the
	 * connection is open, is only logged, so logging can never stop a request.
	 */
	synchronized private void printAllRequestHeaders(HttpURLConnection conn) {
		try {
			Iterator<String> it = conn.getRequestProperties().keySet()
					.iterator();
			
			while (it.hasNext()) {
				String key = it.next();
				
				if (key != null) {
					
					// A header can hold several values; each is logged on its own line under the
					// same key.
					Iterator<String> values = conn.getRequestProperties().get(key).iterator();
					
					while (values.hasNext()) {
						String value = values.next();
						// credentials are never written to the log
						if (isSecretHeader(key)) {
							value = "***";
						}
						ALLog.d(TAG, key + ":" + value);
					}
				}
			}
		} catch (Exception e) {
			ALLog.e(TAG, "Error printing request headers because the connection probably became dead: " + e.toString());
		}
	}

	private static boolean isSecretHeader(String header) {
		return "X-HitFox-Application-Secret".equalsIgnoreCase(header)
				|| "X-HitFox-Api-Token".equalsIgnoreCase(header);
	}

	/**
	 * Fetches one scratch promotion; onDemand false adds preload=1. Network and parse failures
	 * arrive from getPromotions already wrapped as InterstitialError.
	 */
	public Game getDealGame(boolean onDemand) throws InterstitialError {

		try {
			JSONObject json = getPromotions(HttpClientHelper.PROMOTION_SINGLE, onDemand);

			// Stored before the response is checked, so a reply without games still replaces the
			// previous token, with an empty string when the key is absent.
			DailyGameLoader.setConfirmationToken(json.optString("confirmation_token"));

			if (!json.has("response")) {
				ALLog.e(TAG, "no response for daily hit");
				throw new InterstitialError(InterstitialError.ERR_NO_DATA);
			}
			// Only the first element is used. An empty array ends in a JSONException, which
			// becomes an ERR_DATA_ERROR.
			JSONObject gameObj = (JSONObject) json.getJSONArray("response")
					.get(0);

			return new Game(gameObj);

		} catch (JSONException e) {
			ALLog.e(TAG, "Error getting daily hit: " + e.toString());
			throw new InterstitialError(InterstitialError.ERR_DATA_ERROR,
					e.toString());
		} 
	}
	
	/**
	 * Example: PROMOTION_LIST with onDemand false asks for promotion_format=games_list,
	 * ad_format=games_list and preload=1. An IOException, including a non-200 reply, becomes
	 * ERR_DATA_ERROR without detail, while bad JSON keeps the parser message. The parsed object is
	 * never null on return.
	 */
	public JSONObject getPromotions(int promotionsType, boolean onDemand) throws InterstitialError {

		Map<String,String> params = new HashMap<String,String>();
		switch (promotionsType) {
		case PROMOTION_SINGLE:
			params.put("promotion_format", "scratch");
			// The ad format for the single promotion comes from the SDK's current requesting
			// context instead of a fixed name.
			params.put("ad_format", AppLiftSDK.getRequestingContext());
			if (!onDemand) {
				params.put("preload", "1");
			}
			break;
		case PROMOTION_LIST:
			params.put("promotion_format", "games_list");
			params.put("ad_format", "games_list");
			if (!onDemand) {
				params.put("preload", "1");
			}
			break;
		case PROMOTION_LIST_COVER_FLOW:
			params.put("promotion_format", "cover_flow");
			params.put("ad_format", "cover_flow");
			if (!onDemand) {
				params.put("preload", "1");
			}
			break;
		case PROMOTION_LIST_SLOT_MACHINE:
			params.put("promotion_format", "slot_machine");
			params.put("ad_format", "slot_machine");
			if (!onDemand) {
				params.put("preload", "1");
			}
			break;
		}

		String url = addParametersToRequest(PROMOTIONS_URL, params);

		JSONObject json = null;
		try {
			// Blocks on the network, so this and every public fetch method here must run off the
			// UI thread.
			InputStream instream = requestGet(url, null);

			String result = Util.convertStreamToString(instream);
			ALLog.d(TAG, "Promotions got: " + result);
			instream.close();
			json = new JSONObject(result);

		} catch (IOException e) {
			ALLog.e(TAG, "Error getting promotions: " + e.toString());
			throw new InterstitialError(InterstitialError.ERR_DATA_ERROR);
		} catch (JSONException e) {
			ALLog.e(TAG, "Error getting promotions: " + e.toString());
			throw new InterstitialError(InterstitialError.ERR_DATA_ERROR,
					e.toString());
		}

		return json;
	}

	/**
	 * Values are encoded by the Uri builder; HashMap order is not fixed, so the parameter order in
	 * the URL can change between calls.
	 */
	private String addParametersToRequest(String url, Map<String,String> params) {

		Uri u = Uri.parse(url);
		Uri.Builder b = u.buildUpon();

		for (Entry<String, String> e : params.entrySet()) {
			b.appendQueryParameter(e.getKey(), e.getValue());
		}

		Uri newUri = b.build();

		return newUri.toString();
	}

	/**
	 * Picks cover flow over slot machine when both flags are set, and the plain games list when
	 * neither is.
	 */
	public ArrayList<Game> getGamesList(int page, int perPage,
			ReferenceBool outHasPages, boolean isCoverFlow, boolean isSlotMachine) throws InterstitialError {

		ArrayList<Game> games = new ArrayList<Game>();

		try {

			JSONObject json;
			if (isCoverFlow) {
				json = getPromotions(
						HttpClientHelper.PROMOTION_LIST_COVER_FLOW, false);
			} else if (isSlotMachine) {
				json = getPromotions(HttpClientHelper.PROMOTION_LIST_SLOT_MACHINE, false);
			} else {
				json = getPromotions(HttpClientHelper.PROMOTION_LIST, false);
			}

			// Three outcomes: games in "response" are all parsed and returned; an empty array
			// throws ERR_NO_DATA, which passes the JSONException catch unchanged; no "response"
			// returns an empty list after the status check.
			if (json.has("response")) {
				JSONArray gamesArray = json.getJSONArray("response");
				if (gamesArray.length() == 0) {
					throw new InterstitialError(
							InterstitialError.ERR_NO_DATA,
							"Empty games array received.");
				}

				for (int i = 0; i < gamesArray.length(); i++) {
					// A non-object element fails this cast with a ClassCastException, which is not
					// turned into an InterstitialError.
					JSONObject gameObj = (JSONObject) gamesArray.get(i);
					Game newGame = new Game(gameObj);
					games.add(newGame);
				}
			} else {
				if (json.has("status")) {

					JSONObject status = json.getJSONObject("status");

					// Error code 1 is only logged. A "status" object without "app_error_code"
					// throws and becomes an ERR_DATA_ERROR.
					if (status.getInt("app_error_code") == 1) {

						ALLog.e(TAG, "auth invalid .. resetting token");
					}
				}
			}

			// The token is stored even when no games came back. The key holds only the games
			// list's own token, the one its screen posts.
			if (!isCoverFlow && !isSlotMachine) {
				GamesListLoader.setConfirmationToken(json.optString("confirmation_token"));
			}
			
		} catch (JSONException e) {
			ALLog.e(TAG, "Error getting sponsored games: " + e.toString());
			throw new InterstitialError(InterstitialError.ERR_DATA_ERROR,
					e.toString());
		}

		return games;
	}

	/**
	 * All seven sections are required: a missing key throws and becomes ERR_DATA_ERROR, yet the
	 * sections applied before it stay applied, in the order colors, strings, ad formats, random
	 * formats, 3G formats, settings, assets.
	 */
	public void updateSettings() throws InterstitialError {

		JSONObject json = null;
		try {
			InputStream instream = requestGet(SETTINGS_URL, null);

			String result = Util.convertStreamToString(instream);
			ALLog.d(TAG, "Settings got: " + result);
			instream.close();
			json = new JSONObject(result);

			if (json.has("response")) {
				JSONObject obj = json.getJSONObject("response");

				JSONObject jsonColors = obj.getJSONObject("colors");
				ColorSettings.update(jsonColors);

				JSONObject jsonStrings = obj.getJSONObject("strings");
				TextSettings.update(jsonStrings);
				
				JSONArray jsonAdFormats = obj.getJSONArray("ad_formats");
				AppearanceSettings.updateAdFormats(jsonAdFormats);
				
				JSONArray jsonRandomFormats = obj.getJSONArray("random_ad_formats");
				AppearanceSettings.updateRandomFormats(jsonRandomFormats);
				
				JSONArray jsonRandom3gFormats = obj.getJSONArray("random_3g_ad_formats");
				AppearanceSettings.update3GRandomFormats(jsonRandom3gFormats);
				
				JSONObject jsonUngrouped = obj.getJSONObject("settings");
				AppearanceSettings.updateUngroupedValues(jsonUngrouped);
				
				JSONObject jsonAssets = obj.getJSONObject("assets");
				AssetsHandler.updateAssets(jsonAssets);

			} else {
				ALLog.d(TAG, "Settings are empty");
			}

		} catch (IOException e) {
			ALLog.e(TAG, "Error getting settings: " + e.toString());
			throw new InterstitialError(InterstitialError.ERR_DATA_ERROR);
		} catch (JSONException e) {
			ALLog.e(TAG, "Error getting settings: " + e.toString());
			throw new InterstitialError(InterstitialError.ERR_DATA_ERROR,
					e.toString());
		}
	}

	/**
	 * Fire and forget: the result reaches the rest of the SDK only through
	 * setConnectionLatencyTooHigh, and the Boolean returned by doInBackground is not used
	 * afterwards.
	 */
	public static void checkLatency(final Context context) {

		new AsyncTask<Void, Boolean, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {

				// measure latency
				long lat = measureLatency();

				ALLog.d(TAG, "Latency EDGE current: " + lat);

				// Example: runs of 5200, 4100 and 4800 ms give 4100, which is above 4000, so the
				// flag is set; a run of failures before any success leaves Long.MAX_VALUE and also
				// counts as high.
				boolean isHigh = lat > EDGE_LATENCY_THRESHOLD;

				AppLiftSDK.setConnectionLatencyTooHigh(isHigh);

				return isHigh;
			}

		}.execute();

	}

	/**
	 * Returns the smallest connect-and-respond time of five runs in milliseconds.
	 */
	private static long measureLatency() {

		// Stays Long.MAX_VALUE when no run completes, which the caller reads as too high.
		long minLatency = Long.MAX_VALUE;

		try {

			String newUrl = Uri.parse(ASSETS_URL).buildUpon().build().toString();

			URL requestUrl = new URL(newUrl);
			ALLog.d(TAG, "Executing latency test. Url: " + requestUrl.toString());
			int runs = 5;

			long startTime, endTime, delta;

			for (int i = 0; i < runs; i++) {
				// The measured time covers opening the connection, connecting and reading the
				// status line, since getResponseMessage waits for the reply.
				startTime = System.currentTimeMillis();

				HttpURLConnection conn = getTestConnection(requestUrl);
				try {
					conn.connect();
					conn.getResponseMessage();

					endTime = System.currentTimeMillis();
				} finally {
					// Also when a run times out or fails, so its socket is not left open.
					conn.disconnect();
				}

				// Only completed runs reach here; an exception in a later run ends the loop, and
				// the smallest time so far is returned.
				delta = endTime - startTime;
				if (delta < minLatency) {
					minLatency = delta;
				}
			}

		} catch (MalformedURLException e) {
			ALLog.e(TAG, "Error checking latency: " + e.toString());
		} catch (UnknownHostException e) {
			
			// a value indicating high latency
			minLatency = Long.MAX_VALUE;
		} catch (IOException e) {
			ALLog.e(TAG, "Error checking latency: " + e.toString());
		}

		return minLatency;
	}

	/**
	 * Failures are only logged; nothing is retried and the caller is not told.
	 */
	public void postConfirmationToken(String token) {

		try {
			// Sent as a form body, matching the Content-Type set in setBaseHeaders.
			String params = "confirmation_token=" + token;
		    
		    InputStream instream = requestPost(CONFIRMATION_URL, params);
		    
			String result = Util.convertStreamToString(instream);
			ALLog.d(TAG, "Confirmation token post response: " + result);
			instream.close();
			
		} catch (IOException e) {
			ALLog.e(TAG, "Error posting confirmation: " + e.toString());
		}
	}

	/**
	 * Uses fewer headers than setBaseHeaders, reads the credentials from the SDK getters instead
	 * of this class's static fields, and sets no method, so the default GET is used. It is static
	 * so the latency check needs no helper instance.
	 */
	private static HttpURLConnection getTestConnection(URL url) throws IOException {
		
		ALLog.d(TAG, "Opening test connection..");
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		
		conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
		conn.setRequestProperty("X-HitFox-App-Id", AppLiftSDK.getAppId());
		conn.setRequestProperty("X-HitFox-Application-Secret", AppLiftSDK.getAppSecret());
		conn.setRequestProperty("X-HitFox-Api-Token", AppLiftSDK.getAppToken());
		conn.setRequestProperty("X-HitFox-Device-Os", "Android");
		conn.setRequestProperty("X-HitFox-Device-Platform", device);
		conn.setRequestProperty("X-HitFox-Api-Version", apiVersion);
		// Fixed density value, since no Context is used here to read the real one.
		conn.setRequestProperty("X-HitFox-Device-Density", "mdpi");
		conn.setRequestProperty("X-HitFox-Locale", AppLiftSDK.getLocale());
		conn.setRequestProperty("X-HitFox-Timezone-Offset", timezoneOffset);
		conn.setRequestProperty("Accept-Language", AppLiftSDK.getLanguage());
		conn.setRequestProperty("X-HitFox-Application-Version", AppLiftSDK.getHostAppVersion());
		
		conn.setConnectTimeout(CONN_TIMEOUT);
		conn.setReadTimeout(SO_TIMEOUT);

		return conn;
	}
	
	
}
