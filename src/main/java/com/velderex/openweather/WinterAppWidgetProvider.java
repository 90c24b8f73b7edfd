/*
 * Builds a 4x2 home-screen widget as RemoteViews: a clock line, a Today tab with current
 * conditions and today's max and min, and a Weekly tab with up to six day columns. The tab stored
 * under KEY_NAME chooses which tab layout, tab icons and background are shown, and onReceive
 * passes each action to actionTab with that key. The clock alarm and time-tick overrides swap in
 * this widget's own request code and the receiver kept in the static mReceiver.
 */
package com.velderex.openweather;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Calendar;

public class WinterAppWidgetProvider extends BaseAppWidgetProvider {
	/**
	 * Suffix of this widget's tab broadcast actions and the key its selected tab is stored under.
	 */
	private static final String KEY_NAME="Winter";//각각 다르게 가진다.절대수정 불가
	/**
	 * Replaces whatever request code callers pass to runClock and destroyClock.
	 */
	private static final int ALARM_REQUEST=800;//각각 다르게 가진다.절대수정 불가
	/**
	 * Static because Android can create a new provider instance for each broadcast; destroyTimeTic
	 * and reviveTimeTic then still reach the receiver that runTimeTic registered.
	 */
	private static BroadcastReceiver mReceiver;

