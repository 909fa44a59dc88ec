/*
 * One static switch, read on each call and on by default, silences d, i and e for the whole
 * process.
 */
package com.hf.appliftsdk.android.utils;

import android.util.Log;

/**
 * The SDK's log. d, i and e write only while logging is on (see AppLiftSDK.setLogging); df
 * ("debug forced") always writes, for the lines that must show even with logging off.
 */
public class ALLog {

	private static boolean mLogging = true;

	public static void setLogging(boolean enabled) {
		mLogging = enabled;
	}

	public static void d(String tag, String message) {
		if (mLogging) {
			Log.d(tag, message);
		}
	}

	public static void i(String tag, String message) {
		if (mLogging) {
			Log.i(tag, message);
		}
	}

	public static void e(String tag, String message) {
		if (mLogging) {
			Log.e(tag, message);
		}
	}

	/**
	 * The switch is not checked.
	 */
	public static void df(String tag, String message) {
		Log.d(tag, message);
	}
}
