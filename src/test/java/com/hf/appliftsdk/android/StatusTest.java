/*
 * Checks how SDK statuses leave the SDK. With a host delegate they arrive as strings in
 * host.statuses. Without one (init with a null delegate), they go through
 * UnityPlayer.UnitySendMessage and are read back from Robolectric's ShadowLog. The tests also
 * check that going offline reports ERROR_NETWORK and that setLogging turns the AppLiftSDK log tag
 * on and off.
 */
package com.hf.appliftsdk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.ConnectivityManager;

import com.hf.appliftsdk.example.HostActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StatusTest extends HostFixture {

	@Test
	public void statusesReachTheDelegateAndOfflineIsReported() throws Exception {
		HostActivity host = startHost();
		AppLiftSDK.passStatusToDelegate(AppLiftSDKDelegate.AppliftSdkStatus.AD_SHOWN,
				Collections.singletonMap(AppLiftSDK.GAME_ID_KEY, "7"));
		assertEquals("AD_SHOWN {game_id=7}", host.statuses.get(host.statuses.size() - 1));

		// With Wi-Fi down, isOnline both returns false and pushes ERROR_NETWORK to the delegate.
		setNetwork(ConnectivityManager.TYPE_WIFI, false);
		assertFalse(AppLiftSDK.isOnline(host));
		assertEquals("ERROR_NETWORK", host.statuses.get(host.statuses.size() - 1));
	}

	@Test
	public void withoutDelegateStatusesGoToUnity() {
		setNetwork(ConnectivityManager.TYPE_WIFI, false);
		// Init runs offline, so the ERROR_NETWORK failure is logged before the CLOSED success, and
		// the list assertion depends on that order.
		AppLiftSDK.init(app(), null, HostActivity.APP_ID, HostActivity.APP_SECRET);
		AppLiftSDK.passStatusToDelegate(AppLiftSDKDelegate.AppliftSdkStatus.CLOSED, null);

		assertEquals(List.of("SDKCamera OnRequestFailed ERROR_NETWORK", "SDKCamera OnRequestSucceeded CLOSED"),
				messages("UnityPlayer"));
	}

	@Test
	public void setLoggingSwitchesTheSdkLog() {
		setNetwork(ConnectivityManager.TYPE_WIFI, false);
		// Both inits run offline; only the logging switch differs between them.
		AppLiftSDK.setLogging(false);
		AppLiftSDK.init(app(), null, HostActivity.APP_ID, HostActivity.APP_SECRET);
		assertTrue(messages("AppLiftSDK").isEmpty());

		AppLiftSDK.setLogging(true);
		AppLiftSDK.init(app(), null, HostActivity.APP_ID, HostActivity.APP_SECRET);
		assertTrue(messages("AppLiftSDK").contains("AppLift SDK init"));
	}

	/**
	 * Keeps only the message text of each entry for the tag, in log order.
	 */
	private static List<String> messages(String tag) {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			messages.add(item.msg);
		}
		return messages;
	}
}
