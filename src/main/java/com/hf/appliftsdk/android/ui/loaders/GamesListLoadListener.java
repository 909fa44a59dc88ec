/*
 * Receives the outcome of loading one page of games: either the list together with the display
 * flags it was requested for, or an error.
 */
package com.hf.appliftsdk.android.ui.loaders;

import com.hf.appliftsdk.android.backend.model.promotions.Game;
import com.hf.appliftsdk.android.errors.InterstitialError;

import java.util.ArrayList;

public interface GamesListLoadListener {

	public void onGamesListLoadFinished(ArrayList<Game> gameList, boolean isCoverFlow, boolean isSlotMachineView);

	public void onGamesListLoadError(InterstitialError error);
}
