/*
 * Builds the RemoteViews for the six-day weekly forecast widget, using a single 4x1 layout
 * whatever the cell size. The code reads entries Week_0 through Week_5 from WeatherDatas. For each
 * entry it takes the date part, reformats it, derives the weekday, and shows the entry's icon and
 * description in the matching column. Clock and time-tick overrides mirror the simple widget: they
 * use this class's request code 200 and a class-wide receiver reference.
 */
package com.velderex.openweather;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Calendar;

public class SimpleWeekAppWidgetProvider extends BaseAppWidgetProvider {

	private static BroadcastReceiver mReceiver;
	/**
	 * Request code passed to the base clock methods instead of the caller's value.
	 */
	private static final int ALARM_REQUEST = 200;

	@Override
	protected RemoteViews buildLayout(Context context, int id, int cellWidth, int cellHeight,
			WeatherDatas weatherDatas, boolean isLoading) {
		RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_simple_week_4x1);

		if (weatherDatas != null) {
			int mapType = WeatherDatas.MAP_TYPE_MAIN;

			// location name
			rv.setTextViewText(R.id.LocationTextView, weatherDatas.getCurrentLocationName());

			// The four arrays are parallel, with index i holding the views for entry Week_i. Their
			// shared length of six bounds the loop, so adding a column means extending all four.
			int[] dateViews = new int[] { R.id.Date0TextView, R.id.Date1TextView, R.id.Date2TextView,
					R.id.Date3TextView, R.id.Date4TextView, R.id.Date5TextView };
			int[] weekViews = new int[] { R.id.Week0TextView, R.id.Week1TextView, R.id.Week2TextView,
					R.id.Week3TextView, R.id.Week4TextView, R.id.Week5TextView };
			int[] iconViews = new int[] { R.id.Icon0ImageView, R.id.Icon1ImageView, R.id.Icon2ImageView,
					R.id.Icon3ImageView, R.id.Icon4ImageView, R.id.Icon5ImageView };
			int[] weatherViews = new int[] { R.id.Weather0TextView, R.id.Weather1TextView, R.id.Weather2TextView,
					R.id.Weather3TextView, R.id.Weather4TextView, R.id.Weather5TextView };

			Calendar calendar = Calendar.getInstance();
			String[] weeks = context.getResources()
					.getStringArray(R.array.day_of_week_eng_s);
			int length = dateViews.length;

			for (int i = 0; i < length; i++) {
				String key = "Week_" + i;
				String value = weatherDatas.getData(mapType, key, "date");
				if (value != null) {
					// The date field is cut at the first space and then split on "/" into year,
					// month and day, which the code assumes are present. The display shows
					// month.day, and Calendar gets month minus one because its months start at
					// zero, so month part 7 becomes Calendar month 6.
					value = value.split(" ")[0];
					String[] dateParts = value.split("/");

					// date
					rv.setTextViewText(dateViews[i], dateParts[1] + "." + dateParts[2]);

					// week
					calendar.set(Integer.parseInt(dateParts[0]), Integer.parseInt(dateParts[1]) - 1,
							Integer.parseInt(dateParts[2]));
					String weekValue = getWeek(calendar, weeks);
					rv.setTextViewText(weekViews[i], "(" + weekValue + ")");

					// weather icon
					int imageId = weatherDatas.getImageId(mapType, key, "code_P", ImageIds.TYPE_OMG_WB_386X326);
					if (imageId >= 0) {
						rv.setImageViewResource(iconViews[i], imageId);
					}

					// weather information
					value = weatherDatas.getData(mapType, key, "wea_P");
					if (value != null) {
						rv.setTextViewText(weatherViews[i], value);
					}
				}
			}
		}

		// Set last so the spinner state applies even when weatherDatas is null and no columns were
		// filled.
		rv.setViewVisibility(R.id.ProgressBar, isLoading ? View.VISIBLE : View.INVISIBLE);
		// set pending events
		rv.setOnClickPendingIntent(
				R.id.SetupImageView,
				createActivityIntent(context, MainActivity.class, MainActivity.KEY_DIALOG, MainActivity.DIALOG_SETUP));

		// update
		PendingIntent intent = createBroadcastIntent(context, "com.velderex.openweather.action.UPDATE");
		rv.setOnClickPendingIntent(R.id.UpdateImageView, intent);
		rv.setOnClickPendingIntent(R.id.UpdateTextView, intent);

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
		// Registers this instance and keeps it in the static field, so later destroy and revive
		// calls use the same receiver object.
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
}
