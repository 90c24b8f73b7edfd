/*
 * Stand-in for the ShallWeAd SDK (the SDK can't be had here). There is no ad network: initialize
 * does nothing, and the exit dialog is not shown; its listener is told at once, through
 * onResultExitDialog(false, 1), that no ad was shown, so the caller goes on to its next ad.
 */
package com.co.shallwead.sdk.api;

import android.app.Activity;
import android.content.DialogInterface;

public class ShallWeAd {

	/** Reason handed to onResultExitDialog: no ad to show. */
	private static final int REASON_NO_AD = 1;

	public static void initialize(Activity activity) {
	}

	/**
	 * No dialog is shown, so neither dialogListener nor dismissListener is called.
	 */
	public static void showExitDialog(Activity activity, ShallWeAdListener listener,
			ShallWeAdDialogListener dialogListener, DialogInterface.OnDismissListener dismissListener) {
		if (listener != null) {
			listener.onResultExitDialog(false, REASON_NO_AD);
		}
	}

	public interface ShallWeAdListener {
		void onResultInterstitial(boolean result, int reason);

		void onResultExitDialog(boolean result, int reason);

		void onInterstitialClose(int reason);
	}

	public interface ShallWeAdDialogListener {
		void onDismissSelectedButton(int button);
	}
}
