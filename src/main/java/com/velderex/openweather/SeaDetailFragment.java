/*
 * Shows the sea forecast for the one sea area whose code comes in the arguments: a grid of three
 * days with AM and PM slots, and a weekly strip of three more days. onCreateView turns that code
 * into a one-element search key, then either draws at once or asks for a parse. refreshDatas reads
 * each field from the shared WeatherDatas with that key and leaves a view unchanged when its value
 * is missing. mKeys and mCodeType are set only in onCreateView, and refreshDatas and startRefresh
 * both depend on them.
 */
package com.velderex.openweather;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 해상날씨
 */
public class SeaDetailFragment extends BaseFragment{

    /** Arguments 옵션 코드 - 너비 **/
    public static final String KEY_WIDTH = "Width";
    /** Arguments 옵션 코드 - 해당지역 seaNo **/
    public static final String KEY_CODETYPE = "CodeType";

    /** 검색 keys **/
    private String[] mKeys;
    /** 해당지역 code **/
    private int mCodeType;

    /** 날짜 색 설정 table (평일[0], 토요일[1], 공휴일[2]) **/
    private int[] mDateColorTable;
    /** 주말 (토요일, 일요일) **/
    private String[] mWeekendTable;

    /** 
     * 초기화
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // fragment view
        View bgview = inflater.inflate(R.layout.sea_detail, null);
        // 통합 날씨 데이터 instance
        WeatherDatas weatherdatas = getWeatherDatas();
        // 부모 fragment
        BaseFragment fragment = (BaseFragment)getParentFragment();
        // Without shared data the parent is asked to close this fragment, but the inflated view is
        // still returned so the fragment manager gets a view.
        if(weatherdatas == null) {
            fragment.closeSubFragment(this);
        } else {
            // resource
            Resources res = getResources();
            // 날짜 설정
            mDateColorTable = new int[] { res.getColor(R.color.weekday), res.getColor(R.color.saturday), res.getColor(R.color.holiday) };
            // 주말
            mWeekendTable = res.getStringArray(R.array.weekend);
            // 이벤트 callback 설정
            setListenerWithLayout(bgview);

            // With no arguments, mKeys stays null and mCodeType stays 0, so nothing is drawn or
            // requested here.
            Bundle arguments = getArguments();
            if(arguments != null) {
                // 해당 view 의 너비 설정
                bgview.setLayoutParams(new LinearLayout.LayoutParams(arguments.getInt(KEY_WIDTH), LinearLayout.LayoutParams.MATCH_PARENT));
                // 해당지역 code
                int codetype = arguments.getInt(KEY_CODETYPE);
                // 검색 key 설정
                mKeys = new String[]{ weatherdatas.getSeaCode(codetype) };
                // Kept so that startRefresh, which can also run from the refresh button, asks for
                // this same area.
                mCodeType = codetype;
                
                // 해당지역에 대한 해상날씨 정보가 없다면 갱신
                if(weatherdatas.getData(WeatherDatas.MAP_TYPE_SEA, mKeys) == null) {
                    // No cached entry for this area, so a parse is requested and the layout keeps
                    // its default texts for now.
                    startRefresh();
                } else {
                    refreshDatas(bgview, WeatherDatas.RESULT_TYPE_ALL);
                }
            }
        }
        return bgview;
    }

    /** 
     * 화면 갱신
     */
    @Override
    public void refreshDatas(View bgview, int type) {
        // view exception
        if(bgview == null) {
            // The guard is needed because refreshDatas is public and can be called with no view.
            return;
        }
        // 통합 날씨 instance
        WeatherDatas datas = getWeatherDatas();
        // data exception
        if(datas == null) {
            return;
        }

        // Every lookup below uses the sea map with the single key built in onCreateView.
        final int maptype = WeatherDatas.MAP_TYPE_SEA;
        final String[] keys = mKeys;

        // 해당 지역
        String data = datas.getData(maptype, keys, "Info", "Area");
        // Each field is set only when its value exists, so a missing value leaves the layout's own
        // text in place.
        if(data != null) {
            ((TextView)bgview.findViewById(R.id.TitleTextView)).setText(data);
        }

        // 갱신 시간
        data = datas.getDateTime(maptype, keys, "Info", "Time");
        if(data != null) {
            ((TextView)bgview.findViewById(R.id.RefreshDateTimeTextView)).setText(data);
        }

        // 일별 날씨정보 view ids
        final int[] dateids = { R.id.Date1TextView, R.id.Date1TextView, R.id.Date2TextView, R.id.Date2TextView, R.id.Date3TextView, R.id.Date3TextView };
        // dateids repeats each date view for its AM and PM slots, while these arrays have one view
        // per slot, ordered day1 AM, day1 PM, day2 AM and so on.
        final int[] weatherids = { R.id.WeatherAm1ImageView, R.id.WeatherPm1ImageView, R.id.WeatherAm2ImageView, R.id.WeatherPm2ImageView, R.id.WeatherAm3ImageView, R.id.WeatherPm3ImageView };
        final int[] winddirectids = { R.id.WindDirectAm1TextView, R.id.WindDirectPm1TextView, R.id.WindDirectAm2TextView, R.id.WindDirectPm2TextView, R.id.WindDirectAm3TextView, R.id.WindDirectPm3TextView };
        final int[] windids = { R.id.WindAm1TextView, R.id.WindPm1TextView, R.id.WindAm2TextView, R.id.WindPm2TextView, R.id.WindAm3TextView, R.id.WindPm3TextView };
        final int[] heightids = { R.id.HeightAm1TextView, R.id.HeightPm1TextView, R.id.HeightAm2TextView, R.id.HeightPm2TextView, R.id.HeightAm3TextView, R.id.HeightPm3TextView };
        // 일별 날씨정보
        int dailyindex = 0;
        // AM/PM 구분 날짜 ids[] index
        final int length = dateids.length;
        // Slot i is filled from key DailyN. A skipped key still uses up a slot, because continue
        // runs the ++i of the loop.
        for(int i = 0; i < length; ++i) {
            // dailyindex grows on every pass, so the keys read here are Daily0, Daily1 and so on,
            // in order.
            String key = "Daily"+dailyindex++;
            // 날짜(공휴일 여부 등)
            int[] state = datas.getDateState(maptype, keys, key, "date");
            // Only entries that have a date state belong in this half-day grid; the weekly loop
            // below takes the others.
            if(state == null) {
                continue;
            }
            // When the first entry's state[1] is 1, it moves to slot 1 (day1 PM). Example: Daily0
            // goes to slot 1 and Daily1 to slot 2, so only Daily0 to Daily4 are read.
            if(i == 0) {
                if(state[1] == 1) {
                    ++i;
                }
            }

            // 날짜
            data = datas.getDate(maptype, keys, key, "date", false, false, true);
            // The date is coloured by the weekend name it contains, and because dateids repeats,
            // the PM entry of a day rewrites the same date view.
            if(data != null) {
                TextView textview = ((TextView)bgview.findViewById(dateids[i]));
                textview.setText(data);
                textview.setTextColor(mDateColorTable[getWeekColorIndex(data)]);
            }

            // 날씨 이미지
            int id = datas.getImageId(maptype, keys, key, "code", ImageIds.TYPE_OMG_WB_75X75);
            // A negative id is taken as "no image for this code", so the icon is left as it is.
            if(id >= 0) {
                ((ImageView)bgview.findViewById(weatherids[i])).setImageResource(id);
            }

            // 풍향
            data = datas.getData(maptype, keys, key, "wd");
            if(data != null) {
                ((TextView)bgview.findViewById(winddirectids[i])).setText(data);
            }

            // 풍속
            data = datas.getData(maptype, keys, key, "ws");
            if(data != null) {
                ((TextView)bgview.findViewById(windids[i])).setText(data);
            }

            // 파고
            data = datas.getData(maptype, keys, key, "wh");
            if(data != null) {
                ((TextView)bgview.findViewById(heightids[i])).setText(data);
            }
        }

        // 주간 날씨정보 view ids
        final int[] weekdateids = { R.id.WeekDate1TextView, R.id.WeekDate2TextView, R.id.WeekDate3TextView };
        // There is one date view per week day but two image and wave-height views per day, at
        // index day*2 for AM and day*2+1 for PM.
        final int[] weekweatherids = { R.id.WeekWeatherAm1ImageView, R.id.WeekWeatherPm1ImageView, R.id.WeekWeatherAm2ImageView, R.id.WeekWeatherPm2ImageView, R.id.WeekWeatherAm3ImageView, R.id.WeekWeatherPm3ImageView };
        final int[] weekheightids = { R.id.WeekHeightAm1TextView, R.id.WeekHeightPm1TextView, R.id.WeekHeightAm2TextView, R.id.WeekHeightPm2TextView, R.id.WeekHeightAm3TextView, R.id.WeekHeightPm3TextView };
        // 일별 날씨정보
        dailyindex = 0;
        // 오전/오후 날씨 코드 key
        final String[] codekeys = { "code", "code2" };
        // i counts the week days filled so far; j and idindex are reset by the inner loop.
        final int weeklength = weekdateids.length;
        // i advances only when a key is used, so the loop ends only after three keys with no date
        // state have been found.
        for(int i = 0, j = 0, idindex = 0; i < weeklength;) {
            // The scan starts again at Daily0 and walks past the daily entries already drawn
            // above.
            String key = "Daily"+dailyindex++;           
            // 날짜 상태가 있는 항목은 일별 날씨정보이므로 건너뛴다
            int[] state = datas.getDateState(maptype, keys, key, "date");
            // A key that has a date state belongs to the half-day grid, so it is skipped without
            // advancing i.
            if(state != null) {
                continue;
            }

            // 날짜
            data = datas.getDate(maptype, keys, key, "date", false, false, true);
            if(data != null) {
                ((TextView)bgview.findViewById(weekdateids[i])).setText(data);
            }
            // j = 0 reads the AM weather code from "code" and j = 1 reads the PM code from
            // "code2". Example: for the second week day (i = 1) the views used are index 2 and 3.
            for(j = 0; j < 2; ++j) {
                idindex = i*2+j;
                // 날씨 이미지
                int id = datas.getImageId(maptype, keys, key, codekeys[j], ImageIds.TYPE_OMG_WB_75X75);
                if(id >= 0) {
                    ((ImageView)bgview.findViewById(weekweatherids[idindex])).setImageResource(id);
                }
                // 파고
                data = datas.getData(maptype, keys, key, "wh");
                if(data != null) {
                    ((TextView)bgview.findViewById(weekheightids[idindex])).setText(data);
                }
            }
            // This day is done, so the next usable key fills the next date column.
            ++i;
        }
    }

