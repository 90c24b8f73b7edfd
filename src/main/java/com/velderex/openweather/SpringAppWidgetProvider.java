/*
 * Builds the RemoteViews for the two-tab "Spring" widget, whose panels are a today panel and a
 * weekly panel in one 4x2 layout. The code fills both panels from WeatherDatas on every build. It
 * then uses the tab stored under KEY_NAME to decide which panel is visible and which tab images
 * and background to show. Tapping a tab sends a broadcast whose action ends in KEY_NAME. onReceive
 * passes each action, with that key, to actionTab, so tab switching goes through the broadcast
 * path. Clock and time-tick overrides use request code 700 and a class-wide receiver reference.
 */
package com.velderex.openweather;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Calendar;

public class SpringAppWidgetProvider extends BaseAppWidgetProvider {

	private static BroadcastReceiver mReceiver;
	private static final int ALARM_REQUEST = 700;
	/**
	 * Suffix on the tab broadcast actions and the key for getTab and actionTab. All three must use
	 * the same string, or tab taps will not switch this widget.
	 */
	private static final String KEY_NAME = "Spring";

	@Override
	protected RemoteViews buildLayout(Context context, int id, int cellWidth, int cellHeight,
			WeatherDatas weatherDatas, boolean isLoading) {
		RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_spring_4x2);

		Resources res = context.getResources();
		Calendar calendar = Calendar.getInstance();

		// 요일(영문)
		String[] weeks = context.getResources().getStringArray(R.array.day_of_week_eng_s);
		String week = getWeek(calendar, weeks);

		// date time
		rv.setTextViewText(R.id.DateTimeTextView,
				getDate(calendar, ".") + "(" + week + ") "
						+ getAmPm(calendar, res.getStringArray(R.array.am_pm)) + " "
						+ getTime(calendar));

		// Fallback hour used for the background choice when there is no data; since it is only
		// replaced from Info/Time, a null weatherDatas always yields the day background on the
		// today tab.
		int hour = 10;
		if (weatherDatas != null) {
			int mapType = WeatherDatas.MAP_TYPE_MAIN;
			// The location label is written only when the Info/Time value exists, combining the
			// location name and that time as "name / time".
			String value = weatherDatas.getTime(mapType, "Info", "Time");
			if (value != null) {
				rv.setTextViewText(R.id.LocationTextView, weatherDatas.getCurrentLocationName()
						+ " / " + value);
			}

			// weather icon
			hour = weatherDatas.getHour(mapType, "Info", "Time");
			String key = "Now";
			int imageId = weatherDatas.getImageId(mapType, key, "code", ImageIds.TYPE_OMG_WB_386X326, hour);
			if (imageId >= 0) {
				rv.setImageViewResource(R.id.IconImageView, imageId);
			}

			// 날씨 정보
			value = weatherDatas.getData(mapType, key, "wea");
			if (value != null) {
				rv.setTextViewText(R.id.WeatherTextView, value);
			}

			// 현재온도
			value = weatherDatas.getTemp(mapType, key, "n_t");
			if (value != null) {
				rv.setTextViewText(R.id.TempTextView, value);
			}

			// 체감온도(f_t)
			value = weatherDatas.getTemp(mapType, key, "f_t");
			if (value != null) {
				rv.setTextViewText(R.id.FillTempTextView, value);
			}

			// 일별정보 최대/최저 온도
			String date = getDate(calendar, "/");
			rv.setTextViewText(R.id.MaxTextView,
					getMinMaxForDate(weatherDatas, mapType, "Daily", "t_high", date)[1]);
			rv.setTextViewText(R.id.MinTextView,
					getMinMaxForDate(weatherDatas, mapType, "Daily", "t_low", date)[0]);

			// set weathers
			String humidity = res.getString(R.string.unit_humidity);
			// These arrays are parallel. Array index i holds the views for entry Week_i, while the
			// view ids are numbered from 1, so Week_0 fills the Date1 and Max1 views.
			int[] dateViews = new int[] { R.id.Date1TextView, R.id.Date2TextView, R.id.Date3TextView,
					R.id.Date4TextView, R.id.Date5TextView, R.id.Date6TextView };
			int[] weekViews = new int[] { R.id.Week1TextView, R.id.Week2TextView, R.id.Week3TextView,
					R.id.Week4TextView, R.id.Week5TextView, R.id.Week6TextView };
			int[] iconViews = new int[] { R.id.Icon1ImageView, R.id.Icon2ImageView, R.id.Icon3ImageView,
					R.id.Icon4ImageView, R.id.Icon5ImageView, R.id.Icon6ImageView };
			int[] maxViews = new int[] { R.id.Max1TextView, R.id.Max2TextView, R.id.Max3TextView,
					R.id.Max4TextView, R.id.Max5TextView, R.id.Max6TextView };
			int[] minViews = new int[] { R.id.Min1TextView, R.id.Min2TextView, R.id.Min3TextView,
					R.id.Min4TextView, R.id.Min5TextView, R.id.Min6TextView };
			int[] rainViews = new int[] { R.id.Rainfall1TextView, R.id.Rainfall2TextView,
					R.id.Rainfall3TextView, R.id.Rainfall4TextView, R.id.Rainfall5TextView,
					R.id.Rainfall6TextView };

			int length = dateViews.length;

			for (int i = 0; i < length; i++) {
				key = "Week_" + i;
				value = weatherDatas.getData(mapType, key, "date");
				if (value != null) {
					value = value.split(" ")[0];
					String[] dateParts = value.split("/");

					// date
					calendar.set(Integer.parseInt(dateParts[0]), Integer.parseInt(dateParts[1]) - 1,
							Integer.parseInt(dateParts[2]));
					// The Calendar is set from the parsed year, month minus one, and day, so the
					// getWeek call just below reports that forecast day's weekday; the label shows
					// month/day.
					rv.setTextViewText(dateViews[i], dateParts[1] + "/" + dateParts[2]);

					// week
					rv.setTextViewText(weekViews[i], "(" + getWeek(calendar, weeks) + ")");

					// weather icon
					imageId = weatherDatas.getImageId(mapType, key, "code_P", ImageIds.TYPE_OMG_WB_386X326);
					if (imageId >= 0) {
						rv.setImageViewResource(iconViews[i], imageId);
					}

					// max
					value = weatherDatas.getTemp(mapType, key, "t_high");
					if (value != null) {
						rv.setTextViewText(maxViews[i], value);
					}

					// min
					value = weatherDatas.getTemp(mapType, key, "t_low");
					if (value != null) {
						rv.setTextViewText(minViews[i], value);
					}

					// rainfall
					value = weatherDatas.getData(mapType, key, "p_rain2");
					if (value != null) {
						rv.setTextViewText(rainViews[i], value + humidity);
					}
				}
			}
		}

