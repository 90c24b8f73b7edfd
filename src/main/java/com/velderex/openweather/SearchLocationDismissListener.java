/*
 * Holds what a location search dialog produces: the chosen code and area parts, a request number
 * and a change flag, which start as null, null, -1 and false. Subclasses provide onDismiss and
 * read these values there when the dialog closes.
 */
package com.velderex.openweather;

import android.content.DialogInterface;

abstract public class SearchLocationDismissListener implements DialogInterface.OnDismissListener {

	private String mCode = null;
	private String[] mArea = null;
	private boolean mChange = false;
	private int mRequest = -1;

	public void change() {
		mChange = true;
	}

	public boolean checkChange() {
		return mChange;
	}

	public void setLocation(String code, String[] area) {
		mCode = code;
		mArea = area;
	}

	public String getCode() {
		return mCode;
	}

	public String[] getArea() {
		return mArea;
	}

	public void setRequest(int request) {
		mRequest = request;
	}

	public int getRequest() {
		return mRequest;
	}
}
