/*
 * Builds the RemoteViews for a 4x2 home-screen widget with two tabs: a today view and a weekly
 * view. The today view shows current conditions plus today's and tomorrow's forecasts, and the
 * weekly view shows seven daily forecasts. buildLayout always sets the date and time text, the
 * click targets and which tab is visible. It fills weather fields only when datas is non-null, and
 * leaves unset any field whose lookup returns null or a negative image id. The clock and time-tick
 * overrides pass this class's own request code and a receiver kept in a static field to the base
 * class. onReceive lets the base class handle a broadcast first, then passes the action and
 * KEY_NAME to actionTab.
 */
package com.velderex.openweather;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Calendar;

public class BoraAppWidgetProvider extends BaseAppWidgetProvider {
    
    /**
     * Appended to the TAB_TODAY and TAB_WEEKLY broadcast actions and passed to getTab and
     * actionTab, so this widget's tab state and tab broadcasts are keyed by this name.
     */
    private static final String KEY_NAME = "Bora";
    
    /**
     * Passed to the base clock methods in place of the request argument; differs from the 500 used
     * by CircleAppWidgetProvider.
     */
    private static final int ALARM_REQUEST = 900;
    
    /**
     * Static, so the receiver stored by runTimeTic stays reachable from destroyTimeTic and
     * reviveTimeTic even when those run on another instance of this provider, which Android can
     * create anew for each broadcast.
     */
    private static BroadcastReceiver mReceiver;
    
    @Override
    protected RemoteViews buildLayout(Context context, int appWidgetId, int cellWidth, int cellHeight, WeatherDatas datas, boolean refresh) {
	
	RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_bora_4x2);
	
	Resources res = context.getResources();
	
	// 날짜/시간 텍스트
	Calendar calendar = Calendar.getInstance();	
	// Every data lookup below reads from the main map of WeatherDatas.
	int mapType = WeatherDatas.MAP_TYPE_MAIN;
	
	String[] weekArray = context.getResources().getStringArray(R.array.day_of_week_eng_s);
	String today = getDate(calendar, "/");
	String week = getWeek(calendar, weekArray);
	// The date is followed by the short English day name in parentheses. DateTimeTextView also
	// gets the AM/PM text and the time, while DateTextView gets the date alone.
	String date = today + "("+week+")";	
	String dateTime = date+" "+getAmPm(calendar, res.getStringArray(R.array.am_pm)) + " " + getTime(calendar);
	views.setTextViewText(R.id.DateTimeTextView, dateTime);
	views.setTextViewText(R.id.DateTextView, date);	
	