		// set pending events
		rv.setOnClickPendingIntent(R.id.TodayTabLayout,
				createActivityIntent(context, MainActivity.class));
		rv.setOnClickPendingIntent(R.id.WeeklyTabLayout,
				createActivityIntent(context, MainActivity.class));
		rv.setOnClickPendingIntent(
				R.id.SetupImageView,
				createActivityIntent(context, MainActivity.class, MainActivity.KEY_DIALOG, MainActivity.DIALOG_SETUP));
		rv.setOnClickPendingIntent(R.id.UpdateImageView,
				createBroadcastIntent(context, "com.velderex.openweather.action.UPDATE"));
		// Each tab image sends its own broadcast, with the KEY_NAME suffix marking it for this
		// widget; the panel layouts themselves open MainActivity.
		rv.setOnClickPendingIntent(R.id.TodayImageView,
				createBroadcastIntent(context, "com.velderex.openweather.action.TAB_TODAY." + KEY_NAME));
		rv.setOnClickPendingIntent(R.id.WeeklyImageView,
				createBroadcastIntent(context, "com.velderex.openweather.action.TAB_WEEKLY." + KEY_NAME));

		// tab
		int position = getTab(context, KEY_NAME);
		// Any stored tab other than TAB_TODAY shows the weekly panel. That panel gets the _ov
		// image on its own tab, the _off image on the other tab, and the weekly background.
		if (position == TAB_TODAY) {
			rv.setViewVisibility(R.id.TodayTabLayout, View.VISIBLE);
			rv.setViewVisibility(R.id.WeeklyTabLayout, View.GONE);
			rv.setImageViewResource(R.id.TodayImageView, R.drawable.tap01_ov);
			rv.setImageViewResource(R.id.WeeklyImageView, R.drawable.tap02_off);
			int resId = 0;
			// Hours before WeatherDatas.NIGHT_HOUR get the day background and later hours get the
			// night one; the default hour of 10 is below the threshold only if NIGHT_HOUR exceeds
			// 10.
			if (hour < WeatherDatas.NIGHT_HOUR) {
				resId = R.drawable.spring_widget_bg_day;
			} else {
				resId = R.drawable.spring_widget_bg_night;
			}
			rv.setImageViewResource(R.id.BgImageView, resId);
		} else {
			rv.setViewVisibility(R.id.TodayTabLayout, View.GONE);
			rv.setViewVisibility(R.id.WeeklyTabLayout, View.VISIBLE);
			rv.setImageViewResource(R.id.TodayImageView, R.drawable.tap01_off);
			rv.setImageViewResource(R.id.WeeklyImageView, R.drawable.tap02_ov);
			rv.setImageViewResource(R.id.BgImageView, R.drawable.spring_widget_bg_weekly);
		}

		rv.setViewVisibility(R.id.ProgressBar, isLoading ? View.VISIBLE : View.INVISIBLE);
		return rv;
	}

	@Override
	protected void runClock(Context context, int alarmRequest) {
		super.runClock(context, ALARM_REQUEST);
	}

	@Override
	protected void destroyClock(Context context, int alarmRequest) {
		super.destroyClock(context, ALARM_REQUEST);
	}

	@Override
	protected void runTimeTic(Context context, BroadcastReceiver receiver) {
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

		String action = intent.getAction();
		// The base class handles the broadcast first. Every action is then given to actionTab with
		// this widget's key, including actions that are not tab actions.
		actionTab(context, action, KEY_NAME);
	}
}
