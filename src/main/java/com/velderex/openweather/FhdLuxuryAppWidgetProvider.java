/*
 * Builds the home-screen weather widget in four layouts and runs the widget's clock and tab
 * switching on top of BaseAppWidgetProvider. The base class calls buildLayout with the widget's
 * size in cells, and the cell counts pick one of four builders. Each builder fills a RemoteViews
 * with a date-time header, current conditions and, in the larger layouts, forecast rows read from
 * WeatherDatas. Every builder attaches the same open-app, setup and update click targets, so the
 * widget stays usable when no weather data is loaded. The clock and time-tick overrides fix the
 * alarm request code and share one static receiver reference across instances.
 */
package com.velderex.openweather;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Calendar;

public class FhdLuxuryAppWidgetProvider extends BaseAppWidgetProvider
{
	/**
	 * Scopes this widget's tab state: the 4x2 tab buttons send actions ending in ".FhdLuxury", and
	 * the same key is passed to actionTab and getTab.
	 */
	private final static String KEY_NAME = "FhdLuxury";
	/**
	 * Request code for this provider's clock alarm; the clock overrides always pass it in place of
	 * the caller's value.
	 */
	private static final int ALARM_REQUEST = 400;
	
	/**
	 * Static so that it outlives the receiver instance that registered it; the later destroy and
	 * revive calls read it, whichever instance handles them.
	 */
	private static BroadcastReceiver mReceiver = null;


	/**
	 * Chooses the layout from the cell counts in a fixed order. Width 4 or more with height 2 or
	 * more gives 4x2. Width 4 or more with height 1 gives 5x1. Width 3 or less with height 1 gives
	 * 2x1. Anything else, meaning width 3 or less with height 2 or more, gives 2x2. For example,
	 * 4x1 gets the 5x1 layout and 3x3 gets the 2x2 layout.
	 */
	@Override
	protected RemoteViews buildLayout(Context context, int appWidgetId, int cellWidth, int cellHeight, WeatherDatas ds, boolean progress)
	{
		RemoteViews rv = null;
		if(cellWidth > 3 && cellHeight > 1)
		{
			rv = buildLayoutFor4x2(context, ds);
		}
		else if(cellWidth > 3)
		{
			rv = buildLayoutFor5x1(context, ds);
		}
		else if(cellWidth < 4 && cellHeight < 2)
		{
			rv = buildLayoutFor2x1(context, ds);
		}
		else
		{
			rv = buildLayoutFor2x2(context, ds);
		}

		// Each branch assigns rv, so it is non-null here; the progress bar is set after the
		// builder runs because the builders never touch it.
		rv.setViewVisibility(R.id.ProgressBar, progress ? View.VISIBLE : View.INVISIBLE);

		return rv;
	}


	@Override
	protected void runClock(Context context, int request)
	{
		// The caller's request argument is ignored, so this widget's alarm is always registered
		// and cancelled under 400.
		super.runClock(context, ALARM_REQUEST);
	}


	@Override
	protected void destroyClock(Context context, int request)
	{
		super.destroyClock(context, ALARM_REQUEST);
	}


	@Override
	protected void runTimeTic(Context context, BroadcastReceiver receiver)
	{
		// Registers this instance rather than the given receiver, then records it so that
		// destroyTimeTic and reviveTimeTic act on that same object.
		super.runTimeTic(context, this);

		mReceiver = this;
	}


	@Override
	protected void destroyTimeTic(Context context, BroadcastReceiver receiver)
	{
		// Passes the stored receiver, not the argument, so a call made on a different instance
		// still targets the receiver registered in runTimeTic; it is null if runTimeTic never ran.
		super.destroyTimeTic(context, mReceiver);
	}


	@Override
	protected boolean reviveTimeTic(Context context, BroadcastReceiver receiver)
	{
		return super.reviveTimeTic(context, mReceiver);
	}


	@Override
	public void onReceive(Context context, Intent intent)
	{
		// The base class handles the broadcast first; actionTab then reacts to the tab actions
		// whose names end in KEY_NAME.
		super.onReceive(context, intent);

		actionTab(context, intent.getAction(), KEY_NAME);
	}


