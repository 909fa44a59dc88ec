/*
 * Looks a resource id up by name and type in the app's own package, through
 * Resources.getIdentifier.
 */
package com.hf.appliftsdk.android.utils;

import android.content.Context;

/**
 * Finds resources by name, so the SDK's code does not depend on the ids of the app it is merged
 * into.
 */
public class ResIdUtil {

	/**
	 * Returns 0 when the app's package has no resource of that name and type.
	 */
	public static int getResIdByName(Context context, String name, String type) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}
}
