/*
 * Builds the RemoteViews for the simple weather widget, choosing one of the widget_simple layouts
 * from the widget's cell size. buildLayout picks a size-specific builder. Each builder fills in
 * the clock text from the current Calendar. When WeatherDatas is present, it also fills in the
 * "Now", "Daily", "Life" and "Info" values, then wires the same tap targets into the layout. The
 * clock and time-tick overrides ignore the arguments they receive. They pass this class's own
 * alarm request code and a class-wide receiver reference instead, so start and stop calls always
 * refer to the same alarm and receiver.
 */
package com.velderex.openweather;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Calendar;

public class SimpleAppWidgetProvider extends BaseAppWidgetProvider {

	/**
	 * Static, so destroyTimeTic and reviveTimeTic get the instance that last ran runTimeTic, even
	 * when Android calls them on a different provider instance; it stays null until runTimeTic has
	 * run once in this process.
	 */
	private static BroadcastReceiver mReceiver;
	/**
	 * Request code handed to the base clock methods in place of the caller's value; it differs
	 * from the 200 and 700 used by the week and spring providers, so each provider's alarm is kept
	 * apart.
	 */
	private static final int ALARM_REQUEST = 100;

	@Override
	protected RemoteViews buildLayout(Context context, int id, int cellWidth, int cellHeight,
			WeatherDatas weatherDatas, boolean isLoading) {
		RemoteViews rv = null;
		// Size is checked widest-first. For example, 4x2 or larger gets the 4x2 layout, 3x2 gets
		// the 3x2 layout, and 4x1 or 5x1 gets the 4x1 layout. Anything else falls to the 2x1
		// layout through the same builder, including 2x2 (width not above 2) and 3x1 (width not
		// above 3, height 1). rv is therefore never null below.
		if (cellWidth > 3 && cellHeight > 1) {
			rv = buildLayoutFor4x2(context, weatherDatas);
		} else if (cellWidth > 2 && cellHeight > 1) {
			rv = buildLayoutForUnder3x2(context, weatherDatas, R.layout.widget_simple_3x2);
		} else if (cellWidth > 3 && cellHeight < 2) {
			rv = buildLayoutFor4x1(context, weatherDatas);
		} else {
			rv = buildLayoutForUnder3x2(context, weatherDatas, R.layout.widget_simple_2x1);
		}

		// Applied after the branch so every layout gets the loading state; INVISIBLE rather than
		// GONE keeps the spinner's space in the layout.
		rv.setViewVisibility(R.id.ProgressBar, isLoading ? View.VISIBLE : View.INVISIBLE);

		return rv;
	}

	@Override
	protected void runClock(Context context, int alarmRequest) {
		// The alarmRequest argument is discarded in favour of ALARM_REQUEST, so callers cannot
		// start or stop another provider's alarm through this class.
		super.runClock(context, ALARM_REQUEST);
	}

	@Override
	protected void destroyClock(Context context, int alarmRequest) {
		super.destroyClock(context, ALARM_REQUEST);
	}

	@Override
	protected void runTimeTic(Context context, BroadcastReceiver receiver) {
		// This provider instance is registered as the tick receiver and then remembered in the
		// static field, so later teardown can pass the same object.
		super.runTimeTic(context, this);
		mReceiver = this;
	}

	@Override
	protected void destroyTimeTic(Context context, BroadcastReceiver receiver) {
		// Uses the stored receiver rather than the argument, because the instance being asked to
		// stop may not be the one that registered.
		super.destroyTimeTic(context, mReceiver);
	}

	@Override
	protected boolean reviveTimeTic(Context context, BroadcastReceiver receiver) {
		return super.reviveTimeTic(context, mReceiver);
	}

	private RemoteViews buildLayoutFor4x2(Context context, WeatherDatas weatherDatas) {
		RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_simple_4x2);

		Resources res = context.getResources();
		Calendar calendar = Calendar.getInstance();

		// The "/"-separated date string serves twice: as visible text and as the key
		// getMinMaxForDate uses to find today's Daily temperatures.
		String date = getDate(calendar, "/");
		rv.setTextViewText(R.id.DateTextView, date + " "
				+ getWeek(calendar, res.getStringArray(R.array.day_of_week_eng)));
		rv.setTextViewText(R.id.TimeTextView, getTime(calendar));
		rv.setTextViewText(R.id.AmPmTextView, getAmPm(calendar, res.getStringArray(R.array.am_pm)));

