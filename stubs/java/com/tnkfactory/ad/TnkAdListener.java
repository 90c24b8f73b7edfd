/*
 * Stand-in for the TNK ad SDK's interstitial listener (the SDK can't be had here). TnkSession's
 * stand-in has no ad to show and reports that through onFailure.
 */
package com.tnkfactory.ad;

public interface TnkAdListener {

	void onClose(int type);

	void onShow();

	void onLoad();

	void onFailure(int errCode);
}
