/*
 * Builds the RemoteViews for a home-screen clock and weather widget in one of three layouts,
 * chosen by cell size. Each layout shows the local date and time. When weather data exists, it
 * also shows the main location's current conditions and daily lows and highs looked up by date:
 * today only in the large layout, today and the next two days in the 5x1 layout, and today and
 * tomorrow in the 4x1 layout. The clock and time-tick hooks forward to BaseAppWidgetProvider with
 * this provider's own alarm request code and receiver. Clicks open MainActivity or its setup
 * dialog, or send the update broadcast.
 */
package com.velderex.openweather;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Calendar;

public class LuxuryAppWidgetProvider extends BaseAppWidgetProvider {
    /**
     * Static so that a later provider instance can unregister or revive the receiver that
     * runTimeTic registered from an earlier one. It stays null until runTimeTic runs in this
     * process.
     */
    private static BroadcastReceiver mReceiver;

    /**
     * A single request code serves both runClock and destroyClock, so destroy addresses the alarm
     * that run set, whatever code the caller passes.
     */
    private static final int ALARM_REQUEST = 300;

    @Override
    protected RemoteViews buildLayout(Context context, int appWidgetId, int cellW, int cellH, WeatherDatas weatherDatas, boolean visibleProgress) {
        RemoteViews views = null;

        // The cases are checked in order. A widget at least 4 cells wide and 2 high gets the 5x2
        // layout. Otherwise, widths of 5 or more get 5x1, and everything else, such as 4 by 1 or 3
        // by 2, gets 4x1. A 5 by 2 widget therefore takes the first branch, never 5x1.
        if ((cellW > 3) && (cellH > 1)) {
            views = buildLayoutFor5x2(context, weatherDatas);
        }
        else if (cellW > 4) {
            views = buildLayoutFor5x1(context, weatherDatas);
        }
        else {
            views = buildLayoutFor4x1(context, weatherDatas);
        }

        // INVISIBLE rather than GONE keeps the progress bar's space in the layout, so nothing
        // shifts when it appears.
        views.setViewVisibility(R.id.ProgressBar, (visibleProgress) ? View.VISIBLE : View.INVISIBLE);

        return views;
    }

    @Override
    protected void runClock(Context context, int request) {
        // The request argument is ignored in favour of ALARM_REQUEST.
        super.runClock(context, ALARM_REQUEST);
    }

    @Override
    protected void destroyClock(Context context, int request) {
        super.destroyClock(context, ALARM_REQUEST);
    }

    @Override
    protected void runTimeTic(Context context, BroadcastReceiver receiver) {
        // Registers this instance, not the receiver argument, and keeps it in the static field for
        // destroyTimeTic and reviveTimeTic.
        super.runTimeTic(context, this);
        mReceiver = this;
    }

    @Override
    protected void destroyTimeTic(Context context, BroadcastReceiver receiver) {
        // Passes the stored receiver, which is null if runTimeTic never ran in this process.
        super.destroyTimeTic(context, mReceiver);
    }

    @Override
    protected boolean reviveTimeTic(Context context, BroadcastReceiver receiver) {
        return super.reviveTimeTic(context, mReceiver);
    }

