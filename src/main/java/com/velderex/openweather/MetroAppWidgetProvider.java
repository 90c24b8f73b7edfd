/*
 * Builds the home-screen widget's RemoteViews from WeatherDatas, using the 5x2 layout only when
 * the widget is more than 4 cells wide and more than 1 tall. Both layouts go through
 * buildLayoutFor4x2: it fills the date and time from the current Calendar, then the current
 * conditions, today's min/max and a seven-day list. It then wires the click intents and shows
 * either the Today or the Weekly panel, according to the tab stored under KEY_NAME. The clock and
 * time-tick overrides hand the base class this provider's own alarm request code and receiver.
 * onReceive lets the base class handle a broadcast first, then passes the action to actionTab.
 */
package com.velderex.openweather;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Calendar;

public class MetroAppWidgetProvider extends BaseAppWidgetProvider {
	/**
	 * Key for this widget's stored tab, also appended to the tab-switch broadcast actions.
	 */
	private static final String KEY_NAME = "Metro";
	private static final int ALARM_REQUEST = 1000;
	/**
	 * Static so that later destroy and revive calls use the receiver registered by runTimeTic, not
	 * the one passed to them.
	 */
	private static BroadcastReceiver mReceiver;
	
	@Override
	protected RemoteViews buildLayout(Context context, int id, int w, int h, WeatherDatas data, boolean visibleProgress) {
		RemoteViews views;
		// For example, w=5,h=2 gives the 5x2 layout, while w=4,h=2 or w=5,h=1 gives the 4x2 layout
		// with short English day names.
		if (w > 4 && h > 1) {
			views = buildLayoutFor5x2(context, data);
		} else {
			views = buildLayoutFor4x2(context, data, R.layout.widget_metro_4x2, R.array.day_of_week_eng_s);
		}
		// INVISIBLE rather than GONE keeps the progress bar's space, so the layout does not shift.
		views.setViewVisibility(R.id.ProgressBar, visibleProgress ? View.VISIBLE : View.INVISIBLE);
		return views;
	}
	
	@Override
	protected void runClock(Context context, int request) {
		// The passed request code is ignored, so this widget's alarm always uses ALARM_REQUEST.
		super.runClock(context, ALARM_REQUEST);
	}
	
	@Override
	protected void destroyClock(Context context, int request) {
		super.destroyClock(context, ALARM_REQUEST);
	}
	
	@Override
	protected void runTimeTic(Context context, BroadcastReceiver receiver) {
		// Registers this provider as the tick receiver and remembers it in mReceiver.
		super.runTimeTic(context, this);
		mReceiver = this;
	}

	@Override
	protected void destroyTimeTic(Context context, BroadcastReceiver receiver) {
		super.destroyTimeTic(context, mReceiver);
	}

	@Override
	protected boolean reviveTimeTic(Context context, BroadcastReceiver receiver) {
		return super.reviveTimeTic(context, mReceiver);
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		actionTab(context, intent.getAction(), KEY_NAME);
	}
	
	/**
	 * Starts from the shared 4x2 content with full day names, then adds rain and two Life values;
	 * a missing value leaves the layout's default text.
	 */
	private RemoteViews buildLayoutFor5x2(Context context, WeatherDatas data) {
		RemoteViews views = buildLayoutFor4x2(context, data, R.layout.widget_metro_5x2, R.array.day_of_week);
		if (data != null) {
			int location = WeatherDatas.MAP_TYPE_MAIN;
			String datas = data.getData(location, "Now", "n_rain");
			if (datas != null) {
				views.setTextViewText(R.id.RainTextView, datas);
			}
			datas = data.getData(location, "Life", "j_j_4");
			if (datas != null) {
				views.setTextViewText(R.id.SpfTextView, datas);
			}
			datas = data.getData(location, "Life", "j_t_4");
			if (datas != null) {
				views.setTextViewText(R.id.SpfStateTextView, datas);
			}
		}
		// The three social icons open a web page or launch an installed app by its package name.
		views.setOnClickPendingIntent(R.id.FacebookImageView, createActivityIntent(context, "https://www.facebook.com/examplepage?ref=hl"));
		views.setOnClickPendingIntent(R.id.TwitterImageView, createActivityIntent(context, "https://twitter.com/exampleuser"));
		views.setOnClickPendingIntent(R.id.KakaotalkImageView, createActivityIntentForPackage(context, "com.kakao.talk"));
		return views;
	}
	
