/*
 * Shows the top sea screen: the current wave height for seven sea areas and the refresh time, plus
 * fourteen buttons that open the per-area detail view. onCreateView keeps the parent
 * LocationFragment and the unit text, wires the buttons, and then either draws from data already
 * parsed or asks for the main sea parse. refreshDatas reads the Daily0 wave height of each area
 * from the shared WeatherDatas. A button carries its area code as a text tag, which the click
 * handler turns back into an int for showSeaDetailFragment.
 */
package com.velderex.openweather;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * 해상날씨 최외각 화면
 */
public class SeaFragment extends BaseFragment{

    /** 메인메뉴 LocationFragment **/
    private LocationFragment mParentFragment;

    /** 단위: 파고 **/
    private String mUnitText;

    /* 
     * 초기화
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // fragment view
        View bgview = inflater.inflate(R.layout.sea, null);
        // 통합 날씨 데이터 instance
        WeatherDatas weatherdatas = getWeatherDatas();
        // 부모 fragment
        LocationFragment fragment = (LocationFragment)getParentFragment();
        // Without data the parent closes this fragment and mParentFragment stays null, so the
        // detail buttons are never wired.
        if(weatherdatas == null) {
            fragment.closeSubFragment(this);
        } else {
            // 부모 fragment
            mParentFragment = fragment;
            // 단위: 파고
            mUnitText = getResources().getString(R.string.unit_wave_height);
            // 이벤트 callback 연결
            setListener(bgview);
            // 해상날씨 지역데이터
            if(weatherdatas.checkData(WeatherDatas.MAP_TYPE_SEA)) {
                // Sea data parsed earlier is drawn at once; otherwise a parse is started and the
                // layout keeps its defaults until then.
                refreshDatas(bgview, WeatherDatas.RESULT_TYPE_ALL);
            } else {
                startRefresh();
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
            return;
        }
        // 통합 날씨 instance
        WeatherDatas datas = getWeatherDatas();
        // data exception
        if(datas == null) {
            return;
        }

        // codetypes and ids are parallel arrays: entry i's wave height goes to view ids[i], so
        // both must keep the same order and length.
        final int maptype = WeatherDatas.MAP_TYPE_SEA;
        final int[] codetypes = {
                WeatherDatas.SEA_TYPE_WEST_CENTER_FRONT, WeatherDatas.SEA_TYPE_WEST_BOTTOM_FRONT,
                WeatherDatas.SEA_TYPE_EAST_CENTER_FRONT, WeatherDatas.SEA_TYPE_EAST_BOTTOM_FRONT,
                WeatherDatas.SEA_TYPE_SOUTH_LEFT_FRONT, WeatherDatas.SEA_TYPE_SOUTH_RIGHT_FRONT,
                WeatherDatas.SEA_TYPE_JEJU_FRONT
        };
        // 해상범위별 view ids
        final int[] ids = {
                R.id.WestCenterTextView, R.id.WestBottomTextView,
                R.id.EastCenterTextView, R.id.EastBottomTextView,
                R.id.SouthLeftTextView, R.id.SouthRightTextView,
                R.id.JejuTextView
        };

        // 갱신 시간
        String data = datas.getDateTime(maptype, new String[]{ datas.getSeaCode(codetypes[0]) }, "Info", "Time");
        // The refresh time is read only from the first area, on the assumption that every area
        // shares it.
        if(data != null) {
            ((TextView)bgview.findViewById(R.id.RefreshDateTimeTextView)).setText(data);
        }
        // 해상별 파고
        final int length = codetypes.length;
        // Each area's first daily entry gives its wave height. Example: a value of "0.5" is shown
        // as "0.5" followed by the unit string, and a missing value leaves the view as it was.
        for(int i = 0; i < length; ++i) {
            data = datas.getData(maptype, new String[]{ datas.getSeaCode(codetypes[i]) }, "Daily0", "wh");
            if(data != null) {
                ((TextView)bgview.findViewById(ids[i])).setText(data+mUnitText);
            }
        }
    }

    /** 
     * 갱신 시작
     */
    @Override
    public void startRefresh() {
        // The main screen asks for a parse with area code 0 and its own result type, which differs
        // from the one the detail view uses.
        getWeatherDatas().startParsingSea(0, WeatherDatas.RESULT_TYPE_SEA_MAIN, true);
    }

    /** 
     * 이벤트 callback 연결
     */
    private void setListener(View bgview) {
        View view;
        // back button
        view = bgview.findViewById(R.id.BackButton);
        // Back closes the sub-fragment that the parent registered as FRAGMENT_SEA.
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((BaseFragment)getParentFragment()).closeSubFragment(LocationFragment.FRAGMENT_SEA);
            }
        });
        // refresh button
        view = bgview.findViewById(R.id.RefreshButton);
        // The refresh button uses the same main-screen parse as onCreateView.
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startRefresh();
            }
        });

        // layout
        bgview.setOnClickListener(new View.OnClickListener() {

            // An empty handler that makes the root clickable so taps do not fall through to views
            // underneath.
            @Override
            public void onClick(View v) {

            }
        });

        // 해상별 상세 날씨 button
        final int[] codetypes = {
                WeatherDatas.SEA_TYPE_WEST_CENTER_OFF, WeatherDatas.SEA_TYPE_WEST_CENTER_FRONT,
                WeatherDatas.SEA_TYPE_WEST_BOTTOM_OFF, WeatherDatas.SEA_TYPE_WEST_BOTTOM_FRONT,
                WeatherDatas.SEA_TYPE_EAST_CENTER_OFF, WeatherDatas.SEA_TYPE_EAST_CENTER_FRONT,
                WeatherDatas.SEA_TYPE_EAST_BOTTOM_OFF, WeatherDatas.SEA_TYPE_EAST_BOTTOM_FRONT,
                WeatherDatas.SEA_TYPE_SOUTH_LEFT_OFF, WeatherDatas.SEA_TYPE_SOUTH_LEFT_FRONT,
                WeatherDatas.SEA_TYPE_SOUTH_RIGHT_OFF, WeatherDatas.SEA_TYPE_SOUTH_RIGHT_FRONT,
                WeatherDatas.SEA_TYPE_JEJU_OFF, WeatherDatas.SEA_TYPE_JEJU_FRONT
        };
        // This array is parallel to codetypes: each area has an OFF button followed by a FRONT
        // button, fourteen in all.
        final int[] ids = {
                R.id.WestCenterOffButton, R.id.WestCenterFrontButton,
                R.id.WestBottomOffButton, R.id.WestBottomFrontButton,
                R.id.EastCenterOffButton, R.id.EastCenterFrontButton,
                R.id.EastBottomOffButton, R.id.EastBottomFrontButton,
                R.id.SouthLeftOffButton, R.id.SouthLeftFrontButton,
                R.id.SouthRightOffButton, R.id.SouthRightFrontButton,
                R.id.JejuOffButton, R.id.JejuFrontButton
        };
        // Both arrays must stay the same length, because codetypes[i] is read for every index of
        // ids.
        final int length = ids.length;
        for(int i = 0; i < length; ++i) {
            view = bgview.findViewById(ids[i]);
            // The code is stored as a String tag so that one shared handler can tell which button
            // was pressed.
            view.setTag(""+codetypes[i]);
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The tag is parsed back to the int area code; mParentFragment was set in
                    // onCreateView before setListener was called.
                    mParentFragment.showSeaDetailFragment(Integer.parseInt(v.getTag().toString()));
                }
            });
        }
    }
}
