/*
 * Loads one promoted game in the background and keeps the outcome in static fields that any caller
 * can read. load clears the shared game and error, stores the context and starts GetDailyGameTask
 * through the platform launcher. The task's doInBackground fills either mGame or mError from the
 * HTTP helper. getGame blocks its caller until one of the two is set, so load has to run first;
 * otherwise nothing ends the wait. The confirmation token is kept in SDK preferences and is
 * separate from the load state.
 */
package com.hf.appliftsdk.android.ui.loaders;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;

import com.hf.appliftsdk.android.AppLiftSDK;
import com.hf.appliftsdk.android.backend.HttpClientHelper;
import com.hf.appliftsdk.android.backend.model.promotions.Game;
import com.hf.appliftsdk.android.errors.InterstitialError;
import com.hf.appliftsdk.android.utils.ALLog;

import java.util.concurrent.Executor;

public class DailyGameLoader {

    private static final String TAG = DailyGameLoader.class.getSimpleName();
    /**
     * Preference key for the daily game's token. It differs from the games-list key, so the two
     * tokens never overwrite each other.
     */
    private static final String PREF_CONFIRMATION_TOKEN_DAILY_GAME = "pref_confirmation_token_daily_game";

    /**
     * Context from the most recent load call. The background task reads it when it builds the HTTP
     * helper, so a newer load replaces it for a task that has not yet run.
     */
    private static Context mContext;
    private static boolean mFirstLoad;

    /**
     * Both fields are volatile so that the polling loop in invokeAndWaitForGame sees writes made
     * on the task's worker thread.
     */
    private static volatile Game mGame;
    private static volatile InterstitialError mError;

    /**
     * Null while a load is pending and after a successful load. It is set only when the backend
     * call threw.
     */
    public static InterstitialError getError() {
        return mError;
    }

    public static void setConfirmationToken(final String confirmationToken) {
        ALLog.d(TAG, "Confirmation Token received: " + confirmationToken);
        AppLiftSDK.Prefs.setSetting(PREF_CONFIRMATION_TOKEN_DAILY_GAME, confirmationToken);
    }

    public static String getConfirmationToken() {
        // Returns an empty string when no token has been saved yet.
        return AppLiftSDK.Prefs.getSetting(PREF_CONFIRMATION_TOKEN_DAILY_GAME, "");
    }

    public static void load(Context cnt, boolean isOnDemand) {
        ALLog.d(TAG, "Start loading daily game");
        mContext = cnt;
        // Cleared before the task starts, so a game or error left by an earlier load is not taken
        // as the new result.
        mGame = null;
        mError = null;
        // wasFirstLoad stays true from here until a failed load resets it. It is set before the
        // task starts, so a load that fails at once still leaves it false.
        mFirstLoad = true;
        PlatformDependentTask.Launcher.startPlatformDependentTask(new GetDailyGameTask(isOnDemand));
    }

    public static Game getGame() {
        invokeAndWaitForGame();
        return mGame;
    }

    /**
     * The spawned thread spins and yields until the task sets mGame or mError. join makes the
     * calling thread wait for it, so getGame returns only once one of them is set or the join is
     * interrupted. After a failed load, getGame returns null.
     */
    private static void invokeAndWaitForGame() {
        if (mGame == null) {
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (mGame == null && mError == null) {
                        Thread.yield();
                        ALLog.d(TAG, "Waiting for game...");
                    }
                }
            });
            // Checked again in case the task finished while the thread was being built; if so, the
            // wait is skipped entirely.
            if (mGame == null) {
                t.start();
                try {
                    t.join();
                } catch (InterruptedException e) {
                    // interruption only ends the wait early
                }
            }
        }
    }

    public static boolean wasFirstLoad() {
        return mFirstLoad;
    }

    /**
     * Pairs a game with the bitmap to show for it, keeping both exactly as passed in.
     */
    public static class DisplayedGame {

        private Game game;
        private Bitmap gamePicture;

        public DisplayedGame(Game game, Bitmap gamePicture) {
            this.game = game;
            this.gamePicture = gamePicture;
        }

        public Game getGame() {
            return game;
        }

        public Bitmap getPicture() {
            return gamePicture;
        }

    }

    /**
     * The Boolean varargs are ignored, and the on-demand flag arrives through the constructor
     * instead. The result is written to the static fields, and doInBackground always returns null.
     */
    static class GetDailyGameTask extends AsyncTask<Boolean, Void, Game> implements PlatformDependentTask {

        boolean isOnDemand = false;

        public GetDailyGameTask(boolean isOnDemand) {
            super();
            this.isOnDemand = isOnDemand;
        }

        @Override
        protected Game doInBackground(Boolean... params) {
            HttpClientHelper httpHelper = new HttpClientHelper(mContext, AppLiftSDK.getAppId(), AppLiftSDK.getAppSecret(), AppLiftSDK.getAppToken());
            try {
                // On success only mGame is set. mError stays null as load left it, which ends the
                // wait in getGame.
                mGame = httpHelper.getDealGame(isOnDemand);
            } catch (InterstitialError e) {
                mError = e;
                // A failure both ends the wait through mError and turns wasFirstLoad to false. The
                // error message is also passed on to the SDK delegate.
                mFirstLoad = false;
                AppLiftSDK.passErrorEventToDelegate(e.getErrorMessage());
            }
            return null;
        }

        /**
         * These wrappers expose AsyncTask's start methods under the PlatformDependentTask
         * contract. The executor variant needs Honeycomb or later.
         */
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public void executeOnExecutor(Executor threadPoolExecutor) {
            super.executeOnExecutor(threadPoolExecutor);
        }

        public void execute() {
            super.execute();
        }

    }

}
