/*
 * Stand-in for the Adlib ad mediation SDK's manager (the SDK can't be had here). There is no ad
 * network: each time the activity resumes, the banner request is answered on the ads handler with
 * what -1 (failed to receive an ad), and nothing is put into the ads container. The exit ad
 * dialog has no ad and does not open.
 */
package com.mocoplex.adlib;

import android.app.Activity;
import android.os.Handler;

public class AdlibManager {

	/** Handler message: no banner ad received. */
	private static final int MSG_FAILED = -1;

	private Handler adsHandler;

	public AdlibManager(String apiKey) {
	}

	public void onCreate(Activity activity) {
	}

	public void onResume(Activity activity) {
		if (adsHandler != null) {
			adsHandler.obtainMessage(MSG_FAILED, "no ad").sendToTarget();
		}
	}

	public void onPause(Activity activity) {
	}

	public void onDestroy(Activity activity) {
	}

	public void setAdsContainer(int id) {
	}

	public void setAdsHandler(Handler handler) {
		adsHandler = handler;
	}

	public void enableBannerRefresh(boolean enable) {
	}

	public void showAdDialog(String cancel, String ok, String message) {
	}
}
