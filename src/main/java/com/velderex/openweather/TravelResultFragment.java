/*
 * Shows the forecast at the chosen start and end points of a trip and lets the user share it as an
 * image or open a place's detail. onCreateView reads the codes, times and dates sent by
 * TravelFragment and asks WeatherDatas to parse both places. When results arrive, refreshDatas
 * fills the start and end views through setDatas. getKeys finds the forecast entry for each date
 * and hour, first among hourly "Time_" entries and then among daily "Week_" entries, and the view
 * closes with a message when neither matches.
 */
package com.velderex.openweather;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class TravelResultFragment extends BaseFragment {
	/**
	 * Bundle keys shared with TravelFragment.showResultFragment; both sides must use these names.
	 */
	public static final String KEY_START_CODE = "StartCode";
	public static final String KEY_START_TIME = "StartTime";
	public static final String KEY_START_DATE = "StartDate";
	
	public static final String KEY_END_CODE = "EndCode";
	public static final String KEY_END_TIME = "EndTime";
	public static final String KEY_END_DATE = "EndDate";
	
	/**
	 * Each share writes the image under this one name, replacing the previous file.
	 */
	public static final String FILE_NAME = "TravelResult.png";
	/**
	 * Bounds the entries getKeys scans: Time_1 to Time_29 and Week_0 to Week_29.
	 */
	private static final int LIST_BASE_LENGTH = 30;
	
	private MenuTab mTab;
	private TravelFragment mParentFragment;
	private String[] mWeekTextTable;
	private String mRainUnitText;
	
	private String mStartCode;
	private int[] mStartTime;
	private int[] mStartDate;
	private String mEndCode;
	private int[] mEndTime;
	private int[] mEndDate;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be MainActivity; its tab bar is used by moveDetail.
		mTab = ((MainActivity) activity).getMenuTab();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View bgview = inflater.inflate(R.layout.travel_result, null);
		
		WeatherDatas weatherdatas = getWeatherDatas();
		mParentFragment = (TravelFragment) getParentFragment();
		// With no data there is nothing to show, so the view asks its parent to remove it; the
		// inflated view is still returned.
		if (weatherdatas == null) {
			mParentFragment.closeSubFragment(this);
		} else {
			Resources res = getResources();
			mWeekTextTable = res.getStringArray(R.array.day_of_week);
			mRainUnitText = res.getString(R.string.unit_rain_chance);

			bgview.findViewById(R.id.StartTextView).setSelected(true);
			bgview.findViewById(R.id.StartWeatherTextView).setSelected(true);
			bgview.findViewById(R.id.EndTextView).setSelected(true);
			bgview.findViewById(R.id.EndWeatherTextView).setSelected(true);
			
			Bundle arguments = getArguments();
			if (arguments != null) {
				mStartTime = arguments.getIntArray(KEY_START_TIME);
				mStartDate = arguments.getIntArray(KEY_START_DATE).clone();
				// Turns the zero-based Calendar month into a calendar month (0 becomes 1). The
				// "date" strings in getKeys and the text in getDateTime both use this form. It is
				// done on copies, so a view made again from the same arguments adds it only once.
				mStartDate[1] = mStartDate[1] + 1;
				mEndTime = arguments.getIntArray(KEY_END_TIME);
				mEndDate = arguments.getIntArray(KEY_END_DATE).clone();
				mEndDate[1] = mEndDate[1] + 1;
				
				mStartCode = arguments.getString(KEY_START_CODE);
				mEndCode = arguments.getString(KEY_END_CODE);
				
				// Starts parsing for both places; results reach this view later through
				// refreshDatas, called by the parent for the travel result types.
				weatherdatas.startParsingTravel(mStartCode, mEndCode);
			}
			setListener(bgview);
		}
		return bgview;
	}

	@Override
	public void refreshDatas(View bgview, int type) {
		// Does nothing before the view exists or when no data source is set.
		if (bgview == null)
			return;
		
		WeatherDatas datas = getWeatherDatas();
		if (datas == null)
			return;
		
		// The six ids must keep this order: name, date and time, image, weather text, temperature,
		// rain chance. setDatas reads them by position.
		int[] ids = {R.id.StartTextView, R.id.StartDateTimeTextView, R.id.StartWeatherImageView ,
				R.id.StartWeatherTextView, R.id.StartTempTextView, R.id.StartRainTextView};
		setDatas(datas, bgview, ids, WeatherDatas.MAP_TYPE_TRAVEL_START, mStartDate, mStartTime);
		
		ids = new int[]{R.id.EndTextView, R.id.EndDateTimeTextView, R.id.EndWeatherImageView,
				R.id.EndWeatherTextView, R.id.EndTempTextView, R.id.EndRainTextView};
		setDatas(datas, bgview, ids, WeatherDatas.MAP_TYPE_TRAVEL_END, mEndDate, mEndTime);
	}
	
	private void setListener(View bgview) {
		View view = bgview.findViewById(R.id.StartChangeButton);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mParentFragment.closeSubFragment(0);
			}
		});
		
		view = bgview.findViewById(R.id.StartDetailButton);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				moveDetail(mStartCode);
			}
		});
		
		view = bgview.findViewById(R.id.EndChangeButton);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mParentFragment.closeSubFragment(0);
			}
		});
		
		view = bgview.findViewById(R.id.EndDetailButton);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				moveDetail(mEndCode);
			}
		});
		
		view = bgview.findViewById(R.id.ShareButton);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				share();
			}
		});
		
		// The empty listener takes taps on the background so they do not fall through to the
		// picker views beneath this view.
		view = bgview.findViewById(R.id.BgLayout);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { }
		});
	}
	
	private void setDatas(WeatherDatas datas, View bgview, int[] ids,
			int maptype, int[] date, int[] time) {
		
		// A missing area means the place is not parsed yet, so that whole side is left unchanged.
		String data = datas.getData(maptype, "Info", "Area");
		if (data == null)
			return;
		// 첫번째 아이디
		TextView nametextview = (TextView) bgview.findViewById(ids[0]);
		nametextview.setText(data);
		// 두번째 아이디
		TextView datetimetextview = (TextView) bgview.findViewById(ids[1]);
		datetimetextview.setText(getDateTime(date, time));
		String[] keys = getKeys(datas, maptype, date, time);
		// No entry covers the chosen date and hour, so a short message is shown and the result
		// view is closed, returning the user to the picker.
		if (keys == null) {
			Toast.makeText(getActivity(), R.string.travel_not_range_message, Toast.LENGTH_SHORT).show();
			((TravelFragment) this.getParentFragment()).closeSubFragment(0);
		} else {
			// keys[0] is the entry name and keys[1] its weather-code field; the hour is passed
			// along. A negative id means no image, and the image view then keeps its content.
			int id = datas.getImageId(maptype, keys[0], keys[1], ImageIds.TYPE_OMG_WB_B_386X326, time[0]);
			// 세번째 아이디
			if (id >= 0) {
				ImageView weatherimageview = (ImageView) bgview.findViewById(ids[2]);
				weatherimageview.setImageResource(id);
			}
			// 네번째 아이디
			data = datas.getData(maptype, keys[0], keys[2]);
			if (data != null) {
				TextView weathertextview = (TextView) bgview.findViewById(ids[3]);
				weathertextview.setText(data);
			}
			// 다섯번째 아이디
			data = datas.getTemp(maptype, keys[0], keys[3]);
			if (data != null) {
				TextView temptextview = (TextView) bgview.findViewById(ids[4]);
				temptextview.setText(data + datas.getTempUnit());
			}
			// 여섯번째 아이디
			data = datas.getData(maptype, keys[0], keys[4]);
			if (data != null) {
				TextView rainchancetextview = (TextView) bgview.findViewById(ids[5]);
				rainchancetextview.setText(data + mRainUnitText);
			}
		}
	}
	
	/**
	 * E.g. date {Y, 3, 7, 2} and time {9, 5} give "Y.03.07(w) 09:05", where w is
	 * mWeekTextTable[1]. The month is already one-based here.
	 */
	private String getDateTime(int[] date, int[] time) {
		StringBuilder builder = new StringBuilder();
		builder.append(date[0]).append(".").append(Utils.getTextForTwoNumber(date[1]))
				.append(".").append(Utils.getTextForTwoNumber(date[2])).append("(")
				.append(mWeekTextTable[date[3] - 1]).append(") ")
				.append(Utils.getTextForTwoNumber(time[0]))
				.append(":").append(Utils.getTextForTwoNumber(time[1]));
		return builder.toString();
	}
	
	/**
	 * Returns the entry name followed by the field names for code, weather text, temperature and
	 * rain chance, or null. Hourly entries match when the date is equal and the entry hour is
	 * within one of the wanted hour, and the first match wins. Daily entries match on date alone.
	 */
	private String[] getKeys(WeatherDatas datas, int maptype, int[] date, int[] time) {
		for (int i = 1; i < LIST_BASE_LENGTH; i++) {
			String key = "Time_" + i;
			String data = datas.getData(maptype, key, "date");
			if (data == null)
				continue;
			
			// The text before the first space is split on "/", and the parts are compared by
			// position with {year, month, day}.
			String[] datadate = data.split(" ")[0].split("/");
			if (equalDate(datadate, date)) {
				data = datas.getData(maptype, key, "date2");
				if (data == null)
					continue;
				
				// E.g. an entry at hour 15 matches wanted hours 14, 15 and 16.
				if (equalTime(Integer.parseInt(data), time[0])) {
					return new String[]{key, "code", "wea", "t", "p_rain"};
				}
			}
		}
		
		for (int i = 0; i < LIST_BASE_LENGTH; i++) {
			String key = "Week_" + i;
			String data = datas.getData(maptype, key, "date");
			if (data == null)
				continue;
			
			String[] datadate = data.split(" ")[0].split("/");
			if (equalDate(datadate, date)) {
				// Hour 13 and later use the afternoon fields and t_high. Hour 12 and earlier use
				// the morning fields, t_low and p_rain.
				if (time[0] > 12) {
					return new String[]{key, "code_P", "wea_P", "t_high", "p_rain2"};
				} else {
					return new String[]{key, "code_A", "wea_A", "t_low", "p_rain"};
				}
			}
		}
		
		return null;
	}
	
	private boolean equalDate(String[] datadate, int[] date) {
		// Only as many parts as the string holds are compared; a part that is not a number throws
		// NumberFormatException.
		for (int i = 0, length = datadate.length; i < length; i++) {
			if (Integer.parseInt(datadate[i]) != date[i])
				return false;
		}
		return true;
	}
	
	private boolean equalTime(int datahour, int hour) {
		return (datahour-1) <= hour && (datahour+1) >= hour;
	}
	
	private void moveDetail(String code) {
		// Switches to the national tab first, then closes any open detail there and opens the one
		// for this code.
		mTab.select(MenuTab.NATIONAL);
		
		NationalFragment fragment = (NationalFragment) mTab.getAdapter().getFragment(MenuTab.NATIONAL);
		if (fragment != null) {
			fragment.closeSubFragment(NationalFragment.FRAGMENT_DETAIL);
			fragment.showDetailFragment(code, 0);
		}
	}
	
	private void share() {
		View layout = getView().findViewById(R.id.ShotLayout);
		// The drawing cache gives ShotLayout as it is drawn, so the shared image matches what is
		// on screen.
		layout.setDrawingCacheEnabled(true);
		Bitmap image = layout.getDrawingCache();
		
		try {
			File file = new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES), FILE_NAME);
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			image.compress(Bitmap.CompressFormat.PNG, 100, stream);
			
			FileOutputStream fos = new FileOutputStream(file);
			byte[] buffer = stream.toByteArray();
			fos.write(buffer, 0, buffer.length);
			fos.close();
			
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + file.getAbsolutePath()));
			intent.setType("image/png");
			startActivity(Intent.createChooser(intent, getResources().getString(R.string.travel_result_share)));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
