/*
 * Builds the main location screen: current weather image and text, temperatures, wind, humidity,
 * rain, fine dust, and news and special-report headlines, plus a today/tomorrow tab area hosting a
 * child time fragment. onCreateView wires listeners, schedules the time-area setup for the first
 * layout pass and fills the views at once. refreshDatas updates only the sections matching the
 * result type, then hands off to the parent class. The tabs share mTimeTabPosition, mTimeFragment
 * and the measured time-area size, which each new child fragment receives as arguments.
 */
package com.velderex.openweather;

import android.content.res.Resources;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

public class LocationAFragment extends LocationFragment {
	private static final int TIMETAB_TODAY = 0;
	private static final int TIMETAB_TOMORROW = 1;
	
	private View mBgView;
	
	private TabButton []mTimeTabButton;
	
	private BaseFragment mTimeFragment;
	
	/**
	 * Indexed by tab position: showing tab 0 uses tab2_1_enter with tab2_2_exit, and tab 1 uses
	 * tab2_2_enter with tab2_1_exit.
	 */
	private int []mTabEnterAnimIds;
	private int []mTabExitAnimIds;
	private int mTimeTabPosition;
	/**
	 * Measured once from TimeLayout on the first layout pass and passed to each time fragment.
	 */
	private int mTimeWidth;
	private int mTimeHeight;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		final View bgview = inflater.inflate(R.layout.location_a, null);
		mBgView = bgview;
		mTabEnterAnimIds = new int [] {
			R.anim.tab2_1_enter, R.anim.tab2_2_enter,
		};
		mTabExitAnimIds = new int [] {
			R.anim.tab2_2_exit, R.anim.tab2_1_exit,
		};
		// Starts at -1 so the first selectTimeTab(TIMETAB_TODAY) is not skipped as a repeat.
		mTimeTabPosition = -1;
		// initialize layout
		setListenerWithLayout(bgview);
		
