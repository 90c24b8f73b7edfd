/*
 * Stand-in for the TNK ad SDK's session (the SDK can't be had here). There is no ad network:
 * preparing an interstitial loads nothing, and showing one reports at once through the listener's
 * onFailure that there is no ad, so the caller goes on with its own fallback.
 */
package com.tnkfactory.ad;

import android.app.Activity;

public class TnkSession {

	/** Error code handed to onFailure: no ad to show. */
	private static final int FAIL_NO_AD = -1;

	public static void prepareInterstitialAd(Activity activity, String logicName) {
	}

	public static void showInterstitialAd(Activity activity, String logicName, TnkAdListener listener) {
		if (listener != null) {
			listener.onFailure(FAIL_NO_AD);
		}
	}
}