	/**
	 * Builds the 4x2 layout: a header, then current conditions, today and tomorrow cards, a
	 * seven-day list and the tab controls. Only the tab part uses stored state; the rest comes
	 * from ds and the current time.
	 */
	private RemoteViews buildLayoutFor4x2(Context context, WeatherDatas ds)
	{
		RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_fhd_luxruy_4x2);

		Resources r = context.getResources();
		// This one Calendar is reused. It gives the header now, moves one day ahead for tomorrow,
		// and is then overwritten for each forecast row, so the header must be built before it is
		// moved.
		Calendar c = Calendar.getInstance();

		String date = getDate(c, "/");
		String[] weeks = context.getResources().getStringArray(R.array.day_of_week_eng_s);
		String weekday = getWeek(c, weeks);
		// The header text is the date, the short weekday in parentheses, the AM/PM word and the
		// time.
		rv.setTextViewText(R.id.DateTimeTextView, date + "(" + weekday + ") "
				+ getAmPm(c, r.getStringArray(R.array.am_pm)) + " " + getTime(c));

		String humidityUnit = r.getString(R.string.unit_humidity);

		if(ds != null)
		{
			final int maptype = WeatherDatas.MAP_TYPE_MAIN;

			rv.setTextViewText(R.id.LocationTextView, ds.getCurrentLocationName());

			int hour = ds.getHour(maptype, "Info", "Time");
			// The current icon takes the hour from the Info entry, unlike the forecast icons. A
			// negative id means there is no image, and the layout's default is then kept.
			int res = ds.getImageId(maptype, "Now", "code", ImageIds.TYPE_OMG_WB_386X326, hour);
			if(res >= 0)
			{
				rv.setImageViewResource(R.id.IconImageView, res);
			}

			String data = ds.getData(maptype, "Now", "wea");
			if(data != null)
			{
				rv.setTextViewText(R.id.WeatherTextView, data);
			}

			data = ds.getTemp(maptype, "Now", "n_t");
			if(data != null)
			{
				rv.setTextViewText(R.id.TempTextView, data);
			}

			data = ds.getData(maptype, "Now", "n_h");
			if(data != null)
			{
				// Humidity gets the humidity unit string appended; the forecast rain value below
				// uses the same unit.
				rv.setTextViewText(R.id.RainfallTextView, data + humidityUnit);
			}

			data = ds.getData(maptype, "Now", "n_s");
			if(data != null)
			{
				String direct = ds.getData(maptype, "Now", "n_d");
				if(direct != null)
				{
					rv.setTextViewText(R.id.WindTextView, direct + " " + data + r.getString(R.string.unit_wind));
				}
			}

			String tempUnit = r.getString(R.string.unit_simple_temp);

			// Finds the Week entry for today's "/"-form date. If none matches, the whole today
			// card keeps its layout defaults.
			String key = getFirstKey(ds, maptype, "Week", date);
			if(key != null)
			{
				rv.setTextViewText(R.id.TodayWeekTextView, weekday);
				// substring(5) drops the first five characters, which leaves month/day when the
				// date starts with a four-digit year and a separator.
				rv.setTextViewText(R.id.TodayTextView, "(" + date.substring(5) + ")");

				res = ds.getImageId(maptype, key, "code_P", ImageIds.TYPE_OMG_WB_386X326);
				if(res >= 0)
				{
					rv.setImageViewResource(R.id.TodayIconImageView, res);
				}

				data = ds.getData(maptype, key, "wea_P");
				if(data != null)
				{
					rv.setTextViewText(R.id.TodayWeatherTextView, data);
				}

				data = ds.getTemp(maptype, key, "t_high");
				if(data != null)
				{
					rv.setTextViewText(R.id.TodayMaxTextView, data + tempUnit);
				}

				data = ds.getTemp(maptype, key, "t_low");
				if(data != null)
				{
					rv.setTextViewText(R.id.TodayMinTextView, data + tempUnit);
				}
			}

			// Moving the shared Calendar here changes the date that later getDate or getWeek calls
			// return; tomorrow's date and weekday are recomputed from it.
			c.add(Calendar.DATE, 1);
			date = getDate(c, "/");
			weekday = getWeek(c, weeks);

			key = getFirstKey(ds, maptype, "Week", date);
			if(key != null)
			{
				rv.setTextViewText(R.id.TommarowWeekTextView, weekday);
				rv.setTextViewText(R.id.TommarowTextView, "(" + date.substring(5) + ")");

				res = ds.getImageId(maptype, key, "code_P", ImageIds.TYPE_OMG_WB_386X326);
				if(res >= 0)
				{
					rv.setImageViewResource(R.id.TommarowIconImageView, res);
				}

				data = ds.getData(maptype, key, "wea_P");
				if(data != null)
				{
					rv.setTextViewText(R.id.TommarowWeatherTextView, data);
				}

				data = ds.getTemp(maptype, key, "t_high");
				if(data != null)
				{
					rv.setTextViewText(R.id.TommarowMaxTextView, data + tempUnit);
				}

				data = ds.getTemp(maptype, key, "t_low");
				if(data != null)
				{
					rv.setTextViewText(R.id.TommarowMinTextView, data + tempUnit);
				}
			}

			// These seven parallel arrays are indexed by the same slot i, so they must stay the
			// same length and in the same row order.
			int[] arrayOfDate = { R.id.Date1TextView, R.id.Date2TextView, R.id.Date3TextView, R.id.Date4TextView,
					R.id.Date5TextView, R.id.Date6TextView, R.id.Date7TextView };

			int[] arrayOfDay = { R.id.Week1TextView, R.id.Week2TextView, R.id.Week3TextView, R.id.Week4TextView,
					R.id.Week5TextView, R.id.Week6TextView, R.id.Week7TextView };

			int[] arrayOfIcon = { R.id.Icon1ImageView, R.id.Icon2ImageView, R.id.Icon3ImageView, R.id.Icon4ImageView,
					R.id.Icon5ImageView, R.id.Icon6ImageView, R.id.Icon7ImageView };

			int[] arrayOfWeather = { R.id.Weather1TextView, R.id.Weather2TextView, R.id.Weather3TextView,
					R.id.Weather4TextView, R.id.Weather5TextView, R.id.Weather6TextView, R.id.Weather7TextView };

			int[] arrayOfMax = { R.id.Max1TextView, R.id.Max2TextView, R.id.Max3TextView, R.id.Max4TextView,
					R.id.Max5TextView, R.id.Max6TextView, R.id.Max7TextView };

			int[] arrayOfMin = { R.id.Min1TextView, R.id.Min2TextView, R.id.Min3TextView, R.id.Min4TextView,
					R.id.Min5TextView, R.id.Min6TextView, R.id.Min7TextView };

			int[] arrayOfRain = { R.id.Rainfall1TextView, R.id.Rainfall2TextView, R.id.Rainfall3TextView,
					R.id.Rainfall4TextView, R.id.Rainfall5TextView, R.id.Rainfall6TextView, R.id.Rainfall7TextView };

			int length = arrayOfDate.length;
			for(int i = 0; i < length; i++)
			{
				// The slots read Week_0 to Week_6 in order. A slot whose entry has no date is
				// skipped and keeps whatever the layout shows.
				key = "Week_" + i;
				data = ds.getData(maptype, key, "date");
				if(data == null)
				{
					continue;
				}

				// Keeps the text before the first space and splits it as year/month/day. Calendar
				// months count from zero, so month 5 becomes index 4, which is Calendar.MAY.
				String[] dates = data.split(" ");
				dates = dates[0].split("/");
				c.set(Integer.parseInt(dates[0]), Integer.parseInt(dates[1]) - 1, Integer.parseInt(dates[2]));

				weekday = getWeek(c, weeks);

				int color = Color.WHITE;
				// Saturday and Sunday are coloured only when the weekday array yields exactly
				// "Sat" or "Sun". Any other text stays white.
				if(weekday.equals("Sat"))
				{
					color = Color.parseColor("#6BDCFF");
				}
				else if(weekday.equals("Sun"))
				{
					color = Color.parseColor("#FF7777");
				}

				rv.setTextViewText(arrayOfDate[i], dates[1] + "/" + dates[2]);
				rv.setTextColor(arrayOfDate[i], color);

				rv.setTextViewText(arrayOfDay[i], "(" + weekday + ")");
				rv.setTextColor(arrayOfDay[i], color);

				res = ds.getImageId(maptype, key, "code_P", ImageIds.TYPE_OMG_WB_386X326);
				if(res >= 0)
				{
					rv.setImageViewResource(arrayOfIcon[i], res);
				}

				data = ds.getData(maptype, key, "wea_P");
				if(data != null)
				{
					rv.setTextViewText(arrayOfWeather[i], data);
				}

				data = ds.getTemp(maptype, key, "t_high");
				if(data != null)
				{
					rv.setTextViewText(arrayOfMax[i], data + tempUnit);
				}

				data = ds.getTemp(maptype, key, "t_low");
				if(data != null)
				{
					rv.setTextViewText(arrayOfMin[i], data + tempUnit);
				}

				// The p_rain2 value is shown with the humidity unit string appended.
				data = ds.getData(maptype, key, "p_rain2");
				if(data != null)
				{
					rv.setTextViewText(arrayOfRain[i], data + humidityUnit);
				}
			}
		}