		initTimeLayout(bgview);
		// Views are filled before layout; the time tab itself is chosen later by the global layout
		// listener.
		refreshDatas(bgview, WeatherDatas.RESULT_TYPE_ALL);
		return bgview;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Clearing the view lets a pending layout listener see mBgView as null and skip its work.
		mBgView = null;
	}
	
	@Override
	public void refreshDatas(View locationview, int type) {
		final WeatherDatas datas = getWeatherDatas();
		if (locationview != null && datas != null) {
			final Resources res = getResources();
			int maptype = WeatherDatas.MAP_TYPE_MAIN;
			if (type == WeatherDatas.RESULT_TYPE_ALL || type == WeatherDatas.RESULT_TYPE_MAIN) {
				// The hour from the data's time is passed to both image lookups with the weather
				// code; a negative id means no image, and the view keeps its current one.
				final int hour = datas.getHour(maptype, "Info", "Time"); 
				int id = datas.getImageId(maptype, "Now", "code", ImageIds.TYPE_CONTENT_BG_A, hour);
				if (id >= 0) {
					locationview.setBackgroundResource(id);
				}
				id = datas.getImageId(maptype, "Now", "code", ImageIds.TYPE_OMG_WB_386X326, hour);
				if (id >= 0) {
					((ImageView)locationview.findViewById(R.id.WeatherImageView)).
					setImageResource(id);
				}
				
				String data = datas.getData(maptype, "Now", "wea");
				if (data != null) {
					((TextView)locationview.findViewById(R.id.WeatherTextView)).
					setText(data);
				}
				data = datas.getDateTime(maptype, "Info", "Time");
				if (data != null) {
					((TextView)locationview.findViewById(
							R.id.RefreshDateTimeTextView)).setText(data);
				}
				data = datas.getData(maptype, "Info", "A_code");
				if (data != null) {
					// The area code maps to coordinates, which getAws turns into text shown with a
					// suffix; a null anywhere along the chain leaves the view unchanged.
					final double []location = getLocation(data);
					if (location != null) {
						data = getAws(location);
						if (data != null) {
							((TextView)locationview.findViewById(
									R.id.ObserverTextView)).setText(data + " " +
									getAwsText());
						}
					}
				}
				// The unit stored in the data is applied to the temperatures and recorded through
				// setFahr, the same pair of calls the temperature button uses.
				boolean fahr = datas.checkFahr();
				setTemps(locationview, datas, fahr);
				setFahr(fahr);
				
				data = datas.getData(maptype, "Life", "j_j_4");
				if (data != null) {
					((TextView)locationview.findViewById(R.id.UltraTextView)).
					setText(res.getString(R.string.unit_ultra) + " " + data);
				}
				data = datas.getData(maptype, "Life", "j_t_4");
				if (data != null) {
					((TextView)locationview.findViewById(R.id.UltraReferTextView)).
					setText(data);
				}
				// The Daily_1 and Daily_5 dates label the today and tomorrow tabs.
				data = datas.getDate(maptype, "Daily_1", "date", true, false, true);
				if (data != null) {
					Utils.setTextForSize(mTimeTabButton[TIMETAB_TODAY].getTextView(),
							data, 0, 2, 1.1f);
				}
				data = datas.getDate(maptype, "Daily_5", "date", true, false, true);
				if (data != null) {
					Utils.setTextForSize(mTimeTabButton[TIMETAB_TOMORROW].getTextView(),
							data, 0, 2, 1.1f);
				}
				data = datas.getData(maptype, "Now", "n_s");
				if (data != null) {
					// The wind line needs both speed and direction; it shows direction, then
					// speed, then the wind unit.
					String direct = datas.getData(maptype, "Now", "n_d");
					if (direct != null) {
						((TextView)locationview.findViewById(
								R.id.WindTextView)).setText(direct + data +
								res.getString(R.string.unit_wind));
					}
				}
				data = datas.getData(maptype, "Now", "n_h");
				if (data != null) {
					((TextView)locationview.findViewById(
							R.id.HumidityTextView)).setText(data +
							res.getString(R.string.unit_humidity));
				}
				data = datas.getData(maptype, "Now", "n_rain");
				if (data != null) {
					((TextView)locationview.findViewById(
							R.id.RainTextView)).setText(data);
				}
				
				WeatherDatas.FineDust finedust = datas.getFinedust(maptype,
						"Now", "n_pm");
				if (finedust != null) {
					((TextView)locationview.findViewById(R.id.FineDustTextView)).
					setText(finedust.mNum);
					((ImageView)locationview.findViewById(R.id.FineDustImageView)).
					setImageResource(finedust.mBgId);
					final TextView textview = (TextView)locationview.findViewById(
							R.id.FineDustStateTextView);
					textview.setText(finedust.mText);
					textview.setTextColor(finedust.mTextColor);
				}
				data = datas.getDateTimeForPurePoint(maptype, "Now",
						"n_pmtime");
				if (data != null) {
					((TextView)locationview.findViewById(
							R.id.FineDustDateTimeTextView)).setText(
									"(" + data + " " + res.getString(
											R.string.locaton_a_finedust_time) + ")");
				}
				
				// Only a main-only result refreshes the child time fragment here, and only while
				// that fragment is resumed.
				if (type == WeatherDatas.RESULT_TYPE_MAIN) {
					BaseFragment basefragment = mTimeFragment;
					if (basefragment.isResumed()) {
						basefragment.refreshDatas(basefragment.getView(), type);
					}
				}
			}
			
			maptype = WeatherDatas.MAP_TYPE_NEWS;
			if (type == WeatherDatas.RESULT_TYPE_ALL || type == WeatherDatas.RESULT_TYPE_NEWS) {
				String data = datas.getData(maptype, "News", "regdate");
				// The last three characters of the date are dropped, e.g. a 16-character value
				// keeps its first 13 inside brackets; a value shorter than three characters makes
				// substring throw.
				if (data != null) {
					((TextView)locationview.findViewById(
							R.id.NewsDateTimeTextView)).setText("[" +
							data.substring(0, data.length() - 3) + "]");
				}
				data = datas.getData(maptype, "News", "title");
				if (data != null) {
					((TextView)locationview.findViewById(R.id.NewsTitleTextView)).
					setText(data);
				}
			}
			
			if (type == WeatherDatas.RESULT_TYPE_ALL || type == WeatherDatas.RESULT_TYPE_TUKBO) {
				// maptype still holds MAP_TYPE_NEWS here, so the special-report values are read
				// from the news map.
				String data = datas.getData(maptype, "Tukbo", "Time");
				if (data != null) {
					((TextView)locationview.findViewById(
							R.id.SpecialDateTimeTextView)).setText(
									"[" + data + "]");
				}
				data = datas.getData(maptype, "Tukbo", "t_n");
				if (data != null) {
					((TextView)locationview.findViewById(
							R.id.SpecialTitleTextView)).setText(data);
				}
				
			}
			// Runs for every result type once both the data and the view exist.
			super.refreshDatas(locationview, type);
		}
	}
	
	private void setListenerWithLayout(View bgview) {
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
				// Flips the current unit and redraws the temperatures from the current data
				// without a refresh.
				final boolean fahr = !checkFahr();
				setTemps(getView(), getWeatherDatas(), fahr);
				setFahr(fahr);
			}
		});
		
		final int []ids = {
			R.id.TodayButton,
			R.id.TomorrowButton,
		};
		TabButton tabbutton;
		final int length1 = ids.length;
		mTimeTabButton = new TabButton[length1];
		
		for (int i = 0; i < length1; i++) {
			tabbutton = (TabButton)bgview.findViewById(ids[i]);
			// The tag holds the tab index as a string; the click handler parses it back to choose
			// the tab.
			tabbutton.setTag("" + i);
			tabbutton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final int position = Integer.parseInt(v.getTag().toString());
					selectTimeTab(position);
				}
			});
			mTimeTabButton[i] = tabbutton;
		}
		
		final int []ids2 = {
			R.id.NewsTitleTextView,
			R.id.SpecialTitleTextView,
		};
		TextView textview;
		final int length2 = ids2.length;
		for (int i = 0; i < length2; i++) {
			textview = (TextView)bgview.findViewById(ids2[i]);
			// Headlines are underlined; tag 0 opens the national news tab and tag 1 the
			// special-report tab.
			textview.setPaintFlags(textview.getPaintFlags()  |
					Paint.UNDERLINE_TEXT_FLAG);
			textview.setTag("" + i);
			textview.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((MainActivity)getActivity()).
					selectNationalTab(Integer.parseInt(v.getTag().toString()) == 0 ?
							NationalDetailFragment.POSITION_NEWS : NationalDetailFragment.POSITION_TUKBO);
				}
			});
		}
	}
	
	private void initTimeLayout(View bgview) {
		ViewTreeObserver observer = bgview.getViewTreeObserver();
	    observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if (mBgView != null) {
					// The size is measured only while both values are zero, so later passes keep
					// the first measurement.
					if (mTimeWidth == 0 && mTimeHeight == 0) {
						final View view = getView().findViewById(R.id.TimeLayout);
						mTimeWidth = view.getWidth();
						mTimeHeight = view.getHeight();
					}
					// Selecting today here creates the first time fragment after the time area has
					// a size.
					selectTimeTab(TIMETAB_TODAY);
				}
				finishOnGlobalLayout(this, mBgView);
			}
		});
	}
	
	private void finishOnGlobalLayout(ViewTreeObserver.OnGlobalLayoutListener listener,
			View view) {
		// Below API 16 only the older, since-deprecated removal method exists.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			ViewTreeObserver observer = view.getViewTreeObserver();
			observer.removeGlobalOnLayoutListener(listener);
		} else {
			ViewTreeObserver observer = view.getViewTreeObserver();
			observer.removeOnGlobalLayoutListener(listener);
		}
	}
	
	private void selectTimeTab(int position) {
		// Reselecting the current tab does nothing. If the fragment commit throws
		// IllegalStateException, the tab highlights and mTimeTabPosition stay as they were, so the
		// same tab can be tried again.
		if (position != mTimeTabPosition) {
			try {
				showTimeFragment(position);
				final int length = mTimeTabButton.length;
				for (int i = 0; i < length; i++) {
					mTimeTabButton[i].select(i == position ? 1 : 0);
				}
				mTimeTabPosition = position;
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Each call builds a new time fragment with the shared data plus position and size arguments
	 * under the keys Position, Width and Heigth. It replaces whatever TimeLayout held, with the
	 * animations for that position.
	 */
	private void showTimeFragment(int position) throws IllegalStateException {
		final Bundle args = new Bundle();
		args.putInt("Position", position);
		args.putInt("Width", mTimeWidth);
		args.putInt("Heigth", mTimeHeight);
		final LocationTimeFragment fragment = new LocationTimeFragment();
		fragment.setWeatherDatas(getWeatherDatas());
		fragment.setArguments(args);
		final FragmentTransaction transaction =
				getChildFragmentManager().beginTransaction();
		transaction.setCustomAnimations(mTabEnterAnimIds[position],
				mTabExitAnimIds[position]);
		transaction.replace(R.id.TimeLayout, fragment);
		transaction.commit();
		
		// Kept so that a main-only refresh can reach the current child.
		mTimeFragment = fragment;
	}
}