	// With no data, only the date, time, buttons, tab visibility and progress bar are set, and
	// every weather view keeps what the layout defines.
	if (datas != null) {
	    
	    // 위치
	    views.setTextViewText(R.id.LocationTextView, datas.getCurrentLocationName());
	    
	    // 업데이트
	    String infoTimeKey = "Time";
	    String updateTime = datas.getTime(mapType, "Info", infoTimeKey, true);
	    if (updateTime != null) {
		views.setTextViewText(R.id.UpdateTextView, res.getString(R.string.widget_bora_update)+" "+updateTime);
	    }
	    
	    // 아이콘
	    int hour = datas.getHour(mapType, "Info", infoTimeKey);
	    // The hour of the Info time is passed so the icon can depend on time of day. A negative id
	    // means no image matched, and the view is then left unset.
	    int id = datas.getImageId(mapType, "Now", "code", ImageIds.TYPE_OMG_WB_386X326, hour);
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
	    
	    // 강수량 
	    info = datas.getData(mapType, "Now", "n_h");
	    if (info != null) {
		views.setTextViewText(R.id.RainfallTextView, info);
	    }	   
	    
	    // 풍속/풍향 
	    info = datas.getData(mapType, "Now", "n_s");
	    if (info != null) {
		// Wind text is written only when both speed and direction exist, as the direction followed
		// by the speed.
		String direction = datas.getData(mapType, "Now", "n_d");
		if (direction != null) {
		    views.setTextViewText(R.id.WindTextView, direction+" "+info);
		}
	    }	    
	    
	    // 체감온도
	    info = datas.getTemp(mapType, "Now", "f_t");
	    if (info != null) {
		views.setTextViewText(R.id.FillTempTextView, info);
	    }	    
	    
	    // 오늘아이콘
	    String preKey = getFirstKey(datas, mapType, "Week", today);
	    if (preKey != null) {
		
		// Keeps today's date string from index 5 onward and adds the day name.
		views.setTextViewText(R.id.TodayTextView, today.substring(5)+"("+week+")");
		
		// 아이콘
		id = datas.getImageId(mapType, preKey, "code_P", ImageIds.TYPE_OMG_WB_386X326);
		if (id >= 0) {
		    views.setImageViewResource(R.id.TodayIconImageView, id);	 
		}

		// 최고기온
		info = datas.getTemp(mapType, preKey, "t_high");
		if (info != null) {
		    views.setTextViewText(R.id.TodayMaxTextView, info);
		}

		// 최저기온
		info = datas.getTemp(mapType, preKey, "t_low");
		if (info != null) {
		    views.setTextViewText(R.id.TodayMinTextView, info);
		}
	    }
	    
	    // 내일 아이콘	
	    calendar.add(Calendar.DAY_OF_MONTH, 1);
	    String date2 = getDate(calendar, "/");
	    week = getWeek(calendar, weekArray);
	    preKey = getFirstKey(datas, mapType, "Week", date2);
	    if (preKey != null) {
		
		views.setTextViewText(R.id.TommarowTextView, date2.substring(5)+"("+week+")");
		
		// 아이콘		
		id = datas.getImageId(mapType, preKey, "code_P", ImageIds.TYPE_OMG_WB_386X326);
		if (id >= 0) {
		    views.setImageViewResource(R.id.TommarowIconImageView, id);	 
		}

		// 최고기온
		info = datas.getTemp(mapType, preKey, "t_high");
		if (info != null) {
		    views.setTextViewText(R.id.TommarowMaxTextView, info);
		}

		// 최저기온
		info = datas.getTemp(mapType, preKey, "t_low");
		if (info != null) {
		    views.setTextViewText(R.id.TommarowMinTextView, info);
		}
	    }
	    
	    String humidityUnit = res.getString(R.string.unit_humidity);
	    
	    // The five arrays are parallel: index i holds the views for the forecast stored under key
	    // Week_i, giving seven rows from Week_0 to Week_6.
	    int[] dateIds = new int[] { R.id.Date1TextView, R.id.Date2TextView, R.id.Date3TextView, R.id.Date4TextView, R.id.Date5TextView, R.id.Date6TextView, R.id.Date7TextView};
	    int[] iconIds = new int[] { R.id.Icon1ImageView, R.id.Icon2ImageView, R.id.Icon3ImageView, R.id.Icon4ImageView, R.id.Icon5ImageView, R.id.Icon6ImageView, R.id.Icon7ImageView};
	    int[] maxIds = new int[] {R.id.Max1TextView, R.id.Max2TextView, R.id.Max3TextView, R.id.Max4TextView, R.id.Max5TextView, R.id.Max6TextView, R.id.Max7TextView};
	    int[] minIds = new int[] {R.id.Min1TextView, R.id.Min2TextView, R.id.Min3TextView, R.id.Min4TextView, R.id.Min5TextView, R.id.Min6TextView, R.id.Min7TextView};
	    int[] rainIds = new int[] {R.id.Rainfall1TextView, R.id.Rainfall2TextView, R.id.Rainfall3TextView, R.id.Rainfall4TextView, R.id.Rainfall5TextView, R.id.Rainfall6TextView, R.id.Rainfall7TextView};
	    
	    for (int i=0, len=dateIds.length;i<len; i++) {
		String dateKey = "Week_"+i;
		info = datas.getData(mapType, dateKey, "date");
		if (info != null) {
		    // The date value must read year/month/day before its first space. A value not in that
		    // shape makes the indexing or parseInt throw.
		    String[] temp = info.split(" ")[0].split("/");
		    // The month is 1-based in the text and 0-based in Calendar, so a month field of 03
		    // becomes 2. Here the calendar serves only to get the day name.
		    calendar.set(Integer.parseInt(temp[0]), Integer.parseInt(temp[1])-1, Integer.parseInt(temp[2]));
		    week = getWeek(calendar, weekArray);
		    // The row label reuses the month and day text exactly as written in the data.
		    views.setTextViewText(dateIds[i], temp[1]+"/"+temp[2]+"("+week+")");
		    
		    // 아이콘		
		    id = datas.getImageId(mapType, dateKey, "code_P", ImageIds.TYPE_OMG_WB_386X326);
		    if (id >= 0) {
			views.setImageViewResource(iconIds[i], id);	 
		    }
		    
		    // 최고기온
		    info = datas.getTemp(mapType, dateKey, "t_high");
		    if (info != null) {
			views.setTextViewText(maxIds[i], info);
		    }
		    
		    // 최저기온
		    info = datas.getTemp(mapType, dateKey, "t_low");
		    if (info != null) {
			views.setTextViewText(minIds[i], info);
		    }
		    
		    // 강수확률
		    info = datas.getData(mapType, dateKey, "p_rain2");
		    if (info != null) {
			// The rain probability is shown with the humidity unit string appended.
			views.setTextViewText(rainIds[i], info+humidityUnit);
		    }
		}
	    }
	    
	}

