/*
 * Lets the user pick a start and an end point for a trip, each with a place, an hour and a date,
 * and then opens a forecast view for the pair. onCreateView binds two Item holders to their text
 * views, and initSetting fills both with fixed default places and hours and today's date. Each tap
 * on a row opens one of three dialogs, with at most one open per kind in mDialog. The dialog's
 * dismiss listener writes the picked value back into the Item named by its request index, then
 * clears the slot. The weather button passes both Items' codes, times and dates to
 * showResultFragment, which adds the result view in sub-fragment slot 0.
 */
package com.velderex.openweather;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Calendar;

public class TravelFragment extends BaseFragment {
	/**
	 * Slots in mDialog, one per dialog kind; LENGTH_DIALOG is the array size, so a new kind needs
	 * a new index below it and a larger length.
	 */
	private static final int DIALOG_LOCATION = 0;
	private static final int DIALOG_TIME = 1;
	private static final int DIALOG_CALENDAR = 2;
	private static final int LENGTH_DIALOG = 3;
	
	/**
	 * Indexes into mItem; they are also passed to the dialogs as the "Request" argument and read
	 * back by the dismiss listeners to choose which Item to update.
	 */
	private static final int ITEM_START = 0;
	private static final int ITEM_END = 1;
	
	/**
	 * Defaults applied by initSetting to the start point; the code string is what the weather
	 * button later sends as the start code.
	 */
	private static final String BASE_START_NAME = "서울특별시";
	private static final int BASE_START_HOUR = 12;
	private static final int BASE_START_MINUTE = 0;
	private static final String BASE_START_CODE = "1100000000";
	
	private static final String BASE_END_NAME = "부산광역시";
	private static final int BASE_END_HOUR = 18;
	private static final int BASE_END_MINUTE = 0;
	private static final String BASE_END_CODE = "2600000000";
	
	/**
	 * A non-null entry means that kind of dialog is open; the show methods open nothing while it
	 * is set, so a double tap opens only one dialog.
	 */
	private DialogFragment[] mDialog;
	private String[] mWeekTable;
	private Item[] mItem;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View bgview = inflater.inflate(R.layout.travel, null);
		
		// Both Items must exist before setListener and initSetting run, since both index into
		// mItem.
		mItem = new Item[2];
		mItem[ITEM_START] = new Item(bgview.findViewById(R.id.StartTextView),
				bgview.findViewById(R.id.StartTimeTextView),
				bgview.findViewById(R.id.StartYearMonthTextView),
				bgview.findViewById(R.id.StartDayTextView),
				bgview.findViewById(R.id.StartWeekTextView));
		mItem[ITEM_END] = new Item(bgview.findViewById(R.id.EndTextView),
				bgview.findViewById(R.id.EndTimeTextView),
				bgview.findViewById(R.id.EndYearMonthTextView),
				bgview.findViewById(R.id.EndDayTextView),
				bgview.findViewById(R.id.EndWeekTextView));
		
		// Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7, and Item.setDate reads entry week - 1,
		// so this array must list seven names in that order.
		mWeekTable = getResources().getStringArray(R.array.day_of_week_full);
		
		mDialog = new DialogFragment[LENGTH_DIALOG];
		Arrays.fill(mDialog, null);
		
		// Slot 0 is where showResultFragment stores the result view and where refreshDatas looks
		// for it.
		createSubFragments(1);
		