    /**
     * Large layout with a single time view, today's date and weekday, current conditions, today's
     * high and low, humidity, UV and update time.
     */
    private RemoteViews buildLayoutFor5x2(Context context, WeatherDatas weatherDatas) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_luxury_5x2);

        Resources resources = context.getResources();
        Calendar calendar = Calendar.getInstance();

        // The "/" form of today's date goes into the date label and is also the key for finding
        // today's Daily entries.
        String today = getDate(calendar, "/");
        views.setTextViewText(R.id.DateTextView, today + " " + getWeek(calendar, resources.getStringArray(R.array.day_of_week_eng)));
        views.setTextViewText(R.id.TimeTextView, getTime(calendar));
        views.setTextViewText(R.id.AmPmTextView, getAmPm(calendar, resources.getStringArray(R.array.am_pm)));

        if (weatherDatas != null) {
            int locationType = WeatherDatas.MAP_TYPE_MAIN;
            views.setTextViewText(R.id.LocationTextView, weatherDatas.getCurrentLocationName());

            String timeKey = "Now";
            // The hour of the data's Info Time is passed to both image lookups below.
            int hour = weatherDatas.getHour(locationType, "Info", "Time");

            int iconId = weatherDatas.getImageId(locationType, timeKey, "code", ImageIds.TYPE_TOP_BG, hour);
            if (iconId >= 0) {
                // setInt calls setBackgroundResource on ContentsLayout by name. A negative id
                // skips this, and the layout keeps its own background.
                views.setInt(R.id.ContentsLayout, "setBackgroundResource", iconId);
            }

            iconId = weatherDatas.getImageId(locationType, timeKey, "code", ImageIds.TYPE_OMG_WB_386X326, hour);
            if (iconId >= 0) {
                views.setImageViewResource(R.id.IconImageView, iconId);
            }

            String stringValue = weatherDatas.getData(locationType, timeKey, "wea");
            if (stringValue != null) {
                views.setTextViewText(R.id.WeatherTextView, stringValue);
            }

            // This three-argument getTemp returns display text directly, not a Temp object.
            stringValue = weatherDatas.getTemp(locationType, timeKey, "n_t");
            if (stringValue != null) {
                views.setTextViewText(R.id.TempTextView, stringValue);
            }

            // The max label takes element 1 of the t_high result and the min label takes element 0
            // of the t_low result. Neither is null-checked, unlike the fields around them.
            String[] maxMin = getMinMaxForDate(weatherDatas, locationType, "Daily", "t_high", today);
            views.setTextViewText(R.id.MaxTextView, maxMin[1]);

            maxMin = getMinMaxForDate(weatherDatas, locationType, "Daily", "t_low", today);
            views.setTextViewText(R.id.MinTextView, maxMin[0]);

            stringValue = weatherDatas.getData(locationType, timeKey, "n_h");
            if (stringValue != null) {
                // The n_h value goes to RainfallTextView with the humidity unit string appended.
                views.setTextViewText(R.id.RainfallTextView, stringValue + resources.getString(R.string.unit_humidity));
            }

            // This value comes from the "Life" entry rather than "Now".
            stringValue = weatherDatas.getData(locationType, "Life", "j_j_4");
            if (stringValue != null) {
                views.setTextViewText(R.id.UvTextView, stringValue);
            }

            // Missing update time leaves the label's previous text.
            stringValue = weatherDatas.getDateTimeForPurePoint(locationType, "Info", "Time");
            if (stringValue != null) {
                views.setTextViewText(R.id.UpdateTextView, stringValue);
            }
        }

        // Tapping the content opens MainActivity. The setup icon opens it with KEY_DIALOG set to
        // DIALOG_SETUP.
        views.setOnClickPendingIntent(R.id.ContentsLayout, createActivityIntent(context, MainActivity.class));

        views.setOnClickPendingIntent(R.id.SetupImageView, createActivityIntent(context, MainActivity.class, MainActivity.KEY_DIALOG, MainActivity.DIALOG_SETUP));

        // One broadcast PendingIntent serves all three update targets, so each of them sends the
        // same update action.
        PendingIntent pendingIntent = createBroadcastIntent(context, "com.velderex.openweather.action.UPDATE");
        views.setOnClickPendingIntent(R.id.TopUpdateImageView, pendingIntent);
        views.setOnClickPendingIntent(R.id.UpdateImageView, pendingIntent);
        views.setOnClickPendingIntent(R.id.UpdateTextView, pendingIntent);

        return views;
    }

    /**
     * Wide one-row layout with the clock, current conditions and a low, high, icon and weather
     * text for today and the next two days.
     */
    private RemoteViews buildLayoutFor5x1(Context context, WeatherDatas weatherDatas) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_luxury_5x1);

        Resources resources = context.getResources();
        Calendar calendar = Calendar.getInstance();

        String week = getWeek(calendar, resources.getStringArray(R.array.day_of_week_eng));
        // The dot-separated date is followed by the weekday in parentheses.
        views.setTextViewText(R.id.DateTextView, getDate(calendar, ".") + "(" + week + ")");

        // Hour and minute go to separate views here, unlike the single time view of the 5x2
        // layout.
        views.setTextViewText(R.id.HourTextView, getHour(calendar));
        views.setTextViewText(R.id.MinuteTextView, getMinute(calendar));
        views.setTextViewText(R.id.AmPmTextView, getAmPm(calendar, resources.getStringArray(R.array.am_pm)));

        if (weatherDatas != null) {
            int locationType = WeatherDatas.MAP_TYPE_MAIN;
            views.setTextViewText(R.id.LocationTextView, weatherDatas.getCurrentLocationName());

            String timeKey = "Now";
            int hour = weatherDatas.getHour(locationType, "Info", "Time");

            int iconId = weatherDatas.getImageId(locationType, timeKey, "code", ImageIds.TYPE_TOP_BG, hour);
            if (iconId >= 0) {
                views.setInt(R.id.ContentsLayout, "setBackgroundResource", iconId);
            }

            iconId = weatherDatas.getImageId(locationType, timeKey, "code", ImageIds.TYPE_OMG_WB_386X326, hour);
            if (iconId >= 0) {
                views.setImageViewResource(R.id.IconImageView, iconId);
            }

            String stringValue = weatherDatas.getData(locationType, timeKey, "wea");
            if (stringValue != null) {
                views.setTextViewText(R.id.WeatherTextView, stringValue);
            }

            stringValue = weatherDatas.getTemp(locationType, timeKey, "n_t");
            if (stringValue != null) {
                views.setTextViewText(R.id.TempTextView, stringValue);
            }

            // This unit is appended to every forecast low and high below.
            String unitText = resources.getString(R.string.unit_simple_temp);

            // The "/" form is the lookup key for the Daily entries, while the "." form above is
            // only for display.
            stringValue = getDate(calendar, "/");
            if (stringValue != null) {
                views.setTextViewText(R.id.TodayWeekTextView, week);
                // Drops the first five characters of the date string for the short day label. A
                // string shorter than five characters would throw.
                views.setTextViewText(R.id.TodayTextView, stringValue.substring(5));

                String[] maxMin = getMinMaxForDate(weatherDatas, locationType, "Daily", "t_low", stringValue);
                views.setTextViewText(R.id.TodayMinTextView, maxMin[0] + unitText);

                maxMin = getMinMaxForDate(weatherDatas, locationType, "Daily", "t_high", stringValue);
                views.setTextViewText(R.id.TodayMaxTextView, maxMin[1] + unitText);

                // The key that getFirstKey returns for this date replaces "Now", so the icon and
                // weather text below come from that Daily entry.
                timeKey = getFirstKey(weatherDatas, locationType, "Daily", stringValue);

                // Unlike the current-condition lookups above, this getImageId call takes no hour.
                iconId = weatherDatas.getImageId(locationType, timeKey, "code", ImageIds.TYPE_OMG_WB_386X326);
                if (iconId >= 0) {
                    views.setImageViewResource(R.id.TodayIconImageView, iconId);
                }

                stringValue = weatherDatas.getData(locationType, timeKey, "wea");
                if (stringValue != null) {
                    views.setTextViewText(R.id.TodayWeatherTextView, stringValue);
                }
            }

            // The weekday names are fetched once and reused for both following days.
            String[] weeks = resources.getStringArray(R.array.day_of_week_eng);

            // The calendar is moved in place, so this gives tomorrow and the second add below
            // gives the day after. The clock labels were already filled from the unshifted time.
            calendar.add(Calendar.DATE, 1);
            stringValue = getDate(calendar, "/");
            week = getWeek(calendar, weeks);
            if (stringValue != null) {
                views.setTextViewText(R.id.TommarowWeekTextView, week);
                views.setTextViewText(R.id.TommarowTextView, stringValue.substring(5));

                String[] maxMin = getMinMaxForDate(weatherDatas, locationType, "Daily", "t_low", stringValue);
                views.setTextViewText(R.id.TommarowMinTextView, maxMin[0] + unitText);

                maxMin = getMinMaxForDate(weatherDatas, locationType, "Daily", "t_high", stringValue);
                views.setTextViewText(R.id.TommarowMaxTextView, maxMin[1] + unitText);

                timeKey = getFirstKey(weatherDatas, locationType, "Daily", stringValue);

                iconId = weatherDatas.getImageId(locationType, timeKey, "code", ImageIds.TYPE_OMG_WB_386X326);
                if (iconId >= 0) {
                    views.setImageViewResource(R.id.TommarowIconImageView, iconId);
                }

                stringValue = weatherDatas.getData(locationType, timeKey, "wea");
                if (stringValue != null) {
                    views.setTextViewText(R.id.TommarowWeatherTextView, stringValue);
                }
            }

            // A second add, counted from tomorrow, so this block shows the day after tomorrow.
            calendar.add(Calendar.DATE, 1);
            stringValue = getDate(calendar, "/");
            week = getWeek(calendar, weeks);
            if (stringValue != null) {
                views.setTextViewText(R.id.AfterTommarowWeekTextView, week);
                views.setTextViewText(R.id.AfterTommarowTextView, stringValue.substring(5));

                String[] maxMin = getMinMaxForDate(weatherDatas, locationType, "Daily", "t_low", stringValue);
                views.setTextViewText(R.id.AfterTommarowMinTextView, maxMin[0] + unitText);

                maxMin = getMinMaxForDate(weatherDatas, locationType, "Daily", "t_high", stringValue);
                views.setTextViewText(R.id.AfterTommarowMaxTextView, maxMin[1] + unitText);

                timeKey = getFirstKey(weatherDatas, locationType, "Daily", stringValue);

                iconId = weatherDatas.getImageId(locationType, timeKey, "code", ImageIds.TYPE_OMG_WB_386X326);
                if (iconId >= 0) {
                    views.setImageViewResource(R.id.AfterTommarowIconImageView, iconId);
                }

                stringValue = weatherDatas.getData(locationType, timeKey, "wea");
                if (stringValue != null) {
                    views.setTextViewText(R.id.AfterTommarowWeatherTextView, stringValue);
                }
            }
        }

        // Every build creates fresh RemoteViews, so the click intents are attached again each
        // time.
        views.setOnClickPendingIntent(R.id.ContentsLayout, createActivityIntent(context, MainActivity.class));

        views.setOnClickPendingIntent(R.id.SetupImageView, createActivityIntent(context, MainActivity.class, MainActivity.KEY_DIALOG, MainActivity.DIALOG_SETUP));

        // Unlike the 5x2 layout, there is no TopUpdateImageView target here.
        PendingIntent pendingIntent = createBroadcastIntent(context, "com.velderex.openweather.action.UPDATE");
        views.setOnClickPendingIntent(R.id.UpdateImageView, pendingIntent);
        views.setOnClickPendingIntent(R.id.UpdateTextView, pendingIntent);

        return views;
    }

    /**
     * Smallest layout: it adds wind and drops the day after tomorrow and the setup icon.
     */
    private RemoteViews buildLayoutFor4x1(Context context, WeatherDatas weatherDatas) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_luxury_4x1);

        Resources resources = context.getResources();
        Calendar calendar = Calendar.getInstance();

        String week = getWeek(calendar, resources.getStringArray(R.array.day_of_week_eng));
        views.setTextViewText(R.id.DateTextView, getDate(calendar, ".") + "(" + week + ")");

        views.setTextViewText(R.id.HourTextView, getHour(calendar));
        views.setTextViewText(R.id.MinuteTextView, getMinute(calendar));
        views.setTextViewText(R.id.AmPmTextView, getAmPm(calendar, resources.getStringArray(R.array.am_pm)));

        if (weatherDatas != null) {
            int locationType = WeatherDatas.MAP_TYPE_MAIN;
            views.setTextViewText(R.id.LocationTextView, weatherDatas.getCurrentLocationName());

            String timeKey = "Now";
            int hour = weatherDatas.getHour(locationType, "Info", "Time");

            int iconId = weatherDatas.getImageId(locationType, timeKey, "code", ImageIds.TYPE_TOP_BG, hour);
            if (iconId >= 0) {
                views.setInt(R.id.ContentsLayout, "setBackgroundResource", iconId);
            }

            iconId = weatherDatas.getImageId(locationType, timeKey, "code", ImageIds.TYPE_OMG_WB_386X326, hour);
            if (iconId >= 0) {
                views.setImageViewResource(R.id.IconImageView, iconId);
            }

            String stringValue = weatherDatas.getData(locationType, timeKey, "wea");
            if (stringValue != null) {
                views.setTextViewText(R.id.WeatherTextView, stringValue);
            }

            stringValue = weatherDatas.getTemp(locationType, timeKey, "n_t");
            if (stringValue != null) {
                views.setTextViewText(R.id.TempTextView, stringValue);
            }

            stringValue = weatherDatas.getData(locationType, timeKey, "n_h");
            if (stringValue != null) {
                views.setTextViewText(R.id.RainfallTextView, stringValue + resources.getString(R.string.unit_humidity));
            }

            // Wind is shown only when both n_s and n_d exist, as direction, a space, speed and the
            // wind unit.
            stringValue = weatherDatas.getData(locationType, timeKey, "n_s");
            if (stringValue != null) {
                String direction = weatherDatas.getData(locationType, timeKey, "n_d");
                if (direction != null) {
                    views.setTextViewText(R.id.WindTextView, direction + " " + stringValue + resources.getString(R.string.unit_wind));
                }
            }

            String unitText = resources.getString(R.string.unit_simple_temp);

            stringValue = getDate(calendar, "/");
            if (stringValue != null) {
                views.setTextViewText(R.id.TodayWeekTextView, week);
                views.setTextViewText(R.id.TodayTextView, stringValue.substring(5));

                String[] maxMin = getMinMaxForDate(weatherDatas, locationType, "Daily", "t_low", stringValue);
                views.setTextViewText(R.id.TodayMinTextView, maxMin[0] + unitText);

                maxMin = getMinMaxForDate(weatherDatas, locationType, "Daily", "t_high", stringValue);
                views.setTextViewText(R.id.TodayMaxTextView, maxMin[1] + unitText);

                timeKey = getFirstKey(weatherDatas, locationType, "Daily", stringValue);

                iconId = weatherDatas.getImageId(locationType, timeKey, "code", ImageIds.TYPE_OMG_WB_386X326);
                if (iconId >= 0) {
                    views.setImageViewResource(R.id.TodayIconImageView, iconId);
                }

                stringValue = weatherDatas.getData(locationType, timeKey, "wea");
                if (stringValue != null) {
                    views.setTextViewText(R.id.TodayWeatherTextView, stringValue);
                }
            }

            // In this layout only tomorrow follows today.
            calendar.add(Calendar.DATE, 1);
            stringValue = getDate(calendar, "/");
            week = getWeek(calendar, resources.getStringArray(R.array.day_of_week_eng));
            if (stringValue != null) {
                views.setTextViewText(R.id.TommarowWeekTextView, week);
                views.setTextViewText(R.id.TommarowTextView, stringValue.substring(5));

                String[] maxMin = getMinMaxForDate(weatherDatas, locationType, "Daily", "t_low", stringValue);
                views.setTextViewText(R.id.TommarowMinTextView, maxMin[0] + unitText);

                maxMin = getMinMaxForDate(weatherDatas, locationType, "Daily", "t_high", stringValue);
                views.setTextViewText(R.id.TommarowMaxTextView, maxMin[1] + unitText);

                timeKey = getFirstKey(weatherDatas, locationType, "Daily", stringValue);

                iconId = weatherDatas.getImageId(locationType, timeKey, "code", ImageIds.TYPE_OMG_WB_386X326);
                if (iconId >= 0) {
                    views.setImageViewResource(R.id.TommarowIconImageView, iconId);
                }

                stringValue = weatherDatas.getData(locationType, timeKey, "wea");
                if (stringValue != null) {
                    views.setTextViewText(R.id.TommarowWeatherTextView, stringValue);
                }
            }
        }

        // There is no setup click here. The update broadcast still goes to both the image and the
        // text.
        views.setOnClickPendingIntent(R.id.ContentsLayout, createActivityIntent(context, MainActivity.class));

        PendingIntent pendingIntent = createBroadcastIntent(context, "com.velderex.openweather.action.UPDATE");
        views.setOnClickPendingIntent(R.id.UpdateImageView, pendingIntent);
        views.setOnClickPendingIntent(R.id.UpdateTextView, pendingIntent);

        return views;
    }
}
