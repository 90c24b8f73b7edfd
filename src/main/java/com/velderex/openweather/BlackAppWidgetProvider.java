/*
 * Builds the black 4x2 home-screen widget as RemoteViews. The clock and date are always shown, and
 * when weather data is present the main map also supplies the location, update time, icon,
 * conditions, today's high and low, humidity and UV. Clicking the content opens MainActivity, the
 * setup icon opens it asking for the setup dialog, and the update icon sends the update broadcast.
 * The clock and time-tick hooks replace the caller's arguments with this class's own alarm request
 * code and one shared static receiver.
 */
package com.velderex.openweather;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Calendar;

public class BlackAppWidgetProvider extends BaseAppWidgetProvider {
	static private final int ALARM_REQUEST = 600;
	
	static private BroadcastReceiver mReceiver = null;
	
	protected RemoteViews buildLayout(Context context, int widgetId, int width, int height,
			WeatherDatas weatherDatas, boolean progress) {
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_black_4x2);
		Resources res = context.getResources();
		
		Calendar calendar = Calendar.getInstance();
		
		// Date, Week 
		String today = getDate(calendar, "/");
		// The date string built here is also the key used below to pick today's high and low.
		views.setTextViewText( R.id.DateTextView, today + " " + getWeek(calendar, res.getStringArray(R.array.day_of_week)));
		// Time
		views.setTextViewText( R.id.TimeTextView, getTime(calendar));
		// AM, PM
		views.setTextViewText( R.id.AmPmTextView, getAmPm(calendar, res.getStringArray(R.array.am_pm_kor)));

		// Without weather data only the clock, the click targets and the progress bar are set, so
		// the weather views show whatever the layout defines.
		if (weatherDatas != null)
		{
			final int mapType = WeatherDatas.MAP_TYPE_MAIN;
			// Location
			views.setTextViewText(R.id.LocationTextView, weatherDatas.getCurrentLocationName());
			
			// Update time
			String updateTime = weatherDatas.getDateTimeForPurePoint(mapType, "Info", "Time");
			if (updateTime != null) views.setTextViewText(R.id.UpdateTextView, updateTime);
			
			// Icon
			int hour = weatherDatas.getHour(mapType, "Info", "Time");
			
			int imageId = weatherDatas.getImageId(mapType, "Now", "code", ImageIds.TYPE_WINDOW_BG, hour);
			// A negative id means no image was found, and the icon is then left as the layout has
			// it.
			imageId = weatherDatas.getImageId(mapType, "Now", "code", ImageIds.TYPE_OMG_WB_386X326, hour);
			if (imageId >= 0) views.setImageViewResource( R.id.IconImageView, imageId);
			
			String data;
			// Weather
			data = weatherDatas.getData(mapType, "Now", "wea");
			if (data != null) {
				views.setTextViewText(R.id.WeatherTextView, data);
			}
			// Temperature
			data = weatherDatas.getTemp(mapType, "Now", "n_t");
			if (data != null) views.setTextViewText(R.id.TempTextView, data);
			
			// Max, Min
			// For "t_high" only element 1 of the pair is shown, and for "t_low" only element 0,
			// both for today's date.
			String[] maxMin = getMinMaxForDate(weatherDatas, mapType, "Daily", "t_high", today);
			views.setTextViewText(R.id.MaxTextView, maxMin[1]);
			
			maxMin = getMinMaxForDate(weatherDatas, mapType, "Daily", "t_low", today);
			views.setTextViewText(R.id.MinTextView, maxMin[0]);
			
			// Humidity
			data = weatherDatas.getData(mapType, "Now", "n_h");
			if (data != null) views.setTextViewText(R.id.RainfallTextView, data + res.getString(R.string.unit_humidity));
					
			// UV
			data = weatherDatas.getData(mapType, "Life", "j_j_4");
			if (data != null) views.setTextViewText(R.id.UvTextView, data);
		}
		
		views.setOnClickPendingIntent( R.id.ContentsLayout, createActivityIntent(context, MainActivity.class));

		views.setOnClickPendingIntent(R.id.SetupImageView, createActivityIntent(context, MainActivity.class, MainActivity.KEY_DIALOG, MainActivity.DIALOG_SETUP));
		views.setOnClickPendingIntent(R.id.UpdateImageView, createBroadcastIntent(context, "com.velderex.openweather.action.UPDATE"));

		views.setViewVisibility(R.id.ProgressBar, progress ? View.VISIBLE : View.INVISIBLE);
				
		return views;
	}
	
	protected void runClock(Context context, int requestCode) {
		// The caller's request code is ignored, so scheduling and cancelling here always address
		// the alarm with ALARM_REQUEST.
		super.runClock(context, ALARM_REQUEST);
	}

	protected void destroyClock(Context context, int requestCode) {
		super.destroyClock(context, ALARM_REQUEST);
	}
	
	protected void runTimeTic(Context context, BroadcastReceiver broadcastReceiver) {
		// The static mReceiver keeps the receiver registered here, so a later call on another
		// instance can unregister or revive that same receiver; the argument passed in is not
		// used.
		super.runTimeTic(context, this);
		mReceiver = this;
	}
	
	protected void destroyTimeTic(Context context, BroadcastReceiver broadcastReceiver) {
		super.destroyTimeTic(context, mReceiver);
	}
	
	protected boolean reviveTimeTic(Context context, BroadcastReceiver broadcastReceiver) {
		return super.reviveTimeTic(context, mReceiver);
	}
}
