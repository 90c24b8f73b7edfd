/*
 * Shows one city chosen on the map: the refresh time, the area name, today's AM and PM forecast,
 * and a list of every map entry whose key shares its first four characters with keys[0].
 * NationalFragment.showListFragment creates it, sets WeatherDatas and passes the title and keys as
 * arguments. If WeatherDatas is missing, the fragment asks its parent to close it instead. The
 * back and detail buttons go through the parent fragment, and destroying the view makes the
 * parent's map contents visible again.
 */
package com.velderex.openweather;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NationalListFragment extends BaseFragment {

	public static final String KEY_TITLE = "Title";
	public static final String KEY_KEYS = "Keys";
	/**
	 * A refresh type that updates the header sections but skips rebuilding the list.
	 */
	public static final int MAP_TYPE_CHANGE = -2;
	
	/**
	 * Two row colours that alternate by position.
	 */
	private int[] mBgColorTable;
	private NationalFragment mParentFragment;
	private String[] mKeys;
	/**
	 * Hour of the map time, used by the adapter to pick row icons. It resets to 0 on each refresh
	 * and stays 0 when no time is found.
	 */
	private int mHour;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View bgview = inflater.inflate(R.layout.national_list, null);
		// The parent must be a NationalFragment, or this cast fails.
		mParentFragment = (NationalFragment)getParentFragment();
		
		if (getWeatherDatas() == null) {
			mParentFragment.closeSubFragment(this);
			
		} else {
			
			Resources res = getResources();
			mBgColorTable = new int[] { res.getColor(R.color.national_list_bg_1), res.getColor(R.color.national_list_bg_2) };
			
			Bundle arguments = getArguments();
			if (arguments != null) {
				((TextView)bgview.findViewById(R.id.TitleTextView)).setText(arguments.getString(KEY_TITLE));
				mKeys = arguments.getStringArray(KEY_KEYS);
			}
			
			setListener(bgview);
			refreshDatas(bgview, WeatherDatas.RESULT_TYPE_ALL);
		}
		
		return bgview;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		mParentFragment.setVisible(true);
	}

	@Override
	public void refreshDatas(View bgview, int type) {
		
		if (bgview == null) return;
		WeatherDatas wd = getWeatherDatas();
		if (wd == null) return;
		
		if (type == MAP_TYPE_CHANGE || type == WeatherDatas.RESULT_TYPE_ALL || type == WeatherDatas.RESULT_TYPE_MAP) {
			
			String[] keys = mKeys;
			mHour = 0;
			
			String data = wd.getDateTime(WeatherDatas.MAP_TYPE_MAP, keys, "Info", "Time");
			if (data != null) {
				((TextView)bgview.findViewById(R.id.RefreshDateTimeTextView)).setText(data);
				// When the time string is longer than 12 characters, its first 13 characters go
				// into the date field.
				if (data.length() > 12) ((TextView)bgview.findViewById(R.id.DateTextView)).setText(data.substring(0, 13));
				mHour = wd.getHour(WeatherDatas.MAP_TYPE_MAP, keys, "Info", "Time");
			}
			
			data = wd.getData(WeatherDatas.MAP_TYPE_MAP, keys, "Info", "Area");
			if (data != null) ((TextView)bgview.findViewById(R.id.SubTitleTextView)).setText(data);
			
			// The loop scans Daily1 to Daily4 and stops after two matched sections. Only today's
			// AM {0,0} and PM {0,1} states fill a slot.
			for (int i=1, count=0; i<5 && count<2; i++) {
				String key = "Daily"+i;
				int[] state = wd.getDateState(WeatherDatas.MAP_TYPE_MAP, keys, key, "date");
				if (state != null) {
					
					if (state[0] == 0 && state[1] == 0) {
						setSimpleData(bgview, wd, keys, key, R.id.AmWeatherImageView, R.id.AmWeatherTextView, R.id.AmTempTextView);
						count++;
					} else if (state[0] == 0 && state[1] == 1) {
						setSimpleData(bgview, wd, keys, key, R.id.PmWeatherImageView, R.id.PmWeatherTextView, R.id.PmTempTextView);
						count++;
					}
				}
			}
			
			// MAP_TYPE_CHANGE leaves the existing list adapter in place.
			if (type != MAP_TYPE_CHANGE) fillList(bgview, wd, keys[0]);
		}
	}
	
	private void setListener(View bgview) {
		
		View view = bgview.findViewById(R.id.BackButton);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mParentFragment.closeSubFragment(NationalFragment.FRAGMENT_LIST);
			}
		});
		
		view = bgview.findViewById(R.id.RefreshButton);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
			}
		});
		
		view = bgview.findViewById(R.id.DetailButton);
		view.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Passes keys[1] as the detail code, with position 0.
				mParentFragment.showDetailFragment(mKeys[1], 0);
			}
		});
	}
	
	private void setSimpleData(View bgview, WeatherDatas wd, String[] keys, String key, int imageid, int textid, int tempid) {
		
		// Unlike the parent's marker icons, this call passes no hour.
		int id = wd.getImageId(WeatherDatas.MAP_TYPE_MAP, keys, key, "code", ImageIds.TYPE_OMG_WB_386X326);
		if (id >= 0) ((ImageView)bgview.findViewById(imageid)).setImageResource(id);
		
		String data = wd.getData(WeatherDatas.MAP_TYPE_MAP, keys, key, "wea");
		if (data != null) ((TextView)bgview.findViewById(textid)).setText(data);
		
		data = wd.getTemp(WeatherDatas.MAP_TYPE_MAP, keys, key, "ta");
		if (data != null) ((TextView)bgview.findViewById(tempid)).setText(data+wd.getTempUnit());
	}
	
	private void fillList(View bgview, WeatherDatas wd, String key) {
		
		HashMap<String, HashMap> map = wd.getMap(WeatherDatas.MAP_TYPE_MAP);
		if (map != null) {
			
			// collect all entries sharing the first four characters of the area code
			ArrayList<HashMap> list = new ArrayList<HashMap>();
			// keys[0] and every map key must have at least four characters for these substrings.
			String areaKey = key.substring(0, 4);
			for (Map.Entry<String, HashMap> entry : map.entrySet()) {
				
				// Each matching entry contributes all its inner map values, and every value
				// becomes one list row.
				if ( entry.getKey().substring(0, 4).equals(areaKey) ) list.addAll( entry.getValue().values() );
			}
			
			ItemListAdapter adapter = new ItemListAdapter(getActivity(), R.layout.national_list_row, list);
			ListView listview = (ListView)bgview.findViewById(R.id.ListView);
			listview.setAdapter(adapter);
		}
	}
	
	private class ItemListAdapter extends ArrayAdapter<HashMap> {
		
		private int mResource;
		
		public ItemListAdapter(Context context, int resource, List<HashMap> objects) {
			super(context, resource, objects);
			
			mResource = resource;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			HashMap<String, HashMap> item = getItem(position);
			LinearLayout itemview;
			
			// Recycled rows are reused, and a new row inflates the layout into a fresh
			// LinearLayout.
			if (convertView == null) {
				itemview = new LinearLayout(getContext());
				LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				vi.inflate(mResource, itemview, true);
				
			} else {
				itemview = (LinearLayout)convertView;
			}
			
			// Even rows get the first colour and odd rows the second.
			itemview.findViewById(R.id.BgLayout).setBackgroundColor( mBgColorTable[position%2] );
			
			String data = (String)item.get("Info").get("Area");
			if (data != null) ((TextView)itemview.findViewById(R.id.TitleTextView)).setText(data);
			
			// Each row map must hold Info and Now sections. Now supplies the code, wea and n_t
			// values.
			HashMap<String, String> map = item.get("Now");
			String data2 = map.get("code");
			if (data2 != null) {
				WeatherDatas wd = getWeatherDatas();
				((ImageView)itemview.findViewById(R.id.WeatherImageView)).setImageResource( wd.getImageId(data2, ImageIds.TYPE_OMG_WB_B_386X326, mHour) );
			}
			
			data2 = map.get("wea");
			if (data2 != null) ((TextView)itemview.findViewById(R.id.WeatherTextView)).setText(data2);
			
			data2 = map.get("n_t");
			if (data2 != null) {
				WeatherDatas wd = getWeatherDatas();
				// When Fahrenheit is on, the value is converted before the unit is appended.
				if ( wd.checkFahr() ) data2 = ""+Utils.getFahr(data2);
				((TextView)itemview.findViewById(R.id.TempTextView)).setText(data2+wd.getTempUnit());
			}
			
			return itemview;
		}
	}
}
