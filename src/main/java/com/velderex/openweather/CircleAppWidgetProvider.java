/*
 * Builds the RemoteViews for a 4x2 widget showing the date, time, current weather, today's high
 * and low, rainfall and a UV value. These sit over a background image chosen by weather code and
 * hour. Date and time are always set, while weather fields are set only when datas is non-null and
 * each lookup yields a value. Every tap target except the update button opens MainActivity, and
 * the setup button also passes the setup dialog request. The clock and time-tick overrides use
 * request code 500 and a static receiver.
 */
package com.velderex.openweather;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Calendar;

public class CircleAppWidgetProvider extends BaseAppWidgetProvider {
    
    /**
     * Passed to the base clock methods in place of their request argument; BoraAppWidgetProvider
     * passes 900 instead.
     */
    private static final int ALARM_REQUEST = 500;
    
    /**
     * Static per class, so the receiver registered in runTimeTic stays reachable from
     * destroyTimeTic and reviveTimeTic on another instance.
     */
    private static BroadcastReceiver mReceiver;
    
    @Override
    protected RemoteViews buildLayout(Context context, int appWidgetId,	int cellWidth, int cellHeight, WeatherDatas datas, boolean refresh) {
	
	RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_circle_4x2);
	
	Resources res = context.getResources();
	
	// 날짜
	Calendar calendar = Calendar.getInstance();	
	
	String target = getDate(calendar, "/");
	// Uses the full day-name array, where the Bora widget uses short English names.
	target = target + " "+ getWeek(calendar, res.getStringArray(R.array.day_of_week));
	views.setTextViewText(R.id.DateTextView, target);
	
	// 시간
	target = getTime(calendar);
	views.setTextViewText(R.id.TimeTextView, target);
	
	// 오전/오후
	target = getAmPm(calendar, res.getStringArray(R.array.am_pm_kor));
	views.setTextViewText(R.id.AmPmTextView, target);
	
	int mapType = WeatherDatas.MAP_TYPE_MAIN;
	if (datas != null) {
	    
	    // 위치
	    views.setTextViewText(R.id.LocationTextView, datas.getCurrentLocationName());
	    
	    // 업데이트
	    String infoTimeKey = "Time";
	    String updateTime = datas.getDateTimeForPurePoint(mapType, "Info", infoTimeKey);
	    if (updateTime != null) {
		// Shows the update time text from index 5 onward; a returned string shorter than five
		// characters makes substring throw.
		views.setTextViewText(R.id.UpdateTextView, updateTime.substring(5));
	    }
	    
	    // 배경
	    int hour = datas.getHour(mapType, "Info", infoTimeKey);
	    int id = datas.getImageId(mapType, "Now", "code", ImageIds.TYPE_WINDOW_BG, hour);
	    if (id >= 0) {
		// RemoteViews sets the background by calling the view's setBackgroundResource method by
		// name with the image id.
		views.setInt(R.id.BgImageView, "setBackgroundResource", id);	 
	    }
	    
	    // 아이콘
	    id = datas.getImageId(mapType, "Now", "code", ImageIds.TYPE_OMG_WB_386X326, hour);
	    if (id >= 0) {
		views.setImageViewResource(R.id.IconImageView, id);	 
	    }
	    
	    // 날씨
	    String info = datas.getData(mapType, "Now", "wea");
	    if (info != null) {
		views.setTextViewText(R.id.WeatherTextView, info);
	    }	    
	    
	    // 기온
	    info = datas.getTemp(mapType, "Now", "n_t");
	    if (info != null) {
		views.setTextViewText(R.id.TempTextView, info);
	    }	    
	    
	    // 최고/최저 기온
	    String dateKey = getDate(calendar, "/");
	    // getMinMaxForDate looks up today's Daily entries and returns an array. Index 1 is shown
	    // as the high and index 0 as the low, and both are set without a null check.
	    String[] temp = getMinMaxForDate(datas, mapType, "Daily", "t_high", dateKey);
	    views.setTextViewText(R.id.MaxTextView, temp[1]);
	    temp = getMinMaxForDate(datas, mapType, "Daily", "t_low", dateKey);
	    views.setTextViewText(R.id.MinTextView, temp[0]);	    	    
	    
	    // 강수량
	    info = datas.getData(mapType, "Now", "n_h");
	    if (info != null) {
		views.setTextViewText(R.id.RainfallTextView, info+res.getString(R.string.unit_humidity));
	    }
	    
	    // 자외선
	    info = datas.getData(mapType, "Life", "j_j_4");
	    if (info != null) {
		views.setTextViewText(R.id.UvTextView, info);
	    }
	}
	
	// One PendingIntent serves both the date/time area and the weather area.
	PendingIntent intent = createActivityIntent(context, MainActivity.class);
	
	// 시간과 날짜 부분 선택  
	views.setOnClickPendingIntent(R.id.DateTimeLayout, intent);
	
	// 날씨 부분 선택	
	views.setOnClickPendingIntent(R.id.WeatherLayout, intent);
	
	// 설정버튼	
	views.setOnClickPendingIntent(R.id.SetupImageView, createActivityIntent(context, MainActivity.class, MainActivity.KEY_DIALOG, MainActivity.DIALOG_SETUP));	
	
	// 업데이트버튼	
	views.setOnClickPendingIntent(R.id.UpdateImageView, createBroadcastIntent(context, "com.velderex.openweather.action.UPDATE"));	
	
	// INVISIBLE keeps the bar's space while no refresh is running.
	views.setViewVisibility(R.id.ProgressBar, refresh ? View.VISIBLE : View.INVISIBLE);
	
	return views;
    }

    @Override
    protected void runClock(Context context, int request) {
	// The request argument is ignored in favour of ALARM_REQUEST, so runClock and destroyClock
	// always name the same code.
	super.runClock(context, ALARM_REQUEST);
    }

    @Override
    protected void destroyClock(Context context, int request) {
	super.destroyClock(context, ALARM_REQUEST);
    }
    
    @Override
    protected void runTimeTic(Context context, BroadcastReceiver receiver) {
	// Registers this instance and stores it, so later destroy and revive calls use the same
	// receiver whatever argument they receive.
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
