/*
 * Acts as the app that embeds the SDK. Creating the activity initialises the SDK with itself as
 * both context and delegate. open asks the SDK for the interstitial of a type and starts it with
 * that interstitial's parameters. Every status reported comes back through didChangeStatus, which
 * prints it and keeps it, in order, in statuses.
 */
package com.hf.appliftsdk.example;

import android.app.Activity;
import android.os.Bundle;

import com.hf.appliftsdk.android.AppLiftSDK;
import com.hf.appliftsdk.android.AppLiftSDKDelegate;
import com.hf.appliftsdk.android.ui.InterstitialActivity;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The host app's part: it initialises the SDK with a delegate that prints each status, and opens
 * interstitials the way an app does.
 */
public class HostActivity extends Activity implements AppLiftSDKDelegate {

	public static final String APP_ID = "example-app";
	public static final String APP_SECRET = "example-secret";

	/** Each status the SDK reported, with its data, e.g. "AD_SHOWN {game_id=101}". */
	public final List<String> statuses = new CopyOnWriteArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// this is passed twice: once as the context and once as the delegate that receives
		// didChangeStatus.
		AppLiftSDK.init(this, this, APP_ID, APP_SECRET);
	}

	public void open(AppLiftSDK.AppLiftInterstitialType type) {
		InterstitialActivity.startActivity(this, AppLiftSDK.getInterstitialActivity(type).getInterstitialParams());
	}

	@Override
	public void didChangeStatus(AppliftSdkStatus status, Map<String, String> additionalInformation) {
		// Null extra information gives the bare status name, e.g. "CLOSED"; otherwise the map's
		// own text follows a space.
		String line = status + (additionalInformation == null ? "" : " " + additionalInformation);
		System.out.println("status: " + line);
		// statuses is a copy-on-write list, so a test that iterates over it while a status arrives
		// sees a fixed snapshot and does not fail.
		statuses.add(line);
	}
}