	// 오늘 버튼
	views.setOnClickPendingIntent(R.id.TodayTabLayout, createActivityIntent(context, MainActivity.class));
	
	// 일주일 버튼
	views.setOnClickPendingIntent(R.id.WeeklyTabLayout, createActivityIntent(context, MainActivity.class));
	
	// 설정버튼
	views.setOnClickPendingIntent(R.id.SetupImageView, createActivityIntent(context, MainActivity.class, MainActivity.KEY_DIALOG, MainActivity.DIALOG_SETUP));
	
	// 업데이트버튼
	views.setOnClickPendingIntent(R.id.UpdateImageView, createBroadcastIntent(context, "com.velderex.openweather.action.UPDATE"));			
	
	// 오늘 오프 버튼
	views.setOnClickPendingIntent(R.id.TodayOffImageView, createBroadcastIntent(context, "com.velderex.openweather.action.TAB_TODAY." + KEY_NAME));	   
	
	// 일주일 오프 버튼
	views.setOnClickPendingIntent(R.id.WeeklyOffImageView, createBroadcastIntent(context, "com.velderex.openweather.action.TAB_WEEKLY." + KEY_NAME));	   
	
	// 버튼 상태 관련
	int tabType = getTab(context, KEY_NAME);
	
	// Any tab value other than TAB_TODAY shows the weekly tab. Each tab's button layout and
	// content layout are switched together, so exactly one of each pair is visible.
	if (tabType == TAB_TODAY) {
	    views.setViewVisibility(R.id.TodayTabButtonLayout, View.VISIBLE);
	    views.setViewVisibility(R.id.WeeklyTabButtonLayout, View.GONE);
	    views.setViewVisibility(R.id.TodayTabLayout, View.VISIBLE);
	    views.setViewVisibility(R.id.WeeklyTabLayout, View.GONE);
	} else {
	    views.setViewVisibility(R.id.TodayTabButtonLayout, View.GONE);
	    views.setViewVisibility(R.id.WeeklyTabButtonLayout, View.VISIBLE);
	    views.setViewVisibility(R.id.TodayTabLayout, View.GONE);
	    views.setViewVisibility(R.id.WeeklyTabLayout, View.VISIBLE);
	}
	
	// INVISIBLE rather than GONE keeps the progress bar's space in the layout while no refresh is
	// running.
	views.setViewVisibility(R.id.ProgressBar, refresh ? View.VISIBLE : View.INVISIBLE);
	
	return views;
    }
    
    @Override
    protected void runClock(Context context, int request) {
	// The request argument is ignored; this widget's request code is passed instead.
	super.runClock(context, ALARM_REQUEST);
    }

    @Override
    protected void destroyClock(Context context, int request) {
	// Uses the same fixed request code as runClock, so both calls name the same clock.
	super.destroyClock(context, ALARM_REQUEST);
    }
    
    @Override
    protected void runTimeTic(Context context, BroadcastReceiver receiver) {
	// Registers this instance, ignoring the receiver argument, and stores it in mReceiver for the
	// later destroy and revive calls.
	super.runTimeTic(context, this);
	mReceiver = this;
    }
    
    @Override
    protected void destroyTimeTic(Context context, BroadcastReceiver receiver) {
	// Passes the stored receiver instead of the argument. mReceiver is null in a process where
	// runTimeTic has not yet run.
	super.destroyTimeTic(context, mReceiver);
    }
    
    @Override
    protected boolean reviveTimeTic(Context context, BroadcastReceiver receiver) {
	return super.reviveTimeTic(context, mReceiver);
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
	// The base class handles the broadcast first; only then is the action checked against this
	// widget's tab broadcasts.
	super.onReceive(context, intent);
	
	String action = intent.getAction();
	actionTab(context, action, KEY_NAME);
    }
}
