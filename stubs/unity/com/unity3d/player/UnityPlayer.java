package com.unity3d.player;

import android.util.Log;

/**
 * Stand-in for the Unity engine's UnityPlayer, which a Unity game supplies at run time. The SDK
 * compiles against it; this jar leaves it out. It writes each message to the Android log instead
 * of handing it to a game object.
 */
public class UnityPlayer {

	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.i("UnityPlayer", gameObject + " " + method + " " + message);
	}
}
