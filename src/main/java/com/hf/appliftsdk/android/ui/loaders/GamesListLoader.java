/*
 * One-shot background task that fetches one page of sponsored games and hands the result to a
 * listener. doInBackground asks the HTTP helper for that page with the cover-flow and slot-machine
 * flags given at construction, and keeps any thrown error in a field. onPostExecute then runs on
 * the UI thread and reports exactly one outcome: the list or an error. The static
 * confirmation-token helpers only read and write a preference and do not depend on any task
 * instance.
 */
package com.hf.appliftsdk.android.ui.loaders;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.hf.appliftsdk.android.AppLiftSDK;
import com.hf.appliftsdk.android.backend.HttpClientHelper;
import com.hf.appliftsdk.android.backend.model.promotions.Game;
import com.hf.appliftsdk.android.errors.InterstitialError;
import com.hf.appliftsdk.android.utils.ALLog;

import java.util.ArrayList;
import java.util.concurrent.Executor;

public class GamesListLoader extends AsyncTask<Void, Void, ArrayList<Game>> implements PlatformDependentTask {

    private static final String PREF_CONFIRMATION_TOKEN_GAMES_LIST = "pref_confirmation_token_games_list";

    private GamesListLoadListener listener;
    private Context context;
    private int page;
    boolean coverFlowFormat;
    boolean slotMachineFormat;

    /**
     * Written on the worker thread and read in onPostExecute, which AsyncTask runs after
     * doInBackground has returned.
     */
    private InterstitialError error;

    public GamesListLoader(Context context, GamesListLoadListener listener, int page, boolean isCoverFlow, boolean isSlotMachine) {
        this.context = context;
        this.listener = listener;
        this.page = page;
        this.coverFlowFormat = isCoverFlow;
        this.slotMachineFormat = isSlotMachine;
    }

    @Override
    protected ArrayList<Game> doInBackground(Void... params) {
        ArrayList<Game> games = null;
        // With a null context no request is made and games stays null. onPostExecute then reports
        // this as a data error.
        if (context != null) {
            try {
                games = getSponsoredGamesList(context);
            } catch (InterstitialError e) {
                error = e;
            }
        }
        return games;
    }

    /**
     * Method for setting confirmationToken
     *
     * @param confirmationToken
     */
    public static void setConfirmationToken(final String confirmationToken) {
        ALLog.d("GameListLoader", "Confirmation Token received: " + confirmationToken);
        AppLiftSDK.Prefs.setSetting(PREF_CONFIRMATION_TOKEN_GAMES_LIST, confirmationToken);
    }

    public static String getConfirmationToken() {
        return AppLiftSDK.Prefs.getSetting(PREF_CONFIRMATION_TOKEN_GAMES_LIST, "");
    }

    private ArrayList<Game> getSponsoredGamesList(Context context) throws InterstitialError {
        HttpClientHelper httpHelper = new HttpClientHelper(context, AppLiftSDK.getAppId(), AppLiftSDK.getAppSecret(), AppLiftSDK.getAppToken());
        // Passes the stored page number, a fixed 5 and null to getGamesList, together with both
        // format flags.
        return httpHelper.getGamesList(page, 5, null, coverFlowFormat, slotMachineFormat);
    }

    @Override
    protected void onPostExecute(ArrayList<Game> result) {
        // Any non-null list counts as success, including an empty one, and the flags are echoed
        // back so the listener knows which layout was requested.
        if (result != null) {
            listener.onGamesListLoadFinished(result, coverFlowFormat, slotMachineFormat);
        } else if (error != null)
            listener.onGamesListLoadError(error);
        else {
            // Reached when neither a list nor an exception came back, for example when the context
            // was null.
            listener.onGamesListLoadError(new InterstitialError(InterstitialError.ERR_DATA_ERROR));
        }
    }

    /**
     * Executor variant for Honeycomb and later; execute below is the plain AsyncTask start.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void executeOnExecutor(Executor threadPoolExecutor) {
        super.executeOnExecutor(threadPoolExecutor);
    }

    public void execute() {
        super.execute();
    }


}