		if (weatherDatas != null) {
			int mapType = WeatherDatas.MAP_TYPE_MAIN;
			String value = null;

			// 지역명
			rv.setTextViewText(R.id.LocationTextView, weatherDatas.getCurrentLocationName());

			// background & weather icon
			int hour = weatherDatas.getHour(mapType, "Info", "Time");
			// The hour from Info/Time is passed alongside the Now code so the background and icon
			// can vary with the time of day; a negative id means no matching image and the layout
			// default is kept.
			int id = weatherDatas.getImageId(mapType, "Now", "code", ImageIds.TYPE_TOP_BG, hour);
			if (id >= 0) {
				rv.setInt(R.id.ContentsLayout, "setBackgroundResource", id);
			}
			id = weatherDatas.getImageId(mapType, "Now", "code", ImageIds.TYPE_OMG_WB_386X326, hour);
			if (id >= 0) {
				rv.setImageViewResource(R.id.IconImageView, id);
			}

			// 날씨 정보
			value = weatherDatas.getData(mapType, "Now", "wea");
			if (value != null) {
				rv.setTextViewText(R.id.WeatherTextView, value);
			}

			// 현재온도
			value = weatherDatas.getTemp(mapType, "Now", "n_t");
			if (value != null) {
				rv.setTextViewText(R.id.TempTextView, value);
			}

			// 일별정보 최대/최저 온도
			rv.setTextViewText(R.id.MaxTextView,
					getMinMaxForDate(weatherDatas, mapType, "Daily", "t_high", date)[1]);
			// Both extremes are looked up with today's date string. The max shown is element 1 of
			// the t_high lookup, and the min is element 0 of the t_low lookup.
			rv.setTextViewText(R.id.MinTextView,
					getMinMaxForDate(weatherDatas, mapType, "Daily", "t_low", date)[0]);

			// 습도
			value = weatherDatas.getData(mapType, "Now", "n_h");
			if (value != null) {
				rv.setTextViewText(R.id.RainfallTextView,
						value + res.getString(R.string.unit_humidity));
			}

			// 자외선
			value = weatherDatas.getData(mapType, "Life", "j_j_4");
			if (value != null) {
				rv.setTextViewText(R.id.UvTextView, value);
			}

			// 시간값 가져오기
			value = weatherDatas.getDateTimeForPurePoint(mapType, "Info", "Time");
			if (value != null) {
				rv.setTextViewText(R.id.UpdateTextView, value);
			}
		}

		// set pending intents
		// contents layout
		rv.setOnClickPendingIntent(R.id.ContentsLayout, createActivityIntent(context, MainActivity.class));
		// setup
		rv.setOnClickPendingIntent(
				R.id.SetupImageView,
				createActivityIntent(context, MainActivity.class, MainActivity.KEY_DIALOG, MainActivity.DIALOG_SETUP));
		// update
		PendingIntent intent = createBroadcastIntent(context, "com.velderex.openweather.action.UPDATE");
		// One update broadcast intent is reused, so tapping either the refresh icon or the
		// last-update timestamp sends the same UPDATE action.
		rv.setOnClickPendingIntent(R.id.UpdateImageView, intent);
		rv.setOnClickPendingIntent(R.id.UpdateTextView, intent);

