package com.hf.appliftsdk.android.events;

/**
 * This callback will be called when AppLiftSDK has finished fetching games list. <br>
 */
public interface OnGameLoadedListener {

    /**
     * This callback will be called when AppLiftSDK has finished fetching games list. <br>
     */
    public void onGameLoaded( int games );
    
}