	@Override
	protected RemoteViews buildLayout(Context context, int appWidgetId, int layoutWidth, int layoutHeight, WeatherDatas datas, boolean progress) {
		RemoteViews views=new RemoteViews(context.getPackageName(), R.layout.widget_winter_4x2);
		Resources res=context.getResources();

		Calendar calendar=Calendar.getInstance();

		String week=getWeek(calendar, context.getResources().getStringArray(R.array.day_of_week_eng_s));
		views.setTextViewText(R.id.DateTimeTextView, getDate(calendar, ".")+"("+week+") "+
				getAmPm(calendar, res.getStringArray(R.array.am_pm))+" "+getTime(calendar));

		// Used in the day/night background test when datas is null.
		int hour=10;
		if(datas!=null) {
			int maptype=WeatherDatas.MAP_TYPE_MAIN;
			String data=datas.getTime(maptype, "Info", "Time");
			if(data!=null) views.setTextViewText(R.id.LocationTextView, datas.getCurrentLocationName()+" / "+data);

			hour=datas.getHour(maptype, "Info", "Time");
			int id=datas.getImageId(maptype, "Now", "code", ImageIds.TYPE_OMG_WB_386X326, hour);
			if(id>=0) views.setImageViewResource(R.id.IconImageView, id);
			data=datas.getData(maptype, "Now", "wea");
			if(data!=null) views.setTextViewText(R.id.WeatherTextView, data);
			data=datas.getTemp(maptype, "Now", "n_t");
			if(data!=null) views.setTextViewText(R.id.TempTextView, data);
			data=datas.getTemp(maptype, "Now", "f_t");
			if(data!=null) views.setTextViewText(R.id.FillTempTextView, data);

			// Today's date with "/" separators is matched against the "Daily" entries; the max
			// text takes element [1] and the min text element [0].
			data=getDate(calendar, "/");
			views.setTextViewText(R.id.MaxTextView, getMinMaxForDate(datas, maptype, "Daily", "t_high",data)[1]);
			views.setTextViewText(R.id.MinTextView, getMinMaxForDate(datas, maptype, "Daily", "t_low",data)[0]);

			String humidityunit=res.getString(R.string.unit_humidity);

			// Six parallel id arrays: slot i in each belongs to weekly column i.
			int[] date_ids=new int[] { R.id.Date1TextView, R.id.Date2TextView, R.id.Date3TextView, R.id.Date4TextView, R.id.Date5TextView, R.id.Date6TextView };
			int[] week_ids=new int[] { R.id.Week1TextView, R.id.Week2TextView, R.id.Week3TextView, R.id.Week4TextView, R.id.Week5TextView, R.id.Week6TextView };
			int[] icon_ids=new int[] { R.id.Icon1ImageView, R.id.Icon2ImageView, R.id.Icon3ImageView, R.id.Icon4ImageView, R.id.Icon5ImageView, R.id.Icon6ImageView };
			int[] max_ids=new int[] { R.id.Max1TextView, R.id.Max2TextView, R.id.Max3TextView, R.id.Max4TextView, R.id.Max5TextView, R.id.Max6TextView };
			int[] min_ids=new int[] { R.id.Min1TextView, R.id.Min2TextView, R.id.Min3TextView, R.id.Min4TextView, R.id.Min5TextView, R.id.Min6TextView };
			int[] rainfall_ids=new int[] { R.id.Rainfall1TextView, R.id.Rainfall2TextView, R.id.Rainfall3TextView, R.id.Rainfall4TextView, R.id.Rainfall5TextView, R.id.Rainfall6TextView };
			int i, length=date_ids.length;
			String key;
			// A Week_i entry with no date leaves its column at the layout defaults, and the loop
			// goes on to the next entry.
			for(i=0;i<length;i++) {
				key="Week_"+i;
				data=datas.getData(maptype, key, "date");
				if(data!=null) {
					// Text before the first space is split on "/" into year, month and day; month
					// minus one suits Calendar's 0-based months, and the label shows month/day.
					String[] date=data.split(" ")[0].split("/");
					// Reusing calendar is fine because the clock line was already built from it.
					calendar.set(Integer.parseInt(date[0]), Integer.parseInt(date[1])-1, Integer.parseInt(date[2]));
					views.setTextViewText(date_ids[i], date[1]+"/"+date[2]);
					views.setTextViewText(week_ids[i], "("+getWeek(calendar,context.getResources().getStringArray(R.array.day_of_week_eng_s))+")");
					
					id=datas.getImageId(maptype, key, "code_P", ImageIds.TYPE_OMG_WB_386X326);
					if(id>=0) views.setImageViewResource(icon_ids[i], id);
					data=datas.getTemp(maptype, key, "t_high");
					if(data!=null) views.setTextViewText(max_ids[i], data);
					data=datas.getTemp(maptype, key, "t_low");
					if(data!=null) views.setTextViewText(min_ids[i], data);
					data=datas.getData(maptype, key, "p_rain2");
					if(data!=null) views.setTextViewText(rainfall_ids[i], data+humidityunit);
				}
			}
		}

		// Tapping either tab's content area opens MainActivity.
		views.setOnClickPendingIntent(R.id.TodayTabLayout, createActivityIntent(context, MainActivity.class));
		views.setOnClickPendingIntent(R.id.WeeklyTabLayout, createActivityIntent(context, MainActivity.class));

		views.setOnClickPendingIntent(R.id.SetupImageView, createActivityIntent(context, MainActivity.class, MainActivity.KEY_DIALOG, MainActivity.DIALOG_SETUP));
		views.setOnClickPendingIntent(R.id.UpdateImageView, createBroadcastIntent(context, "com.velderex.openweather.action.UPDATE"));
		// The tab actions carry KEY_NAME, so actionTab can match taps to this widget's tab.
		views.setOnClickPendingIntent(R.id.TodayImageView, createBroadcastIntent(context, "com.velderex.openweather.action.TAB_TODAY."+KEY_NAME));
		views.setOnClickPendingIntent(R.id.WeeklyImageView, createBroadcastIntent(context, "com.velderex.openweather.action.TAB_WEEKLY."+KEY_NAME));
		
		if(getTab(context,KEY_NAME)==TAB_TODAY) {
			views.setViewVisibility(R.id.TodayTabLayout, View.VISIBLE);
			views.setViewVisibility(R.id.WeeklyTabLayout, View.GONE);
			views.setImageViewResource(R.id.TodayImageView, R.drawable.tap01_ov);
			views.setImageViewResource(R.id.WeeklyImageView, R.drawable.tap02_off);
			// The day or night background depends on the report hour compared with NIGHT_HOUR.
			views.setImageViewResource(R.id.BgImageView, hour<WeatherDatas.NIGHT_HOUR ? R.drawable.winter_widget_bg_day : R.drawable.winter_widget_bg_night);
		}
		else {
			views.setViewVisibility(R.id.TodayTabLayout, View.GONE);
			views.setViewVisibility(R.id.WeeklyTabLayout, View.VISIBLE);
			views.setImageViewResource(R.id.TodayImageView, R.drawable.tap01_off);
			views.setImageViewResource(R.id.WeeklyImageView, R.drawable.tap02_ov);
			views.setImageViewResource(R.id.BgImageView,R.drawable.winter_widget_bg_weekly);
		}
		
		// INVISIBLE keeps the progress bar's space, so the layout does not shift.
		views.setViewVisibility(R.id.ProgressBar, progress ? View.VISIBLE : View.INVISIBLE);
		return views;
	}
	@Override
	protected void runClock(Context context,int request) {
		// Always ALARM_REQUEST, whatever request was passed in.
		super.runClock(context,ALARM_REQUEST);
	}
	@Override
	protected void destroyClock(Context context,int request) {
		super.destroyClock(context,ALARM_REQUEST);
	}
	@Override
	protected void runTimeTic(Context context, BroadcastReceiver receiver) {
		super.runTimeTic(context, this);
		// Stored so destroyTimeTic and reviveTimeTic use this registered receiver instead of their
		// argument.
		mReceiver=this;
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
		// Runs after the base handling, so tab actions are handled for KEY_NAME.
		actionTab(context, intent.getAction(), KEY_NAME);
	}
}