		return rv;
	}

	/**
	 * Shared by the 3x2 and 2x1 sizes, which differ only in layoutId. It sets the same view ids as
	 * the 4x2 builder, except that it uses the shorter getSimpleCurrentLocationName and omits the
	 * "wea" description text. Any view id it sets must therefore exist in both layouts.
	 */
	private RemoteViews buildLayoutForUnder3x2(Context context, WeatherDatas weatherDatas,
			int layoutId) {
		RemoteViews rv = new RemoteViews(context.getPackageName(), layoutId);

		Resources res = context.getResources();
		Calendar calendar = Calendar.getInstance();

		String date = getDate(calendar, "/");
		rv.setTextViewText(R.id.DateTextView, date + " "
				+ getWeek(calendar, res.getStringArray(R.array.day_of_week_eng)));
		rv.setTextViewText(R.id.TimeTextView, getTime(calendar));
		rv.setTextViewText(R.id.AmPmTextView, getAmPm(calendar, res.getStringArray(R.array.am_pm)));

		if (weatherDatas != null) {
			int mapType = WeatherDatas.MAP_TYPE_MAIN;
			String value = null;

			// 지역명
			rv.setTextViewText(R.id.LocationTextView, weatherDatas.getSimpleCurrentLocationName());

			// background & weather icon
			int hour = weatherDatas.getHour(mapType, "Info", "Time");
			int id = weatherDatas.getImageId(mapType, "Now", "code", ImageIds.TYPE_TOP_BG, hour);
			if (id >= 0) {
				rv.setInt(R.id.ContentsLayout, "setBackgroundResource", id);
			}
			id = weatherDatas.getImageId(mapType, "Now", "code", ImageIds.TYPE_OMG_WB_386X326, hour);
			if (id >= 0) {
				rv.setImageViewResource(R.id.IconImageView, id);
			}

			// 현재온도
			value = weatherDatas.getTemp(mapType, "Now", "n_t");
			if (value != null) {
				rv.setTextViewText(R.id.TempTextView, value);
			}

			// 일별정보 최대/최저 온도
			rv.setTextViewText(R.id.MaxTextView,
					getMinMaxForDate(weatherDatas, mapType, "Daily", "t_high", date)[1]);
			rv.setTextViewText(R.id.MinTextView,
					getMinMaxForDate(weatherDatas, mapType, "Daily", "t_low", date)[0]);

			// 습도
			value = weatherDatas.getData(mapType, "Now", "n_h");
			if (value != null) {
				rv.setTextViewText(R.id.RainfallTextView,
						value + res.getString(R.string.unit_humidity));
			}

			// 자외선
			value = weatherDatas.getData(mapType, "Life", "j_j_4");
			if (value != null) {
				rv.setTextViewText(R.id.UvTextView, value);
			}

			// 시간값 가져오기
			value = weatherDatas.getDateTimeForPurePoint(mapType, "Info", "Time");
			if (value != null) {
				rv.setTextViewText(R.id.UpdateTextView, value);
			}
		}

		// set pending intents
		// contents layout
		rv.setOnClickPendingIntent(R.id.ContentsLayout, createActivityIntent(context, MainActivity.class));
		// setup
		rv.setOnClickPendingIntent(
				R.id.SetupImageView,
				createActivityIntent(context, MainActivity.class, MainActivity.KEY_DIALOG, MainActivity.DIALOG_SETUP));
		// update
		PendingIntent intent = createBroadcastIntent(context, "com.velderex.openweather.action.UPDATE");
		rv.setOnClickPendingIntent(R.id.UpdateImageView, intent);
		rv.setOnClickPendingIntent(R.id.UpdateTextView, intent);

		return rv;
	}

	/**
	 * The 4x1 layout shows the date without the weekday and has no single max/min pair. Instead it
	 * adds today and tomorrow columns, each with its own daily min, max, icon and description, all
	 * read from the Daily map by date string.
	 */
	private RemoteViews buildLayoutFor4x1(Context context, WeatherDatas weatherDatas) {
		RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_simple_4x1);

		Resources res = context.getResources();
		Calendar calendar = Calendar.getInstance();

		// date, time, am/pm
		String date = getDate(calendar, "/");
		rv.setTextViewText(R.id.DateTextView, date);
		rv.setTextViewText(R.id.TimeTextView, getTime(calendar));
		rv.setTextViewText(R.id.AmPmTextView, getAmPm(calendar, res.getStringArray(R.array.am_pm)));

		if (weatherDatas != null) {
			int mapType = WeatherDatas.MAP_TYPE_MAIN;
			String value = null;

			// 지역명
			rv.setTextViewText(R.id.LocationTextView, weatherDatas.getCurrentLocationName());

			// background & weather icon
			int hour = weatherDatas.getHour(mapType, "Info", "Time");
			int id = weatherDatas.getImageId(mapType, "Now", "code", ImageIds.TYPE_TOP_BG, hour);
			if (id >= 0) {
				rv.setInt(R.id.ContentsLayout, "setBackgroundResource", id);
			}
			id = weatherDatas.getImageId(mapType, "Now", "code", ImageIds.TYPE_OMG_WB_386X326, hour);
			if (id >= 0) {
				rv.setImageViewResource(R.id.IconImageView, id);
			}

			// 날씨 정보
			value = weatherDatas.getData(mapType, "Now", "wea");
			if (value != null) {
				rv.setTextViewText(R.id.WeatherTextView, value);
			}

			// 현재온도
			value = weatherDatas.getTemp(mapType, "Now", "n_t");
			if (value != null) {
				rv.setTextViewText(R.id.TempTextView, value);
			}

			// 습도
			value = weatherDatas.getData(mapType, "Now", "n_h");
			if (value != null) {
				rv.setTextViewText(R.id.RainfallTextView,
						value + res.getString(R.string.unit_humidity));
			}

			// 자외선
			value = weatherDatas.getData(mapType, "Life", "j_j_4");
			if (value != null) {
				rv.setTextViewText(R.id.UvTextView, value);
			}

			// 시간값 가져오기
			value = weatherDatas.getDateTimeForPurePoint(mapType, "Info", "Time");
			if (value != null) {
				rv.setTextViewText(R.id.UpdateTextView, value);
			}

			// 오늘 날짜정보
			if (date != null) {
				rv.setTextViewText(R.id.TodayMinTextView,
						getMinMaxForDate(weatherDatas, mapType, "Daily", "t_low", date)[0]);
				rv.setTextViewText(R.id.TodayMaxTextView,
						getMinMaxForDate(weatherDatas, mapType, "Daily", "t_high", date)[1]);

				// The first Daily key for the date selects the entry whose code and "wea" fill
				// today's icon and text. The image lookup here omits the hour argument used for
				// the Now icon.
				String timeKey = getFirstKey(weatherDatas, mapType, "Daily", date);

				// 아이콘
				id = weatherDatas.getImageId(mapType, timeKey, "code", ImageIds.TYPE_OMG_WB_386X326);
				if (id >= 0) {
					rv.setImageViewResource(R.id.TodayIconImageView, id);
				}

				// 오늘 날씨정보
				value = weatherDatas.getData(mapType, timeKey, "wea");
				if (value != null) {
					rv.setTextViewText(R.id.TodayWeatherTextView, value);
				}
			}

			// 내일 날짜정보
			calendar.add(Calendar.DAY_OF_MONTH, 1);
			// The Calendar is moved forward one day before the date string is rebuilt, so the
			// tomorrow lookups use the next date; Calendar.add rolls month and year, so the last
			// day of a month becomes the first of the next.
			date = getDate(calendar, "/");
			if (date != null) {
				// 최저/최고 기온
				rv.setTextViewText(R.id.TommarowMinTextView,
						getMinMaxForDate(weatherDatas, mapType, "Daily", "t_low", date)[0]);
				rv.setTextViewText(R.id.TommarowMaxTextView,
						getMinMaxForDate(weatherDatas, mapType, "Daily", "t_high", date)[1]);

				String timeKey = getFirstKey(weatherDatas, mapType, "Daily", date);

				// 아이콘
				id = weatherDatas.getImageId(mapType, timeKey, "code", ImageIds.TYPE_OMG_WB_386X326);
				if (id >= 0) {
					rv.setImageViewResource(R.id.TommarowIconImageView, id);
				}

				// 내일 날씨정보
				value = weatherDatas.getData(mapType, timeKey, "wea");
				if (value != null) {
					rv.setTextViewText(R.id.TommarowWeatherTextView, value);
				}
			}
		}

		// set pending intents
		// contents layout
		rv.setOnClickPendingIntent(R.id.ContentsLayout, createActivityIntent(context, MainActivity.class));
		// setup
		rv.setOnClickPendingIntent(
				R.id.SetupImageView,
				createActivityIntent(context, MainActivity.class, MainActivity.KEY_DIALOG, MainActivity.DIALOG_SETUP));
		// update
		PendingIntent intent = createBroadcastIntent(context, "com.velderex.openweather.action.UPDATE");
		rv.setOnClickPendingIntent(R.id.UpdateImageView, intent);
		rv.setOnClickPendingIntent(R.id.UpdateTextView, intent);

		return rv;
	}
}
