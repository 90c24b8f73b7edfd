/*
 * Base home-screen widget provider that keeps weather widgets refreshed and leaves the actual
 * views to subclasses through buildLayout. onEnabled starts a minute-tick receiver and a clock
 * alarm, and onDisabled tears both down. onUpdate decides from the stored "Current" main-map
 * timestamp whether data is older than an hour. If it is, it starts a location search, then
 * renders every widget with the cached data and a progress flag. Async results arrive through
 * Handler callbacks. Those callbacks close the DbAdapter they were handed and broadcast update(),
 * which loops back into onUpdate. onReceive turns tick, refresh and setting broadcasts into the
 * same update() broadcast. It also re-arms the tick receiver on every action except widget
 * deletion or disable.
 */
package com.velderex.openweather;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.util.Calendar;

public class BaseAppWidgetProvider extends AppWidgetProvider {
    
    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        
        // The tick receiver is registered before the clock alarm so both are running once the
        // first widget exists.
        runTimeTic(context, this);
        runClock(context, 0);
    }
    
    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        
        destroyClock(context, 0);
        destroyTimeTic(context, this);
    }
    
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }
    
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // The adapter opened here is also captured by the WeatherDatas handler, which closes it
        // when a parse result message arrives.
        DbAdapter dbadapter = createDbAdapter(context);
        boolean progress;
        
        // When no "Current" row exists or it is stale, a location search starts asynchronously and
        // the widgets are drawn now with progress set to true.
        if (checkUpdate(dbadapter, DATA_UPDATE_TIME) == true) {
            searchLocation(context, appWidgetIds);
            progress = true;
        } else {
            progress = false;
        }
        
        WeatherDatas weatherdatas = createWeatherDatas(context, appWidgetIds, dbadapter);
        
        final int length = appWidgetIds.length;
        for (int i = 0; i < length; ++i) {
            Bundle newoptions = getAppWidgetOptions(context, appWidgetIds[i]);
            
            // Each widget gets a size class from its own options bundle. Cached data is passed
            // only if the main map has data, otherwise null, so subclasses must handle a null
            // WeatherDatas.
            appWidgetManager.updateAppWidget(appWidgetIds[i], buildLayout(context, appWidgetIds[i], getLayoutWidth(newoptions), getLayoutHeight(newoptions), weatherdatas.checkData(WeatherDatas.MAP_TYPE_MAIN) ? weatherdatas : null, progress));
        }
        
        dbadapter.close();
        
        // runClock ends any existing alarm before starting, so calling it on every update keeps a
        // single alarm.
        runClock(context, 0);
        
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        // super dispatches the standard widget actions (update, deleted, enabled, disabled,
        // options changed) to the matching callbacks before the custom actions below.
        super.onReceive(context, intent);
        
        String action = intent.getAction();
        
        if (action.equals(ACTION_ALARM) == false) {
            if (action.equals(Intent.ACTION_TIME_TICK) == true) {
                update(context, getAppWidgetIds(context));
            } else if (action.equals(ACTION_UPDATE) == true) {
                DbAdapter dbadapter = createDbAdapter(context);
                // Resetting the stored date to 0 makes checkUpdate report stale, so the update
                // broadcast that follows re-runs the location search and parse.
                dbadapter.updateWeatherMap("Current", WeatherDatas.MAP_TYPE_MAIN, 0l);
                dbadapter.close();
                
                update(context, getAppWidgetIds(context));
            } else if (action.equals(ACTION_SETTING) == true) {
                update(context, getAppWidgetIds(context));
            }
        }
        
        // After deletion or disable the tick receiver is not re-armed, which keeps onDisabled's
        // destroyTimeTic in effect.
        if (action.equals(AppWidgetManager.ACTION_APPWIDGET_DELETED) == true || action.equals(AppWidgetManager.ACTION_APPWIDGET_DISABLED) == true) {
            
        } else {
            reviveTimeTic(context, this);
        }
    }
    
    @Override
    public void onRestored(Context context, int[] oldWidgetIds, int[] newWidgetIds) {
        super.onRestored(context, oldWidgetIds, newWidgetIds);
    }
    
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        DbAdapter dbadapter = createDbAdapter(context);
        // Passing null ids means a later parse success broadcasts no update for these widgets;
        // only this one widget is redrawn now, without progress.
        WeatherDatas weatherdatas = createWeatherDatas(context, null, dbadapter);
        appWidgetManager.updateAppWidget(appWidgetId, buildLayout(context, appWidgetId, getLayoutWidth(newOptions), getLayoutHeight(newOptions), weatherdatas.checkData(WeatherDatas.MAP_TYPE_MAIN) ? weatherdatas : null, false));
        dbadapter.close();
    }
    
    /**
     * Subclasses override this to build their RemoteViews; the width and height arguments are size
     * classes 1 to 5 from getLayoutType.
     */
    protected RemoteViews buildLayout(Context context, int appWidgetId, int layoutwidth, int layoutheight, WeatherDatas weatherdatas, boolean progress) {
        return null;
    }
    
    protected void runClock(Context context, int request) {
        ClockAlarm clockalarm = new ClockAlarm();
        // Ends before starting so repeated calls never stack alarms for the same class and request
        // code.
        clockalarm.end(context, getClass(), request);
        clockalarm.start(context, getClass(), request);
    }
    
    protected void destroyClock(Context context, int request) {
        ClockAlarm clockalarm = new ClockAlarm();
        clockalarm.end(context, getClass(), request);
    }
    
    protected String getDate(Calendar calendar, String divide) {
        StringBuilder date = new StringBuilder();
        date.append(calendar.get(Calendar.YEAR));
        date.append(divide);
        // Calendar.MONTH is zero-based, so a MONTH of 2 is written as "03".
        date.append(getTwoNumber(calendar.get(Calendar.MONTH) + 1));
        date.append(divide);
        date.append(getTwoNumber(calendar.get(Calendar.DAY_OF_MONTH)));
        return date.toString();
    }
    
    protected String getWeek(Calendar calendar, String[] week) {
        // DAY_OF_WEEK runs from 1 (Sunday) to 7, so week must hold seven names starting with
        // Sunday.
        return week[calendar.get(Calendar.DAY_OF_WEEK) - 1];
    }
    
    protected String getTime(Calendar calendar) {
        StringBuilder time = new StringBuilder();
        time.append(getHour(calendar));
        time.append(":");
        time.append(getMinute(calendar));
        return time.toString();
    }
    
    protected String getHour(Calendar calendar) {
        // HOUR is 0 to 11, and 0 is shown as 12, so half past midnight gives "12:30" from getTime.
        int hour = calendar.get(Calendar.HOUR);
        if (hour < 1) hour = 12;
        
        return getTwoNumber(hour);
    }
    
    protected String getMinute(Calendar calendar) {
        return getTwoNumber(calendar.get(Calendar.MINUTE));
    }
    
    protected String getAmPm(Calendar calendar, String[] ampm) {
        // AM_PM is 0 for AM and 1 for PM, which selects index 0 or 1 of ampm.
        return ampm[calendar.get(Calendar.AM_PM)];
    }
    
    protected PendingIntent createBroadcastIntent(Context context, String action) {
        return PendingIntent.getBroadcast(context, 0, new Intent(action), 0);
    }
    
    protected PendingIntent createActivityIntent(Context context, Class cls) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setComponent(new ComponentName(context, cls));
        
        return PendingIntent.getActivity(context, 0, intent, 0);
    }
    
    protected PendingIntent createActivityIntent(Context context, Class cls, String code, int tabtype) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setComponent(new ComponentName(context, cls));
        // The code and tab travel as intent data in the form "code&tab". For example, code X with
        // TAB_WEEKLY gives "X&1".
        intent.setData(Uri.parse(code+"&"+tabtype));
        
        return PendingIntent.getActivity(context, 0, intent, 0);
    }
    
    protected PendingIntent createActivityIntent(Context context, String url) {
        return PendingIntent.getActivity(context, 0, new Intent(Intent.ACTION_VIEW, Uri.parse(url)), 0);
    }
    
    protected PendingIntent createActivityIntentForPackage(Context context, String packagename) {
        return PendingIntent.getActivity(context, 0, context.getPackageManager().getLaunchIntentForPackage(packagename), 0);
    }
    
    /**
     * Scans keys prekey_0 to prekey_19 whose date shares the day part (the text before the first
     * space) with date. Returns the min and max of column as strings, with "-" when nothing
     * matched. A non-numeric value throws NumberFormatException.
     */
    protected String[] getMinMaxForDate(WeatherDatas weatherdatas, int type, String prekey, String column, String date) {
        // These sentinels mark "nothing found"; a real value equal to a sentinel would also be
        // reported as "-".
        int min = 9999999;
        int max = -9999999;
        
        String[] arrange_day = date.split(" ");
        String day = arrange_day[0];
        
        for (int i = 0; i < 20; ++i) {
            String arrange_key = prekey + "_" + i;
            
            String other_datetime = weatherdatas.getData(type, arrange_key, "date");
            if (other_datetime == null) continue;
            
            String[] arrange_other = other_datetime.split(" ");
            String other_day = arrange_other[0];
            
            if (other_day.equals(day) == false) continue;
            
            String str_value = weatherdatas.getData(type, arrange_key, column);
            if (str_value == null) continue;
            
            int value = Integer.parseInt(str_value);
            
            if (min > value) min = value;
            
            if (max < value) max = value;
        }
        
        return new String[] {(min == 9999999 ? "-" : ""+min), (max == -9999999 ? "-" : ""+max)};
    }
    
    /**
     * Scans prekey_0 to prekey_19 in order and returns the first key whose date has the same day
     * part as date, or null when none match.
     */
    protected String getFirstKey(WeatherDatas weatherdatas, int type, String prekey, String date) {
        String[] arrange_day = date.split(" ");
        String day = arrange_day[0];
        
        for (int i = 0; i < 20; ++i) {
            String arrange_key = prekey + "_" + i;
            
            String other_datetime = weatherdatas.getData(type, arrange_key, "date");
            if (other_datetime == null) continue;
            
            String[] arrange_other = other_datetime.split(" ");
            String other_day = arrange_other[0];
            
            if (other_day.equals(day) == false) continue;
            else return arrange_key;
        }
        
        return null;
    }
    
    protected DbAdapter createDbAdapter(Context context) {
        DbAdapter dbadapter = new DbAdapter(context);
        dbadapter.open();
        
        return dbadapter;
    }
    
    protected void setState(Context context, String key, int state) {
        DbAdapter dbadapter = createDbAdapter(context);
        // Upsert: updateState returning false means no row exists yet, so a new state row is
        // created under the "Widget" prefix.
        if (dbadapter.updateState(KEY_SAVE+key, state) == false) dbadapter.createState(KEY_SAVE+key, state);
        dbadapter.close();
    }
    
    protected int getTab(Context context, String code) {
        // The default is kept when the fetch returns null or no rows. The key is "Widget" + "Tab"
        // + code, matching what actionTab stores through setState.
        int tab = TAB_TODAY;
        
        DbAdapter dbadapter = createDbAdapter(context);
        Cursor cursor = dbadapter.fetchState(KEY_SAVE+KEY_TAB+code);
        if (cursor != null) {
            if (cursor.getCount() > 0) tab = cursor.getInt(cursor.getColumnIndexOrThrow("_ValueInt"));
            cursor.close();
        }
        dbadapter.close();
        
        return tab;
    }
    
    protected void actionTab(Context context, String action, String code) {
        // Tab actions are scoped per location by appending "." and the code, so a widget only
        // reacts to taps from its own location.
        if (action.equals(BaseAppWidgetProvider.ACTION_TAB_TODAY + "." + code)) {
            setState(context, KEY_TAB+code, TAB_TODAY);
            update(context, getAppWidgetIds(context));
        } else if (action.equals(BaseAppWidgetProvider.ACTION_TAB_WEEKLY + "." + code)) {
            setState(context, KEY_TAB+code, TAB_WEEKLY);
            update(context, getAppWidgetIds(context));
        }
    }
    
    protected void runTimeTic(Context context, BroadcastReceiver receiver) {
        // Unregistering first prevents a double registration of the same receiver.
        destroyTimeTic(context, receiver);
        
        // Registered on the application context because ACTION_TIME_TICK is only delivered to
        // receivers registered at runtime.
        context.getApplicationContext().registerReceiver(receiver, new IntentFilter(Intent.ACTION_TIME_TICK));
    }
    
    protected void destroyTimeTic(Context context, BroadcastReceiver receiver) {
        // unregisterReceiver throws when the receiver is not registered; any exception is ignored
        // so this can always be called.
        try {
            context.getApplicationContext().unregisterReceiver(receiver);
        } catch (Exception e) {
            
        }
    }
    
    protected boolean reviveTimeTic(Context context, BroadcastReceiver receiver) {
        boolean ret = false;
        
        // Only a null receiver triggers re-registration and a full widget update; the return value
        // tells whether that happened.
        if (receiver == null) {
            runTimeTic(context, this);
            update(context, getAppWidgetIds(context));
            ret = true;
        }
        
        return ret;
    }
    
    private boolean checkUpdate(DbAdapter dbadapter, long limit) {
        boolean ret = true;
        
        Cursor cursor = dbadapter.fetchWeatherMap("Current", WeatherDatas.MAP_TYPE_MAIN);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                // Stale when the saved time plus the limit is already past. With limit 3600000,
                // data saved at T is stale from T+3600001 on.
                if (cursor.getLong(cursor.getColumnIndexOrThrow("_Date")) + limit < System.currentTimeMillis()) ret = true;
                else ret = false;
            }
            cursor.close();
        }
        
        return ret;
    }
    
    private void searchLocation(Context context, int[] appWidgetIds) {
        // The handler gets the context and ids through set() because an anonymous class has no
        // constructor; it then parses either the located code or a fallback code.
        new SearchLocation(context, new Handler() {
                
                public Handler set(Context context, int[] IDs) {
                    mContext = context;
                    mIds = IDs;
                    return this;
                }
                
                @Override
                public void handleMessage(Message message) {
                    Bundle data = message.getData();
                    int resulttype = data.getInt("ResultType");
                    boolean refresh = data.getBoolean("Loading");
                    // This WeatherDatas opens its own adapter, which its handler closes when the
                    // parse reports back.
                    WeatherDatas weatherdatas = createWeatherDatas(mContext, mIds, createDbAdapter(mContext));
                    boolean success = data.getBoolean("Success");
                    
                    if (success == true) {
                        double lng = data.getDouble("Longitude");
                        double lat = data.getDouble("Latitude");
                        parsingWithSearchDb(mContext, lng, lat, resulttype, refresh, weatherdatas);
                    } else {
                        Toast.makeText(mContext, R.string.location_error_message, Toast.LENGTH_SHORT).show();
                        weatherdatas.startParsingMain("1111055000", resulttype, refresh);
                    }
                }
                
                private Context mContext;
            
                private int[] mIds;
            
            }.set(context, appWidgetIds)).start(WeatherDatas.RESULT_TYPE_WIDGET, false);
    }
    
    public void update(Context context, int[] appWidgetIds) {
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        // The explicit class targets the concrete subclass, so the broadcast reaches its onReceive
        // and then onUpdate with these ids.
        intent.setClass(context, getClass());
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        context.sendBroadcast(intent);
    }
    
    private void parsingWithSearchDb(Context context, double longitude, double latitude, int resulttype, boolean refresh, WeatherDatas weatherdatas) {
        String code = weatherdatas.getCode(longitude, latitude);
        // When the coordinates map to no code, the fixed fallback code is used and the user is
        // told the location failed.
        if (code == null) {
            code = "1111055000";
            Toast.makeText(context, R.string.location_error_message, Toast.LENGTH_SHORT).show();
        }
        
        weatherdatas.startParsingMain(code, resulttype, refresh);
    }
    
    private WeatherDatas createWeatherDatas(Context context, int[] appWidgetIds, DbAdapter dbadapter) {
        WeatherDatas weatherdatas = new WeatherDatas(context, dbadapter, new Handler() {
            
                public Handler set(Context context, int[] ids, DbAdapter dbadapter) {
                    mContext = context;
                    mIds = ids;
                    mDbAdapter = dbadapter;
                    return this;
                }
                
                @Override
                public void handleMessage(Message message) {
                    Bundle data = message.getData();
                    int state = data.getInt("State");
                    // Every message closes mDbAdapter. Only a successful widget-type result with
                    // non-null ids also triggers an update broadcast.
                    switch (state) {
                        case WeatherDatas.STATE_SUCCESS: {
                                int type = data.getInt("Type");
                                switch (type) {
                                    case WeatherDatas.RESULT_TYPE_WIDGET:
                                        if (mIds != null) update(mContext, mIds);
                                        mDbAdapter.close();
                                        break;
                                    default:
                                        mDbAdapter.close();
                                        break;
                                }
                            }
                            break;
                        default:
                            mDbAdapter.close();
                            break;
                    }
                }
                
                private Context mContext;
            
                private DbAdapter mDbAdapter;
            
                private int[] mIds;
            
            }.set(context, appWidgetIds, dbadapter));
        
        // The icon type is applied only when a setup row exists; otherwise WeatherDatas keeps its
        // own default.
        Cursor cursor = dbadapter.fetchSetup(SetupDialogFragment.KEY_TYPE_ICON);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                int icon_type = cursor.getInt(cursor.getColumnIndexOrThrow("_ValueInt"));
                weatherdatas.setIconType(icon_type);
            }
            cursor.close();
        }
        
        // Nothing is saved before the first weather has been loaded.
        String currentdata = weatherdatas.getCurrentData(WeatherDatas.MAP_TYPE_MAIN);
        // The main map is rebuilt from the saved text only when it is non-empty, so checkData
        // fails for a fresh install and callers pass null.
        if (currentdata.length() > 0) weatherdatas.createMain(currentdata, WeatherDatas.MAP_TYPE_MAIN);
        
        return weatherdatas;
    }

    private String getTwoNumber(int num) {
        // Pads to two digits: 7 gives "07" and 12 stays "12".
        return (num < 10 ? "0" + num : "" + num);
    }

    private int getLayoutWidth(Bundle newoptions) {
        return getLayoutType(newoptions.getInt("appWidgetMinWidth"), newoptions.getInt("appWidgetMaxWidth"));
    }

    private int getLayoutHeight(Bundle newoptions) {
        return getLayoutType(newoptions.getInt("appWidgetMinHeight"), newoptions.getInt("appWidgetMaxHeight"));
    }

    private int getLayoutType(int min, int max) {
        // Both bounds must fall under a step. For example, min 100 and max 160 fails step 1
        // because 160 is not below 152, but passes step 2, giving 2.
        if (min < 114 && max < 152) return 1;
        else if (min < 204 && max < 267) return 2;
        else if (min < 294 && max < 382) return 3;
        else if (min < 384 && max < 497) return 4;
        else return 5;
    }

    public int[] getAppWidgetIds(Context context) {
        AppWidgetManager appwidgetManager = AppWidgetManager.getInstance(context);
        return appwidgetManager.getAppWidgetIds(new ComponentName(context, getClass()));
    }

    public Bundle getAppWidgetOptions(Context context, int appWidgetId) {
        AppWidgetManager appwidgetManager = AppWidgetManager.getInstance(context);
        return appwidgetManager.getAppWidgetOptions(appWidgetId);
    }
    
    public static final String ACTION_UPDATE = "com.velderex.openweather.action.UPDATE";
    
    public static final String ACTION_ALARM = "com.velderex.openweather.action.ALARM";
    
    public static final String ACTION_TAB_TODAY = "com.velderex.openweather.action.TAB_TODAY";
    
    public static final String ACTION_TAB_WEEKLY = "com.velderex.openweather.action.TAB_WEEKLY";
    
    public static final String ACTION_SETTING = "com.velderex.openweather.action.SETTING";
    
    public static final String KEY_TAB = "Tab";
    
    public static final String KEY_SAVE = "Widget";
    
    public static final int TAB_TODAY = 0;
    
    public static final int TAB_WEEKLY = 1;
    
    private static final long DATA_UPDATE_TIME = 3600000l; // 1시간, 60분
}
