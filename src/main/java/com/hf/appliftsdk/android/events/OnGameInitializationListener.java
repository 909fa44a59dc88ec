package com.hf.appliftsdk.android.events;

import com.hf.appliftsdk.android.errors.InterstitialError;

/**
 * This callback will be called when AppLiftSDK has finished fetching games list. <br>
 */
public interface OnGameInitializationListener {

    /**
     * This method will be called when AppLiftSDK has finished fetching games list. <br>
     */
    public void onLoadingCompleted( int games );

    /**
     * This method will be called when some error happened during games loading. <br>
     * @param error - You may get detailed information about error by calling error.getErrorMessage <br>
     */
    public void onFailed( InterstitialError error );

    /**
     * This method will be called if currently loading process was aborted <br>
     */
    public void onLoadingAborted();
}
