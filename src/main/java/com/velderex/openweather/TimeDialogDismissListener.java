package com.velderex.openweather;

import android.content.DialogInterface;

/**
 * Carries the time dialog's request and picked time to the subclass's onDismiss. The hour and
 * minute stay 0 until the dialog sets the time it opens with, or a picked one.
 */
public abstract class TimeDialogDismissListener implements DialogInterface.OnDismissListener {

	private int mRequest;
	private int mHour, mMinute;

	public void setRequest(int request) {
		mRequest = request;
	}

	public void setTime(int hour, int minute) {
		mHour = hour;
		mMinute = minute;
	}

	public int getRequest() {
		return mRequest;
	}

	public int getHour() {
		return mHour;
	}

	public int getMinute() {
		return mMinute;
	}
}