		setListener(bgview);
		initSetting();
		return bgview;
	}

	@Override
	public void refreshDatas(View bgview, int type) {
		// Only travel results concern this screen; they go to the result view in slot 0 and are
		// dropped when it is not open.
		if (type == WeatherDatas.RESULT_TYPE_TRAVEL_START || type == WeatherDatas.RESULT_TYPE_TRAVEL_END) {
			BaseFragment fragment = getSubFragment(0);
			if (fragment != null)
				fragment.refreshDatas(fragment.getView(), type);
		}
	}
	
	private void setListener(View bgview) {
		View view = bgview.findViewById(R.id.StartLayout);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showLocationDlg(ITEM_START);
			}
		});
		
		view = bgview.findViewById(R.id.StartTimeLayout);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passes the row's current hour and minute so the dialog opens at what the row
				// shows.
				Item item = mItem[ITEM_START];
				showTimeDlg(ITEM_START, item.mHour, item.mMinute);
			}
		});
		
		view = bgview.findViewById(R.id.StartCalendarLayout);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Item item = mItem[ITEM_START];
				showCalendarDlg(item.mYear, item.mMonth, item.mDay, ITEM_START);
			}
		});
		
		view = bgview.findViewById(R.id.EndLayout);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showLocationDlg(ITEM_END);
			}
		});
		
		view = bgview.findViewById(R.id.EndTimeLayout);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Item item = mItem[ITEM_END];
				showTimeDlg(ITEM_END, item.mHour, item.mMinute);
			}
		});
		
		view = bgview.findViewById(R.id.EndCalendarLayout);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Item item = mItem[ITEM_END];
				showCalendarDlg(item.mYear, item.mMonth, item.mDay, ITEM_END);
			}
		});
		
		view = bgview.findViewById(R.id.WeatherButton);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The Items are read at tap time, so the last values set by the dialogs are sent;
				// getTime and getDate build new arrays on each call.
				Item startitem = mItem[ITEM_START];
				Item enditem = mItem[ITEM_END];
				showResultFragment(startitem.mCode, startitem.getTime(), startitem.getDate(),
						enditem.mCode, enditem.getTime(), enditem.getDate());
			}
		});
	}
	
	private void initSetting() {
		// Both points start on today; e.g. on a Wednesday DAY_OF_WEEK is 4, so the week label is
		// mWeekTable[3]. MONTH here is zero-based.
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		int week = calendar.get(Calendar.DAY_OF_WEEK);
		
		Item item = mItem[ITEM_START];
		item.setName(BASE_START_NAME, BASE_START_CODE);
		item.setTime(BASE_START_HOUR, BASE_START_MINUTE);
		item.setDate(year, month, day, week);
		
		item = mItem[ITEM_END];
		item.setName(BASE_END_NAME, BASE_END_CODE);
		item.setTime(BASE_END_HOUR, BASE_END_MINUTE);
		item.setDate(year, month, day, week);
	}
	
	private void showLocationDlg(int request) {
		if (mDialog[DIALOG_LOCATION] == null) {
			Bundle bundle = new Bundle();
			// The request index travels with the dialog so its listener knows which Item to fill.
			bundle.putInt("Request", request);
			
			SearchLocationDialogFragment fragment = new SearchLocationDialogFragment();
			fragment.setResultListener(new LocationDismissListener());
			fragment.setDbAdapter(getDbAdapter());
			fragment.setArguments(bundle);
			fragment.show(getChildFragmentManager(), "Location");
			mDialog[DIALOG_LOCATION] = fragment;
		}
	}
	
	private void showTimeDlg(int request, int hour, int minute) {
		if (mDialog[DIALOG_TIME] == null) {
			Bundle bundle = new Bundle();
			bundle.putInt("Request", request);
			bundle.putInt("Hour", hour);
			bundle.putInt("Minute", minute);
			
			TimeDialogFragment fragment = new TimeDialogFragment();
			fragment.setResultListener(new TimeDismissListener());
			fragment.setArguments(bundle);
			fragment.show(getChildFragmentManager(), "Time");
			mDialog[DIALOG_TIME] = fragment;
		}
	}
	
	private void showCalendarDlg(int year, int month, int day, int request) {
		if (mDialog[DIALOG_CALENDAR] == null) {
			Bundle bundle = new Bundle();
			bundle.putInt("Year", year);
			bundle.putInt("Month", month);
			bundle.putInt("Day", day);
			bundle.putInt("Request", request);
			
			CalendarDialogFragment fragment = new CalendarDialogFragment();
			fragment.setResultListener(new CalendarDismissListener());
			fragment.setArguments(bundle);
			fragment.show(getChildFragmentManager(), "Calendar");
			mDialog[DIALOG_CALENDAR] = fragment;
		}
	}
	
	/**
	 * Adds the result view only when slot 0 is empty, so a second tap while it is shown does
	 * nothing. Times arrive as {hour, minute} and dates as {year, zero-based month, day, day of
	 * week}.
	 */
	public void showResultFragment(String startcode, int[] starttime, int[] startdate,
			String endcode, int[] endtime, int[] enddate) {
		BaseFragment subfragment = getSubFragment(0);
		if (subfragment == null) {
			Bundle bundle = new Bundle();
			bundle.putString(TravelResultFragment.KEY_START_CODE, startcode);
			bundle.putIntArray(TravelResultFragment.KEY_START_TIME, starttime);
			bundle.putIntArray(TravelResultFragment.KEY_START_DATE, startdate);
			bundle.putString(TravelResultFragment.KEY_END_CODE, endcode);
			bundle.putIntArray(TravelResultFragment.KEY_END_TIME, endtime);
			bundle.putIntArray(TravelResultFragment.KEY_END_DATE, enddate);
			
			TravelResultFragment fragment = new TravelResultFragment();
			fragment.setWeatherDatas(getWeatherDatas());
			fragment.setArguments(bundle);
			
			FragmentTransaction ft = getChildFragmentManager().beginTransaction();
			ft.setCustomAnimations(R.anim.page_enter, R.anim.page_exit);
			// The result view is added into the BgLayout container with the page animations and
			// recorded in slot 0, so refreshDatas and later taps find it.
			ft.add(R.id.BgLayout, fragment);
			ft.commit();
			setSubFragment(0, fragment);
		}
	}
	
	private class LocationDismissListener extends SearchLocationDismissListener {
		@Override
		public void onDismiss(DialogInterface dialog) {
			// A null area means nothing was picked and the Item keeps its place; the three area
			// parts are otherwise joined with spaces. The slot is cleared in both cases.
			String[] area = getArea();
			if (area != null) {
				Item item = mItem[getRequest()];
				item.setName(area[0] + " " + area[1] + " " + area[2], getCode());
			}
			mDialog[DIALOG_LOCATION] = null;
		}
	}
	
	private class TimeDismissListener extends TimeDialogDismissListener {
		@Override
		public void onDismiss(DialogInterface dialog) {
			// The dialog's hour and minute are copied back without a check, then the stored dialog
			// is dismissed and its slot cleared.
			Item item = mItem[getRequest()];
			item.setTime(getHour(), getMinute());
			
			mDialog[DIALOG_TIME].dismiss();
			mDialog[DIALOG_TIME] = null;
		}
	}
	
	private class CalendarDismissListener extends CalendarDialogDismissListener {
		@Override
		public void onDismiss(DialogInterface dialog) {
			// When checkSelect is false the date stays as it was; the slot is cleared either way
			// so the dialog can open again.
			if (checkSelect()) {
				Item item = mItem[getRequest()];
				item.setDate(getYear(), getMonth(), getDay(), getWeek());
			}
			
			mDialog[DIALOG_CALENDAR] = null;
		}
	}
	
	/**
	 * One end of the trip: five text views plus the values last shown in them, kept in step
	 * because each setter updates both the text and the fields.
	 */
	private class Item {
		public TextView mNameTextView;
		public TextView mTimeTextView;
		public TextView mYearMonthTextView;
		public TextView mDayTextView;
		public TextView mWeekTextView;
		public String mCode;
		
		public int mHour;
		public int mMinute;
		public int mYear;
		public int mMonth;
		public int mDay;
		public int mWeek;
		
		public Item(View name, View time, View yearmonth, View day, View week) {
			mNameTextView = (TextView) name;
			mNameTextView.setSelected(true);
			mTimeTextView = (TextView) time;
			mYearMonthTextView = (TextView) yearmonth;
			mDayTextView = (TextView) day;
			mWeekTextView = (TextView) week;
		}
		public void setName(String name, String code) {
			mNameTextView.setText(name);
			mCode = code;
		}
		public void setTime(int hour, int minute) {
			// Pads each part to two digits, e.g. hour 9 and minute 5 show "09:05".
			mTimeTextView.setText(Utils.getTextForTwoNumber(hour) + ":" +
					Utils.getTextForTwoNumber(minute));
			mHour = hour;
			mMinute = minute;
		}
		public void setDate(int year, int month, int day, int week) {
			// month is zero-based as Calendar gives it, so it is shown plus one: month 0 shows
			// "01" and month 11 shows "12".
			mYearMonthTextView.setText(year + "." + Utils.getTextForTwoNumber(month + 1));
			mDayTextView.setText(Utils.getTextForTwoNumber(day));
			// week is Calendar's 1 to 7, so 1 reads entry 0.
			mWeekTextView.setText(mWeekTable[week - 1]);
			
			mYear = year;
			mMonth = month;
			mDay = day;
			mWeek = week;
		}
		/**
		 * Order {hour, minute}; the result view reads time[0] as the hour when matching forecast
		 * entries.
		 */
		public int[] getTime() {
			return new int[]{mHour, mMinute};
		}
		public int[] getDate() {
			// Order {year, zero-based month, day, day of week}; the result view clones this and
			// adds one to the month.
			return new int[]{mYear, mMonth, mDay, mWeek};
		}
	}
}