    /** 
     * 갱신 시작
     */
    @Override
    public void startRefresh() {
        // The parse uses the area code saved in onCreateView, so with no arguments it asks for
        // code 0.
        getWeatherDatas().startParsingSea(mCodeType, WeatherDatas.RESULT_TYPE_SEA, true);
    }

    /** 
     * layout에 대한 이벤트 callback 설정
     */
    private void setListenerWithLayout(View bgview) {
        View view;
        // back button
        view = bgview.findViewById(R.id.BackButton);
        // Back closes this fragment through the parent, identified by its constant and not by this
        // instance.
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((BaseFragment)getParentFragment()).closeSubFragment(LocationFragment.FRAGMENT_SEA_DETAIL);
            }
        });

        // refresh button
        view = bgview.findViewById(R.id.RefreshButton);
        // Refresh always re-requests the whole area; there is no partial update here.
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startRefresh();
            }
        });

        // layout
        bgview.setOnClickListener(new View.OnClickListener() {

            // This empty handler makes the root view clickable, so taps on blank areas are used up
            // here and do not reach the views below it.
            @Override
            public void onClick(View v) {

            }
        });

        // 글자 색 변경
        int color = getResources().getColor(R.color.sea_detail_accent);
        // The labels' current text, with the range 0 to 2 and the accent colour, goes to
        // Utils.setTextForColor, so the label text must come from the layout before this runs.
        TextView textview = (TextView)bgview.findViewById(R.id.DayTextView);
        Utils.setTextForColor(textview, textview.getText().toString(), 0, 2, color);
        textview = (TextView)bgview.findViewById(R.id.WeekTextView);
        Utils.setTextForColor(textview, textview.getText().toString(), 0, 2, color);
    }

    /** 
     * 날짜의 요일을 색 index 로 반환한다. (평일: 0, 주말: 주말 table index + 1)
     */
    private int getWeekColorIndex(String date) {
        // table
        String[] table = mWeekendTable;
        // 요일 색 변경 index
        int index = 0;
        // 토요일, 일요일에 따라 달라진다.
        final int length = table.length;
        // Example: if the date contains mWeekendTable[0] it returns 1 (the saturday colour);
        // mWeekendTable[1] gives 2 (the holiday colour); no match gives 0 (weekday).
        for(int i = 0; i < length; ++i) {
            // The first match wins because of the break, so the order of the weekend array decides
            // which colour is used.
            if(date.contains(table[i])) {
                index = i+1;
                break;
            }
        }
        return index;
    }
}