		// Click targets are attached even when ds is null, so a widget with no data can still open
		// the app, open setup or request an update.
		rv.setOnClickPendingIntent(R.id.ContentsLayout, createActivityIntent(context, MainActivity.class));

		rv.setOnClickPendingIntent(R.id.SetupImageView,
				createActivityIntent(context, MainActivity.class, MainActivity.KEY_DIALOG, MainActivity.DIALOG_SETUP));

		rv.setOnClickPendingIntent(R.id.UpdateImageView, createBroadcastIntent(context, "com.velderex.openweather.action.UPDATE"));

		// The tab actions carry KEY_NAME as a suffix, which is how onReceive's actionTab call
		// tells that the tap came from this widget.
		rv.setOnClickPendingIntent(R.id.TodayTabTextView,
				createBroadcastIntent(context, "com.velderex.openweather.action.TAB_TODAY." + KEY_NAME));

		rv.setOnClickPendingIntent(R.id.WeeklyTabTextView,
				createBroadcastIntent(context, "com.velderex.openweather.action.TAB_WEEKLY." + KEY_NAME));

		// Any value other than TAB_TODAY shows the weekly tab. Each branch sets both tab colours,
		// both layout visibilities and the background, so the previous state never carries over.
		int tab = getTab(context, KEY_NAME);
		if(tab == TAB_TODAY)
		{
			rv.setTextColor(R.id.TodayTabTextView, Color.parseColor("#94e6ff"));
			rv.setTextColor(R.id.WeeklyTabTextView, Color.parseColor("#939393"));

			rv.setViewVisibility(R.id.TodayTabLayout, View.VISIBLE);
			rv.setViewVisibility(R.id.WeeklyTabLayout, View.GONE);

			rv.setInt(R.id.BgLayout, "setBackgroundResource", R.drawable.fhd_luxury_widget_bg);
		}
		else
		{
			rv.setTextColor(R.id.TodayTabTextView, Color.parseColor("#939393"));
			rv.setTextColor(R.id.WeeklyTabTextView, Color.parseColor("#94e6ff"));

			rv.setViewVisibility(R.id.TodayTabLayout, View.GONE);
			rv.setViewVisibility(R.id.WeeklyTabLayout, View.VISIBLE);

			rv.setInt(R.id.BgLayout, "setBackgroundResource", R.drawable.fhd_luxury_widget_bg_1);
		}

