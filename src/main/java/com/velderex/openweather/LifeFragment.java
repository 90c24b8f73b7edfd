/*
 * Shows five life-index rows, each with a text value, a bar level and a message, read from the
 * weather data's "Life" entries. When no data is available the parent is asked to close this sub
 * fragment. Otherwise the back, refresh and background taps are wired, and the first fill waits
 * for the first layout pass, so the bar views already have a height when setLevel builds their
 * bars.
 */
package com.velderex.openweather;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

public class LifeFragment extends BaseFragment {
	private View mBgView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View bgview = inflater.inflate(R.layout.life, null);
		final WeatherDatas weatherdatas = getWeatherDatas();
		final BaseFragment fragment = (BaseFragment)getParentFragment();
		// The inflated view is still returned on this path; only the parent's close request
		// differs.
		if (weatherdatas == null) {
			fragment.closeSubFragment(this);
		} else {
			mBgView = bgview;
			setListener(bgview);
			initLayout();
		}
		return bgview;
	}
	
	@Override
	public void refreshDatas(View lifeview, int type) {
		if (lifeview != null) {
			final WeatherDatas datas = getWeatherDatas();
			final int maptype = WeatherDatas.MAP_TYPE_MAIN;
			// Only full and main result types touch this screen; other types leave it unchanged.
			if (datas != null && (type == WeatherDatas.RESULT_TYPE_ALL || type == WeatherDatas.RESULT_TYPE_MAIN)) {
				String data = datas.getDateTime(maptype, "Info", "Time");
				if (data != null) {
					((TextView)lifeview.findViewById(
							R.id.RefreshDateTimeTextView)).setText(data);
				}
				final int []ids = {
					R.id.UltraTextView,
					R.id.OutingTextView,
					R.id.CarwashTextView,
					R.id.UmbrellaTextView,
					R.id.WashTextView, 
				};
				final int []messageids = {
					R.id.UltraMessageTextView,
					R.id.OutingMessageTextView,
					R.id.CarwashMessageTextView,
					R.id.UmbrellaMessageTextView,
					R.id.WashMessageTextView,
				};
				final int []stickids = {
					R.id.UltraStickView,
					R.id.OutingStickView,
					R.id.CarwashStickView,
					R.id.UmbrellaStickView,
					R.id.WashStickView, 
				};
				// The four arrays are parallel: index i pairs a value view, a message view and a
				// bar view with one life key number.
				final int []keynums = {
					WeatherDatas.LIFE_ULTRA,
					WeatherDatas.LIFE_OUTING,
					WeatherDatas.LIFE_CARWASH,
					WeatherDatas.LIFE_UMBRELLA,
					WeatherDatas.LIFE_WASH,
				};
				final int length = ids.length;
				for (int i = 0; i < length; i++) {
					// The value must be an integer string, since parseInt throws otherwise; the
					// bar level is its tenth, e.g. "73" shows as 73 with 7 bars active.
					data = datas.getData(maptype, "Life", "j_j_" + keynums[i]);
					if (data != null) {
						((TextView)lifeview.findViewById(ids[i])).
						setText(data);
						((LevelStickView)lifeview.findViewById(stickids[i])).
						setLevel(Integer.parseInt(data) / 10);
					}
					data = datas.getData(maptype, "Life", "j_t_" + keynums[i]);
					if (data != null) {
						((TextView)lifeview.findViewById(messageids[i])).
						setText(data);
					}
				}
			}
		}
	}
	
	private void setListener(View bgview) {
		final View backbutton = bgview.findViewById(R.id.BackButton);
		backbutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final BaseFragment fragment = (BaseFragment)getParentFragment();
				fragment.closeSubFragment(LocationFragment.FRAGMENT_LIFE);
			}
		});
		final View refreshbutton = bgview.findViewById(R.id.RefreshButton);
		refreshbutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startRefresh();
			}
		});
		final View bglayout = bgview.findViewById(R.id.BgLayout);
		// The empty listener makes the background clickable, so taps on it are consumed here
		// instead of reaching views beneath.
		bglayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
	}
	
	private void initLayout() {
		mBgView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if (mBgView != null) {
					refreshDatas(mBgView, WeatherDatas.RESULT_TYPE_ALL);
					finishOnGlobalLayout(this, mBgView);
				}
			}
		});
	}
	
	private void finishOnGlobalLayout(ViewTreeObserver.OnGlobalLayoutListener listener,
			View view) {
		// On older API levels the listener is not removed, so the refresh repeats on every later
		// layout pass.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			ViewTreeObserver observer = view.getViewTreeObserver();
			observer.removeOnGlobalLayoutListener(listener);
		}
	}
}
