/*
 * Stand-in for the mNewsK SDK's application check (the SDK can't be had here). It has no service
 * to report to, so the check does nothing.
 */
package com.mNewsK.sdk.api;

import android.app.Activity;

public class CapplicationAPI {

	public static void checkCleanAppInfo(Activity activity) {
	}
}