	private RemoteViews buildLayoutFor4x2(Context context, WeatherDatas data, int layoutId, int daysId) {
		RemoteViews views = new RemoteViews(context.getPackageName(), layoutId);
		Resources resources = context.getResources();
		// The same Calendar is reused: the header and today's slash date are formatted before the
		// weekly loop moves it to each forecast day.
		Calendar calendar = Calendar.getInstance();
		String[] days = resources.getStringArray(daysId);
		String dayOfWeek = getWeek(calendar, days);
		String ampm = getAmPm(calendar, resources.getStringArray(R.array.am_pm));
		String time = getTime(calendar);
		String date = getDate(calendar, ".");
		// The day name goes in parentheses after the dot-separated date.
		date += "(" + dayOfWeek + ")";
		views.setTextViewText(R.id.DateTextView, date);
		views.setTextViewText(R.id.TimeTextView, ampm + " " + time);
		// The Weekly panel shows the same am/pm and time in separate views.
		views.setTextViewText(R.id.WeeklyAmPmTextView, ampm);
		views.setTextViewText(R.id.WeeklyTimeTextView, time);
		if (data != null) {
			int location = WeatherDatas.MAP_TYPE_MAIN;
			views.setTextViewText(R.id.LocationTextView, data.getCurrentLocationName());
			String dateTime = data.getTime(location, "Info", "Time", true);
			if (dateTime != null) {
				views.setTextViewText(R.id.UpdateTextView, dateTime);
			}
			// The update hour is passed with the weather code when choosing the current icon; a
			// negative id means no icon is set.
			int hour = data.getHour(location, "Info", "Time");
			int iconId = data.getImageId(location, "Now", "code", ImageIds.TYPE_OMG_WB_386X326, hour);
			if (iconId >= 0) {
				views.setImageViewResource(R.id.IconImageView, iconId);
			}
			String datas = data.getData(location, "Now", "wea");
			if (datas != null) {
				views.setTextViewText(R.id.WeatherTextView, datas);
			}
			datas = data.getTemp(location, "Now", "n_t");
			if (datas != null) {
				views.setTextViewText(R.id.TempTextView, datas);
			}
			datas = data.getData(location, "Now", "n_h");
			if (datas != null) {
				views.setTextViewText(R.id.RainfallTextView, datas);
			}
			// Wind is shown only when both speed (n_s) and direction (n_d) exist, as "direction
			// speed".
			datas = data.getData(location, "Now", "n_s");
			if (datas != null) {
				String wind = data.getData(location, "Now", "n_d");
				if (wind != null) {
					views.setTextViewText(R.id.WindTextView, wind + " " + datas);
				}
			}
			datas = data.getTemp(location, "Now", "f_t");
			if (datas != null) {
				views.setTextViewText(R.id.FillTempTextView, datas);
			}
			WeatherDatas.FineDust finedust = data.getFinedust(location, "Now", "n_pm");
			if (finedust != null) {
				views.setTextViewText(R.id.Pm10TextView, finedust.mNum);
				views.setTextViewText(R.id.Pm10StateTextView, finedust.mText);
				views.setTextColor(R.id.Pm10StateTextView, finedust.mTextColor);
			}
			// Today's date is formatted again with "/" for the Daily lookup; the min comes from
			// index 0 of the t_low result and the max from index 1 of the t_high result.
			date = getDate(calendar, "/");
			views.setTextViewText(R.id.TodayMinTextView, getMinMaxForDate(data, location, "Daily", "t_low", date)[0]);
			views.setTextViewText(R.id.TodayMaxTextView, getMinMaxForDate(data, location, "Daily", "t_high", date)[1]);
			// Seven view ids per row, indexed by day; the loop bound comes from weeklyDates, so
			// every array must have the same length.
			int[] weeklyDates = {
					R.id.Date1TextView, R.id.Date2TextView,
					R.id.Date3TextView, R.id.Date4TextView,
					R.id.Date5TextView, R.id.Date6TextView,
					R.id.Date7TextView
			};
			int[] icons = {
					R.id.Icon1ImageView, R.id.Icon2ImageView,
					R.id.Icon3ImageView, R.id.Icon4ImageView,
					R.id.Icon5ImageView, R.id.Icon6ImageView,
					R.id.Icon7ImageView
			};
			int[] maxs = {
					R.id.Max1TextView, R.id.Max2TextView,
					R.id.Max3TextView, R.id.Max4TextView,
					R.id.Max5TextView, R.id.Max6TextView,
					R.id.Max7TextView
			};
			int[] mins = {
					R.id.Min1TextView, R.id.Min2TextView,
					R.id.Min3TextView, R.id.Min4TextView,
					R.id.Min5TextView, R.id.Min6TextView,
					R.id.Min7TextView
			};
			int[] rainfalls = {
					R.id.Rainfall1TextView, R.id.Rainfall2TextView,
					R.id.Rainfall3TextView, R.id.Rainfall4TextView,
					R.id.Rainfall5TextView, R.id.Rainfall6TextView,
					R.id.Rainfall7TextView
			};
			int i, num=weeklyDates.length;
			String key;
			for (i=0; i<num; i++) {
				// Days are read from groups Week_0 to Week_6; a day without a date is skipped and
				// keeps its old views.
				key = "Week_" + i;
				datas = data.getData(location, key, "date");
				if (datas != null) {
					// Takes the part before the first space and splits it on "/" as
					// year/month/day; the month is decremented because Calendar months start at 0.
					String[] oneDate = datas.split(" ")[0].split("/");
					calendar.set(Integer.parseInt(oneDate[0]), Integer.parseInt(oneDate[1])-1, Integer.parseInt(oneDate[2]));
					dayOfWeek = getWeek(calendar, days);
					// Shown as month/day followed by the day name worked out from that date.
					views.setTextViewText(weeklyDates[i], oneDate[1] + "/" + oneDate[2] + "(" + dayOfWeek + ")");
					iconId = data.getImageId(location, key, "code_P", ImageIds.TYPE_OMG_WB_386X326);
					if (iconId >= 0) {
						views.setImageViewResource(icons[i], iconId);
					}
					datas = data.getTemp(location, key, "t_high");
					if (datas != null) {
						views.setTextViewText(maxs[i], datas);
					}
					datas = data.getTemp(location, key, "t_low");
					if (datas != null) {
						views.setTextViewText(mins[i], datas);
					}
					datas = data.getData(location, key, "p_rain2");
					if (datas != null) {
						views.setTextViewText(rainfalls[i], datas);
					}
				}
			}
		}
		// Either panel opens MainActivity; the setup icon opens it with the setup dialog
		// requested.
		views.setOnClickPendingIntent(R.id.TodayTabLayout, createActivityIntent(context, MainActivity.class));
		views.setOnClickPendingIntent(R.id.WeeklyTabLayout, createActivityIntent(context, MainActivity.class));
		views.setOnClickPendingIntent(R.id.SetupImageView, createActivityIntent(context, MainActivity.class, MainActivity.KEY_DIALOG, MainActivity.DIALOG_SETUP));
		// One PendingIntent serves the same icon on both panels.
		PendingIntent intent = createActivityIntent(context, "https://play.google.com/store/apps/details?id=com.example.parking");
		views.setOnClickPendingIntent(R.id.TodayParkingparkImageView, intent);
		views.setOnClickPendingIntent(R.id.WeeklyParkingparkImageView, intent);
		views.setOnClickPendingIntent(R.id.UpdateImageView, createBroadcastIntent(context, "com.velderex.openweather.action.UPDATE"));
		// Each panel's tab button asks for the other panel; the KEY_NAME suffix is the action
		// actionTab receives through onReceive.
		views.setOnClickPendingIntent(R.id.TodayTapImageButton, createBroadcastIntent(context, "com.velderex.openweather.action.TAB_WEEKLY." + KEY_NAME));
		views.setOnClickPendingIntent(R.id.WeeklyTapImageButton, createBroadcastIntent(context, "com.velderex.openweather.action.TAB_TODAY." + KEY_NAME));
		int tab = getTab(context, KEY_NAME);
		// Any stored value other than TAB_TODAY shows the Weekly panel.
		if (tab == TAB_TODAY) {
			views.setViewVisibility(R.id.TodayTabLayout, View.VISIBLE);
			views.setViewVisibility(R.id.WeeklyTabLayout, View.GONE);
		} else {
			views.setViewVisibility(R.id.TodayTabLayout, View.GONE);
			views.setViewVisibility(R.id.WeeklyTabLayout, View.VISIBLE);
		}
		return views;
	}
}
