/*
 * Schedules and cancels a one-shot broadcast alarm one minute ahead, aimed at a receiver class and
 * tagged with a request number. end finds the same PendingIntent only when it is given the same
 * class and request number as start, because the number is the request code and the action must
 * match.
 */
package com.velderex.openweather;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

public class ClockAlarm {
	public static final String KEY_REQUEST = "Request";

	public void start(Context context, Class cls, int request) {
		Intent intent = new Intent(context, cls);
		intent.setAction("com.velderex.openweather.action.ALARM");
		intent.putExtra(KEY_REQUEST, request);
		// FLAG_CANCEL_CURRENT drops any earlier PendingIntent with this class, action and request
		// code, so the new extras take effect.
		PendingIntent sender = PendingIntent.getBroadcast(context, request, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		if (sender == null)
			return;
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// RTC counts wall-clock time and does not wake a sleeping device.
		am.set(AlarmManager.RTC, getMillisForNextMinute(), sender);
	}

	public void end(Context context, Class cls, int request) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, cls);
		intent.setAction("com.velderex.openweather.action.ALARM");
		PendingIntent sender = PendingIntent.getBroadcast(context, request, intent, 0);
		am.cancel(sender);
		sender.cancel();
	}

	/**
	 * Adds one minute without rounding, so 10:15:42 gives 10:16:42.
	 */
	private long getMillisForNextMinute() {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.MINUTE, 1);
		return c.getTimeInMillis();
	}
}