		return rv;
	}


	/**
	 * Builds the 5x1 layout: current conditions, today's low and high from the Daily data, and
	 * five forecast slots with no weather text, rain or weekend colouring. It has no tab controls.
	 */
	private RemoteViews buildLayoutFor5x1(Context context, WeatherDatas ds)
	{
		RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_fhd_luxruy_5x1);

		Resources r = context.getResources();
		Calendar c = Calendar.getInstance();

		String date = getDate(c, ".");
		String[] weeks = context.getResources().getStringArray(R.array.day_of_week_eng_s);
		String weekday = getWeek(c, weeks);
		// Unlike the 2x2 and 2x1 layouts, this header shows the full "."-form date, with no
		// substring.
		rv.setTextViewText(R.id.DateTimeTextView, date + "(" + weekday + ") "
				+ getAmPm(c, r.getStringArray(R.array.am_pm)) + " " + getTime(c));

		if(ds != null)
		{
			final int maptype = WeatherDatas.MAP_TYPE_MAIN;

			rv.setTextViewText(R.id.LocationTextView, ds.getCurrentLocationName());

			int hour = ds.getHour(maptype, "Info", "Time");
			int res = ds.getImageId(maptype, "Now", "code", ImageIds.TYPE_OMG_WB_386X326, hour);
			if(res >= 0)
			{
				rv.setImageViewResource(R.id.IconImageView, res);
			}

			String data = ds.getData(maptype, "Now", "wea");
			if(data != null)
			{
				rv.setTextViewText(R.id.WeatherTextView, data);
			}

			data = ds.getTemp(maptype, "Now", "n_t");
			if(data != null)
			{
				rv.setTextViewText(R.id.TempTextView, data);
			}

			String tempUnit = r.getString(R.string.unit_simple_temp);

			// The Daily dates are "y/m/d", so the lookup uses the "/" form of today's date, while
			// the header above used ".". Element 0 is taken from the t_low call, and element 1
			// from the t_high call.
			date = getDate(c, "/");
			String[] minMax = getMinMaxForDate(ds, maptype, "Daily", "t_low", date);
			rv.setTextViewText(R.id.MinTextView, minMax[0] + tempUnit);

			minMax = getMinMaxForDate(ds, maptype, "Daily", "t_high", date);
			rv.setTextViewText(R.id.MaxTextView, minMax[1] + tempUnit);

			int[] arrayOfDate = { R.id.Date1TextView, R.id.Date2TextView, R.id.Date3TextView, R.id.Date4TextView,
					R.id.Date5TextView };

			int[] arrayOfDay = { R.id.Week1TextView, R.id.Week2TextView, R.id.Week3TextView, R.id.Week4TextView,
					R.id.Week5TextView };

			int[] arrayOfIcon = { R.id.Icon1ImageView, R.id.Icon2ImageView, R.id.Icon3ImageView, R.id.Icon4ImageView,
					R.id.Icon5ImageView };

			int[] arrayOfMax = { R.id.Max1TextView, R.id.Max2TextView, R.id.Max3TextView, R.id.Max4TextView,
					R.id.Max5TextView };

			int[] arrayOfMin = { R.id.Min1TextView, R.id.Min2TextView, R.id.Min3TextView, R.id.Min4TextView,
					R.id.Min5TextView };

			int length = arrayOfDate.length;
			// The loop reuses the Week_i parsing from the 4x2 layout, but with five slots. The
			// weekday is shown without parentheses.
			for(int i = 0; i < length; i++)
			{
				String key = "Week_" + i;
				data = ds.getData(maptype, key, "date");
				if(data == null)
				{
					continue;
				}

				String[] dates = data.split(" ");
				dates = dates[0].split("/");
				c.set(Integer.parseInt(dates[0]), Integer.parseInt(dates[1]) - 1, Integer.parseInt(dates[2]));

				weekday = getWeek(c, weeks);

				rv.setTextViewText(arrayOfDate[i], dates[1] + "/" + dates[2]);
				rv.setTextViewText(arrayOfDay[i], weekday);

				res = ds.getImageId(maptype, key, "code_P", ImageIds.TYPE_OMG_WB_386X326);
				if(res >= 0)
				{
					rv.setImageViewResource(arrayOfIcon[i], res);
				}

				data = ds.getTemp(maptype, key, "t_high");
				if(data != null)
				{
					rv.setTextViewText(arrayOfMax[i], data + tempUnit);
				}

				data = ds.getTemp(maptype, key, "t_low");
				if(data != null)
				{
					rv.setTextViewText(arrayOfMin[i], data + tempUnit);
				}
			}
		}

		rv.setOnClickPendingIntent(R.id.ContentsLayout, createActivityIntent(context, MainActivity.class));

		rv.setOnClickPendingIntent(R.id.SetupImageView,
				createActivityIntent(context, MainActivity.class, MainActivity.KEY_DIALOG, MainActivity.DIALOG_SETUP));

		rv.setOnClickPendingIntent(R.id.UpdateImageView, createBroadcastIntent(context, "com.velderex.openweather.action.UPDATE"));

		return rv;
	}


	/**
	 * Builds the 2x2 layout: current conditions plus UV, humidity, wind and feels-like values, and
	 * today and tomorrow cards. It has no seven-day list and no tabs.
	 */
	private RemoteViews buildLayoutFor2x2(Context context, WeatherDatas ds)
	{
		RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_fhd_luxruy_2x2);

		Resources r = context.getResources();
		Calendar c = Calendar.getInstance();

		String date = getDate(c, ".");
		String[] weeks = context.getResources().getStringArray(R.array.day_of_week_eng_s);
		String weekday = getWeek(c, weeks);
		// substring(5) trims the leading year part of the "."-form date, so this header is shorter
		// than the one in the larger layouts.
		rv.setTextViewText(R.id.DateTimeTextView, date.substring(5) + "(" + weekday + ") "
				+ getAmPm(c, r.getStringArray(R.array.am_pm)) + " " + getTime(c));

		if(ds != null)
		{
			final int maptype = WeatherDatas.MAP_TYPE_MAIN;

			rv.setTextViewText(R.id.LocationTextView, ds.getCurrentLocationName());

			int hour = ds.getHour(maptype, "Info", "Time");
			int res = ds.getImageId(maptype, "Now", "code", ImageIds.TYPE_OMG_WB_386X326, hour);
			if(res >= 0)
			{
				rv.setImageViewResource(R.id.IconImageView, res);
			}

			String data = ds.getData(maptype, "Now", "wea");
			if(data != null)
			{
				rv.setTextViewText(R.id.WeatherTextView, data);
			}

			data = ds.getTemp(maptype, "Now", "n_t");
			if(data != null)
			{
				rv.setTextViewText(R.id.TempTextView, data);
			}

			// The UV text comes from the Life entry rather than Now.
			data = ds.getData(maptype, "Life", "j_j_4");
			if(data != null)
			{
				rv.setTextViewText(R.id.UvTextView, data);
			}

			data = ds.getData(maptype, "Now", "n_h");
			if(data != null)
			{
				rv.setTextViewText(R.id.RainfallTextView, data + r.getString(R.string.unit_humidity));
			}

			data = ds.getData(maptype, "Now", "n_s");
			if(data != null)
			{
				String direct = ds.getData(maptype, "Now", "n_d");
				if(direct != null)
				{
					rv.setTextViewText(R.id.WindTextView, direct + " " + data + r.getString(R.string.unit_wind));
				}
			}

			data = ds.getTemp(maptype, "Now", "f_t");
			if(data != null)
			{
				rv.setTextViewText(R.id.FillTempTextView, data);
			}

			String tempUnit = r.getString(R.string.unit_simple_temp);

			// The lookup needs the "/" form. The card text turns it back into the "." form, and it
			// is built before the Calendar moves, so today's weekday computed earlier is still
			// correct.
			date = getDate(c, "/");

			String key = getFirstKey(ds, maptype, "Week", date);
			if(key != null)
			{
				rv.setTextViewText(R.id.TodayTextView, date.replace("/", ".").substring(5) + "(" + weekday + ")");

				res = ds.getImageId(maptype, key, "code_P", ImageIds.TYPE_OMG_WB_386X326);
				if(res >= 0)
				{
					rv.setImageViewResource(R.id.TodayIconImageView, res);
				}

				data = ds.getTemp(maptype, key, "t_high");
				if(data != null)
				{
					rv.setTextViewText(R.id.TodayMaxTextView, data + tempUnit);
				}

				data = ds.getTemp(maptype, key, "t_low");
				if(data != null)
				{
					rv.setTextViewText(R.id.TodayMinTextView, data + tempUnit);
				}
			}

			// As in the 4x2 layout, tomorrow's date comes from the moved Calendar, and its weekday
			// is recomputed from it.
			c.add(Calendar.DATE, 1);
			date = getDate(c, "/");
			weekday = getWeek(c, weeks);

			key = getFirstKey(ds, maptype, "Week", date);
			if(key != null)
			{
				rv.setTextViewText(R.id.TommarowTextView, date.replace("/", ".").substring(5) + "(" + weekday + ")");

				res = ds.getImageId(maptype, key, "code_P", ImageIds.TYPE_OMG_WB_386X326);
				if(res >= 0)
				{
					rv.setImageViewResource(R.id.TommarowIconImageView, res);
				}

				data = ds.getTemp(maptype, key, "t_high");
				if(data != null)
				{
					rv.setTextViewText(R.id.TommarowMaxTextView, data + tempUnit);
				}

				data = ds.getTemp(maptype, key, "t_low");
				if(data != null)
				{
					rv.setTextViewText(R.id.TommarowMinTextView, data + tempUnit);
				}
			}
		}

		rv.setOnClickPendingIntent(R.id.ContentsLayout, createActivityIntent(context, MainActivity.class));

		rv.setOnClickPendingIntent(R.id.SetupImageView,
				createActivityIntent(context, MainActivity.class, MainActivity.KEY_DIALOG, MainActivity.DIALOG_SETUP));

		rv.setOnClickPendingIntent(R.id.UpdateImageView, createBroadcastIntent(context, "com.velderex.openweather.action.UPDATE"));

		return rv;
	}


	/**
	 * Builds the 2x1 layout: only the header and current icon, weather and temperature. Without
	 * data, only the header and the click targets are set.
	 */
	private RemoteViews buildLayoutFor2x1(Context context, WeatherDatas ds)
	{
		RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_fhd_luxruy_2x1);

		Resources r = context.getResources();
		Calendar c = Calendar.getInstance();

		String date = getDate(c, ".");
		String[] weeks = context.getResources().getStringArray(R.array.day_of_week_eng_s);
		String weekday = getWeek(c, weeks);
		rv.setTextViewText(R.id.DateTimeTextView, date.substring(5) + "(" + weekday + ") "
				+ getAmPm(c, r.getStringArray(R.array.am_pm)) + " " + getTime(c));

		if(ds != null)
		{
			final int maptype = WeatherDatas.MAP_TYPE_MAIN;

			rv.setTextViewText(R.id.LocationTextView, ds.getCurrentLocationName());

			int hour = ds.getHour(maptype, "Info", "Time");
			int res = ds.getImageId(maptype, "Now", "code", ImageIds.TYPE_OMG_WB_386X326, hour);
			if(res >= 0)
			{
				rv.setImageViewResource(R.id.IconImageView, res);
			}

			String data = ds.getData(maptype, "Now", "wea");
			if(data != null)
			{
				rv.setTextViewText(R.id.WeatherTextView, data);
			}

			data = ds.getTemp(maptype, "Now", "n_t");
			if(data != null)
			{
				rv.setTextViewText(R.id.TempTextView, data);
			}
		}

		rv.setOnClickPendingIntent(R.id.ContentsLayout, createActivityIntent(context, MainActivity.class));

		rv.setOnClickPendingIntent(R.id.SetupImageView,
				createActivityIntent(context, MainActivity.class, MainActivity.KEY_DIALOG, MainActivity.DIALOG_SETUP));

		rv.setOnClickPendingIntent(R.id.UpdateImageView, createBroadcastIntent(context, "com.velderex.openweather.action.UPDATE"));

		return rv;
	}
}
