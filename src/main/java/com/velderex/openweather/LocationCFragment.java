/*
 * Shows a location page with the current conditions and a horizontally grouped hourly list, with a
 * temperature line graph drawn over the list. refreshDatas fills the fixed views and then calls
 * setListScrollView. That method rebuilds the list as day headers (first layer) holding hour items
 * (second layer) and collects one temperature per item. createGraph stores those values in fields
 * and registers a layout listener, which places a GraphView once item positions are known. A
 * second listener then feeds the stored points to the graph and draws it. Both listeners remove
 * themselves after running once.
 */
package com.velderex.openweather;

import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class LocationCFragment extends LocationFragment {

    /**
     * Upper bound on list items: index 0 is the "Now" item and 1 to 29 read Time_1 to Time_29. The
     * list stops earlier at the first item without a date.
     */
    private final static int LIST_BASE_LENGTH = 30;
    /**
     * Minimum passed to Utils.getOriginDivideForGraph when it works out the graph's origin and
     * divide.
     */
    private final static int GRAPH_TEMP_DIVIDE_MIN = 10;

    /**
     * Two background colours for day headers, picked alternately by header count parity.
     */
    private int[] mListScrollBgColorTable;
    private GraphLayerScrollView mListScrollView;

    private String mWindText;
    private String mHumidityText;
    private String mHourText;
    private String mTempText;
    private String mRainText;
    private String mNowText;

    private int mNowColor;
    private int mGraphPointSize;
    private int mGraphColor;
    private float mGraphThickness;
    private float mGraphTextSize;
    private float mGraphTextMargin;

    /**
     * Written by createGraph and read inside the second layout listener. This lets the deferred
     * draw use the latest collected values.
     */
    private int[] mGraphPoints;
    private String[] mGraphTexts;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            super.onCreateView(inflater, container, savedInstanceState);

            View bgview = inflater.inflate(R.layout.location_c, null);

            Resources res = getResources();
            mWindText = res.getString(R.string.unit_wind);
            mHumidityText = res.getString(R.string.unit_humidity);
            mHourText = res.getString(R.string.time_hour);
            mTempText = res.getString(R.string.unit_simple_temp);
            mRainText = res.getString(R.string.unit_rain_chance);
            mNowText = res.getString(R.string.locaton_c_now);
            mNowColor = res.getColor(R.color.location_now);
            // Cast to int, so a fractional pixel size is truncated.
            mGraphPointSize = (int)res.getDimension(R.dimen.graph_pointsize);
            mGraphColor = res.getColor(R.color.graph_darkgray);
            mGraphThickness = res.getDimension(R.dimen.graph_thickness);
            mGraphTextSize = res.getDimension(R.dimen.time_graph_textsize);
            mGraphTextMargin = res.getDimension(R.dimen.time_graph_textmargin);

            mListScrollBgColorTable = new int[] { res.getColor(R.color.location_listscroll_bg)
                    , res.getColor(R.color.location_listscroll_bg_1)};

            GraphLayerScrollView scrollview = (GraphLayerScrollView)bgview.findViewById(R.id.ListScrollView);
            // Gives the scroll view the day layout, the ItemsLayout container inside it and the
            // item layout. createGraph later looks up ItemsLayout in the first header and
            // WeatherImageView in the first item.
            scrollview.setSubLayoutIds(R.layout.location_c_day, R.id.ItemsLayout, R.layout.location_c_item);
            mListScrollView = scrollview;

            setListener(bgview);
            refreshDatas(bgview, WeatherDatas.RESULT_TYPE_ALL);

            return bgview;
    }

    @Override
    public void refreshDatas(View bgview, int type) {

        if (bgview != null) {
            WeatherDatas datas = getWeatherDatas();

            if (type == WeatherDatas.RESULT_TYPE_ALL || type == WeatherDatas.RESULT_TYPE_MAIN) {
                int maptype = WeatherDatas.MAP_TYPE_MAIN;
                int hour = datas.getHour(maptype, "Info", "Time");
                int id = datas.getImageId(maptype, "Now", "code", ImageIds.TYPE_CONTENT_BG_C, hour);
                // The background goes on a dedicated image view, not on the root as in the other
                // location layout.
                if (id >= 0) bgview.findViewById(R.id.BgImageView).setBackgroundResource(id);

                // The same weather code and hour also pick the large weather picture.
                id = datas.getImageId(maptype, "Now", "code", ImageIds.TYPE_OMG_WB_386X326, hour);
                if (id >= 0) ((ImageView)bgview.findViewById(R.id.WeatherImageView)).setImageResource(id);

                String data = datas.getDateTime(maptype, "Info", "Time");
                if (data != null) ((TextView)bgview.findViewById(R.id.RefreshDateTimeTextView)).setText(data);

                data = datas.getData(maptype, "Info", "A_code");
                if (data != null) {
                    double[] location = getLocation(data);
                    if (location != null) {
                        String aws = getAws(location);
                        if (aws != null) ((TextView)bgview.findViewById(R.id.ObserverTextView)).setText(aws + " " + getAwsText());
                    }
                }

                boolean fahr = datas.checkFahr();
                setTemps(bgview, datas, fahr);
                setFahr(fahr);

                // feel temperature
                data = datas.getTemp(maptype, "Now", "f_t");
                if (data != null) ((TextView)bgview.findViewById(R.id.FilltempTextView)).setText(data + datas.getTempUnit());

                data = datas.getData(maptype, "Now", "n_s");
                if (data != null) {
                    int length = data.length();
                    // Sizes the characters from the end of the speed to the end of the unit at
                    // 0.6. For "12" the range starts at 2 and ends at 2 plus the unit length.
                    Utils.setTextForSize((TextView)bgview.findViewById(R.id.WindTextView), data + mWindText, length, length + mWindText.length(), 0.6f);
                }
                data = datas.getData(maptype, "Now", "n_d");
                if (data != null) ((TextView)bgview.findViewById(R.id.WindDirectTextView)).setText(data);

                data = datas.getData(maptype, "Now", "n_h");
                if (data != null) {
                    int length = data.length();
                    Utils.setTextForSize((TextView) bgview.findViewById(R.id.HumidityTextView), data + mHumidityText
                            , length, length + mHumidityText.length(), 0.6f);
                }

                data = datas.getData(maptype, "Now", "n_rain");
                if (data != null) {
                    int index = data.indexOf("(");
                    if (index < 0) {
                        // Values shorter than two characters are set as they are. setTextForUnit
                        // would otherwise start its range at -1 for a one-character value.
                        if (data.length() < 2) {
                            ((TextView) bgview.findViewById(R.id.RainTextView)).setText(data);
                        } else setTextForUnit((TextView) bgview.findViewById(R.id.RainTextView), data);

                        ((TextView) bgview.findViewById(R.id.SnowTextView)).setText("-");
                    } else {
                        // For the bracketed form, rain is the text before "(" and snow is the text
                        // up to the last character. Each part has its last two characters shrunk.
                        setTextForUnit((TextView) bgview.findViewById(R.id.RainTextView), data.substring(0, index));
                        setTextForUnit((TextView) bgview.findViewById(R.id.SnowTextView), data.substring(index + 1, data.length() - 1));
                    }
                }

                // SUN RISING AND SET
                String key = "Week_0";
                data = datas.getData(maptype, key, "s_s");
                if (data != null) ((TextView)bgview.findViewById(R.id.SunRisingTextView)).setText(data);

                data = datas.getData(maptype, key, "s_r");
                if (data != null) ((TextView)bgview.findViewById(R.id.SunSetTextView)).setText(data);

                // LIST
                setListScrollView(datas, hour);
            }
            // The life and sea pages get their results through LocationFragment.
            super.refreshDatas(bgview, type);
        }
    }

    // shrinks the last two characters (the unit)
    private void setTextForUnit(TextView textview, String text) {
        // The range covers the last two characters: a four-character text is sized from index 2 to
        // 4 at 0.6.
        Utils.setTextForSize(textview, text, text.length() - 2, text.length(), 0.6f);
    }

    // LISTENER
    private void setListener(View bgview) {

        View view = bgview.findViewById(R.id.RefreshButton);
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
                boolean fahr = !checkFahr();
                setTemps(getView(), getWeatherDatas(), fahr);
                setFahr(fahr);
            }
        });
    }

    // LISTSCROLLVIEW

    private void setListScrollView(WeatherDatas datas, int nowhour) {

        GraphLayerScrollView scrollview = mListScrollView;
        // Clears the earlier items so a refresh rebuilds the list rather than appending to it.
        scrollview.clear();

        int maptype = WeatherDatas.MAP_TYPE_MAIN;

        int[] points = new int[LIST_BASE_LENGTH];
        String[] texts = new String[LIST_BASE_LENGTH];
        // Holds the date of the previous item, so createListDate adds a header only when the date
        // changes.
        String now_date = "";
        // Counts the items added and indexes points and texts. After a break it is the number of
        // filled entries.
        int count = 0;

        for (int i = 0; i < LIST_BASE_LENGTH; i++) {
            if (i == 0) {
                String key = "Now";
                String date = createListDate(datas, key, scrollview, now_date, count);
                // A missing date ends the list here, before any item is added for this index.
                if (date == null) break;
                now_date = date;

                View view = scrollview.addSecondLayerItem();
                TextView textview = ((TextView)view.findViewById(R.id.TimeTextView));
                textview.setText(mNowText);
                textview.setBackgroundColor(mNowColor);

                int id = datas.getImageId(maptype, key, "code", ImageIds.TYPE_OMG_WB_75X75, nowhour);
                if (id >= 0) ((ImageView)view.findViewById(R.id.WeatherImageView)).setImageResource(id);

                // The "Now" item takes its rain chance from the Daily_1 entry, not from the Now
                // key.
                date = datas.getData(maptype, "Daily_1", "p_rain");
                if (date != null) ((TextView)view.findViewById(R.id.RainTextView)).setText(date + mRainText);

                String data = datas.getTemp(maptype, key, "n_t");
                if (data != null) {
                    // parseInt throws NumberFormatException if the temperature text is not a plain
                    // integer.
                    points[count] = Integer.parseInt(data);
                    texts[count] = data + mTempText;
                }
            } else {
                String key = "Time_" + i;
                String date = createListDate(datas, key, scrollview, now_date, count);
                if (date == null) break;
                now_date = date;

                View view = scrollview.addSecondLayerItem();
                // Stays 0 when date2 is missing. Otherwise the parsed hour selects the image, as
                // nowhour does for the first item.
                int hour = 0;
                date = datas.getData(maptype, key, "date2");
                if (date != null) {
                    ((TextView) view.findViewById(R.id.TimeTextView)).setText(date + mHourText);
                    hour = Integer.parseInt(date);
                }

                int id = datas.getImageId(maptype, key, "code", ImageIds.TYPE_OMG_WB_75X75, hour);
                if (id >= 0) ((ImageView) view.findViewById(R.id.WeatherImageView)).setImageResource(id);

                date = datas.getData(maptype, key, "p_rain");
                if (date != null) ((TextView) view.findViewById(R.id.RainTextView)).setText(date + mRainText);

                String data = datas.getTemp(maptype, key, "t");
                if (data != null) {
                    points[count] = Integer.parseInt(data);
                    texts[count] = data + mTempText;
                }
            }

            count++;
        }

        // Trims both arrays to the items actually added (12 items give length 12). No graph is
        // made for an empty list.
        if (count > 0) {
            int[] resultpoints = new int[count];
            String[] resulttexts = new String[count];
            System.arraycopy(points, 0, resultpoints, 0, count);
            System.arraycopy(texts, 0, resulttexts, 0, count);

            createGraph(resultpoints, resulttexts);
        }
    }

    // adds a day header when the date changes and returns the item's date
    private String createListDate(WeatherDatas datas, String key, GraphLayerScrollView scrollview, String date, int count) {
        String now_date = datas.getDate(WeatherDatas.MAP_TYPE_MAIN, key, "date", true, false, true);
        // A header is added only for a non-null date that differs from the previous one. A null
        // date is returned for the caller to stop on.
        if (now_date != null && !date.equals(now_date)) {
            View view = scrollview.addFirstLayerItem();
            view.setBackgroundColor(mListScrollBgColorTable[scrollview.getFirstLayerItemCount() % 2]);
            Utils.setTextForSize(((TextView)view.findViewById(R.id.DateTextView)), now_date, 0, 2, 1.1f);

            // When a new day begins right after the "Now" item, the first header's date is cut to
            // its first two characters and restyled. That cut needs at least two characters.
            if (count == 1) {
                TextView textview = (TextView) scrollview.getFirstLayerItem(0).findViewById(R.id.DateTextView);
                String text = textview.getText().toString().substring(0, 2);
                Utils.setTextForSize(textview, text, 0, 2, 1.1f);
            }
        }

        return now_date;
    }

    private void createGraph(int[] points, String[] texts) {
        mGraphPoints = points;
        mGraphTexts = texts;

        // Positions are unknown until layout has run, so placing the graph waits for the next
        // global layout of the list's container.
        mListScrollView.getLayout().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                final GraphLayerScrollView scrollview = mListScrollView;
                View view = scrollview.getFirstLayerItem(0);
                final View firstview = view.findViewById(R.id.ItemsLayout);
                final View secondview = scrollview.getSecondLayerItem(0, 0).findViewById(R.id.WeatherImageView);

                // The graph starts just below the first item's weather image: the container's top
                // plus the image's bottom. Its height is the image's bottom margin minus the point
                // size.
                int y = firstview.getTop() + secondview.getBottom();
                int height = ((LinearLayout.LayoutParams)secondview.getLayoutParams()).bottomMargin - mGraphPointSize;
                final GraphView graphview = scrollview.addGraphView(y, height);

                graphview.setPointType(R.drawable.point_darkgray, mGraphPointSize);
                graphview.setLineType(mGraphColor, mGraphThickness);
                graphview.setTextType(mGraphTextSize, Color.BLACK, false, mGraphTextMargin);

                // Removed right away so this placement runs once per createGraph call, since each
                // refresh registers a new listener.
                finishOnGlobalLayout(this, scrollview.getLayout());

                // Drawing waits for one more layout pass, after the graph view has been added and
                // measured. It reads the fields at that point.
                scrollview.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        int[] points = mGraphPoints;

                        // The two results, od[0] and od[1], are passed to setPoints as the origin
                        // and the divide.
                        int[] od = Utils.getOriginDivideForGraph(points, GRAPH_TEMP_DIVIDE_MIN);

                        GraphView graphview = mListScrollView.getGraphView(0);
                        graphview.setPoints(points, mGraphTexts, 1, od[0], od[1]);
                        graphview.draw();

                        finishOnGlobalLayout(this, graphview);
                    }
                });
            }
        });
    }

    /**
     * Before Jelly Bean only removeGlobalOnLayoutListener exists; later versions use
     * removeOnGlobalLayoutListener. The listener is removed from the observer of the view it was
     * registered on.
     */
    private void finishOnGlobalLayout(ViewTreeObserver.OnGlobalLayoutListener listener, View view) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            view.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
        } else {
            view.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
        }
    }
}
