/*
 * Builds and refreshes a location page from the main weather data map: the current conditions, the
 * observing station, sunrise and sunset, and three forecast days with two slots each. onCreateView
 * inflates the layout, loads the unit strings, wires the two buttons and fills everything once
 * through refreshDatas. Later refreshes reuse the same refreshDatas, and only the RESULT_TYPE_ALL
 * and RESULT_TYPE_MAIN types touch this page. Every type is then passed on to the superclass, so
 * the other pages stay in step.
 */
package com.velderex.openweather;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class LocationBFragment extends LocationFragment {

    /**
     * Unit suffix placed after the wind speed. It is set in onCreateView before the first
     * refreshDatas call, which appends it.
     */
    private String mWindText;
    /**
     * Humidity unit suffix, also appended to the rain-chance values of the forecast slots.
     */
    private String mHumidityText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            super.onCreateView(inflater, container, savedInstanceState);

            // Inflated without a parent; the framework attaches the returned view to the container
            // itself.
            View bgview = inflater.inflate(R.layout.location_b, null);

            Resources res = getResources();
            // Loaded before refreshDatas below, because that call already concatenates these
            // suffixes.
            mWindText = res.getString(R.string.unit_wind);
            mHumidityText = res.getString(R.string.unit_humidity);

            setListener(bgview);
            // RESULT_TYPE_ALL fills this page's main block and also lets the superclass fill its
            // own parts.
            refreshDatas(bgview, WeatherDatas.RESULT_TYPE_ALL);

            return bgview;
    }

    @Override
    public void refreshDatas(View bgview, int type) {

        // A null view skips everything, including the superclass call at the end.
        if (bgview != null) {
            WeatherDatas datas = getWeatherDatas();

            if (type == WeatherDatas.RESULT_TYPE_ALL || type == WeatherDatas.RESULT_TYPE_MAIN) {
                int maptype = WeatherDatas.MAP_TYPE_MAIN;

                // background image depends on the weather code and the hour
                int hour = datas.getHour(maptype, "Info", "Time");
                int id = datas.getImageId(maptype, "Now", "code", ImageIds.TYPE_CONTENT_BG_B, hour);
                // A negative id means no image was found, so the current background is kept. Each
                // null value below likewise leaves the old text in place rather than blanking it.
                if (id >= 0) bgview.setBackgroundResource(id);

                String data = datas.getDateTime(maptype, "Info", "Time");
                if (data != null) ((TextView)bgview.findViewById(R.id.RefreshDateTimeTextView)).setText(data);

                data = datas.getData(maptype, "Info", "A_code");
                if (data != null) {
                    // The area code is turned into coordinates. The observer line is written only
                    // if both the coordinates and the station name resolve.
                    double[] location = getLocation(data);
                    if (location != null) {
                        String aws = getAws(location);
                        if (aws != null) ((TextView)bgview.findViewById(R.id.ObserverTextView)).setText(aws + " " + getAwsText());
                    }
                }

                // celsius or fahrenheit
                boolean fahr = datas.checkFahr();
                // The same flag goes to setTemps for drawing and to setFahr. The temperature
                // button later toggles it starting from checkFahr().
                setTemps(bgview, datas, fahr);
                setFahr(fahr);

                data = datas.getData(maptype, "Life", "j_j_4");
                if (data != null) ((TextView)bgview.findViewById(R.id.UltraTextView)).setText(data);

                data = datas.getData(maptype, "Now", "n_s");
                if (data != null) {
                    String direct = datas.getData(maptype, "Now", "n_d");
                    // Wind is shown only when both speed and direction exist, as direction, then
                    // speed, then unit: "X" and "3" give "X3" followed by the unit.
                    if (direct != null) ((TextView) bgview.findViewById(R.id.WindTextView)).setText(direct + data + mWindText);
                }

                data = datas.getData(maptype, "Now", "n_h");
                if (data != null) ((TextView)bgview.findViewById(R.id.HumidityTextView)).setText(data + mHumidityText);

                data = datas.getData(maptype, "Now", "n_rain");
                if (data != null) {
                    // A value such as "5(2)" splits into rain "5" and snow "2". The last character
                    // is dropped as the closing bracket. Without "(" the whole value is rain and
                    // snow shows "-".
                    int index = data.indexOf("(");
                    if (index < 0) {
                        ((TextView) bgview.findViewById(R.id.RainTextView)).setText(data);
                        ((TextView) bgview.findViewById(R.id.SnowTextView)).setText("-");
                    } else {
                        ((TextView) bgview.findViewById(R.id.RainTextView)).setText(data.substring(0, index));
                        ((TextView) bgview.findViewById(R.id.SnowTextView)).setText(data.substring(index + 1, data.length() - 1));
                    }
                }

                // SUN RISING AND SET
                String key = "Week_0";
                data = datas.getData(maptype, key, "s_s");
                if (data != null) ((TextView)bgview.findViewById(R.id.SunRisingTextView)).setText(data);

                data = datas.getData(maptype, key, "s_r");
                if (data != null) ((TextView)bgview.findViewById(R.id.SunSetTextView)).setText(data);

                // WEATHER
                int[] dateids = new int[] {R.id.Date1TextView, R.id.Date2TextView, R.id.Date3TextView};
                // Six slots for three days times two; slot k = i * 2 + j, so day 1's second slot
                // (j = 1) is k = 3.
                int[] weatherids = new int[] {R.id.Weather1ImageView, R.id.Weather2ImageView, R.id.Weather3ImageView
                        , R.id.Weather4ImageView, R.id.Weather5ImageView, R.id.Weather6ImageView};
                int[] highids = new int[] {R.id.High1TextView, R.id.High2TextView, R.id.High3TextView
                        , R.id.High4TextView, R.id.High5TextView, R.id.High6TextView};
                int[] lowids = new int[] {R.id.Low1TextView, R.id.Low2TextView, R.id.Low3TextView
                        , R.id.Low4TextView, R.id.Low5TextView, R.id.Low6TextView};
                int[] rainids = new int[] {R.id.Rain1TextView, R.id.Rain2TextView, R.id.Rain3TextView
                        , R.id.Rain4TextView, R.id.Rain5TextView, R.id.Rain6TextView};

                int length = dateids.length;
                // The loop runs three times, once per date view, reading Week_0 to Week_2.
                for (int i = 0; i < length; i++) {
                    key = "Week_" + i;
                    String date = datas.getDate(maptype, key, "date", true, false, true);
                    // The first two characters of the date are drawn at 1.1 times the size.
                    if (date != null) Utils.setTextForSize((TextView)bgview.findViewById(dateids[i]), date, 0, 2, 1.1f);

                    // morning and afternoon keys
                    String[] codekeys = new String[] {"code_A", "code_P"};
                    // Both slots of a day read the same high and low keys, so they show equal
                    // temperatures. Only the image and rain keys differ per slot.
                    String[] highkeys = new String[] {"t_high", "t_high"};
                    String[] lowkeys = new String[] {"t_low", "t_low"};
                    String[] rainkeys = new String[] {"p_rain", "p_rain2"};
                    int codelength = codekeys.length;
                    for (int j = 0; j < codelength; j++) {
                        int k = i * 2 + j;
                        id = datas.getImageId(maptype, key, codekeys[j], ImageIds.TYPE_OMG_WB_75X75);
                        if (id >= 0) ((ImageView)bgview.findViewById(weatherids[k])).setImageResource(id);

                        data = datas.getTemp(maptype, key, highkeys[j]);
                        if (data != null) ((TextView) bgview.findViewById(highids[k])).setText(data);

                        data = datas.getTemp(maptype, key, lowkeys[j]);
                        if (data != null) ((TextView) bgview.findViewById(lowids[k])).setText(data);

                        data = datas.getData(maptype, key, rainkeys[j]);
                        if (data != null) ((TextView) bgview.findViewById(rainids[k])).setText(data + mHumidityText);
                    }
                }
            }
            // The life and sea pages get their results through LocationFragment.
            super.refreshDatas(bgview, type);
        }
    }

    private void setListener(View bgview) {

        View view = bgview.findViewById(R.id.RefreshButton);
        // findViewById is used without a null check, so the layout must contain this button.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startRefresh();
            }
        });

        view = bgview.findViewById(R.id.ChangeTempButton);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the stored flag and redraws only the temperatures on the fragment's
                // view, without reading the other data again.
                boolean fahr = !checkFahr();
                setTemps(getView(), getWeatherDatas(), fahr);
                setFahr(fahr);
            }
        });
    }
}
