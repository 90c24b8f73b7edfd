/*
 * Lists news items as an expandable list in which each title row opens to a single row with the
 * item's text. onCreateView starts a news list request through WeatherDatas when the NEWSLIST map
 * needs refreshing, then fills the list from whatever the map already holds. Later results arrive
 * through refreshDatas, which rebuilds the items and sets a fresh adapter.
 */
package com.velderex.openweather;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class NationalDetailNewsFragment extends BaseFragment {

	private ExpandableListView mListView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View result = inflater.inflate(R.layout.national_detail_news, null);
		
		mListView = (ExpandableListView)result.findViewById(R.id.ListView);

		WeatherDatas weatherDatas = getWeatherDatas();
		if (!startGetDatas(weatherDatas)) {
			// keep retrying until the request could be started
			new Thread(
					new Runnable() {
						public void run()	{
							while (true) {
								if (startGetDatas(getWeatherDatas())) {
									break;
								}
							}
						}
					}
			).start();
		}
		
		// Shows the cached entries right away; the list is replaced when a RESULT_TYPE_NEWSLIST
		// refresh reaches this page.
		refreshDatas(result, WeatherDatas.RESULT_TYPE_ALL);
		
		return result;
	}

	/**
	 * Ignores type and rebuilds the list from title_i, contents_i and regdate_i in the News
	 * section, for i from 0 up to 99. It stops at the first missing title, so a gap ends the list.
	 * Contents and date may be null, which a TextView shows as empty text.
	 */
	@Override
	public void refreshDatas(View rootView, int type) {
		if (rootView == null) {
			return;
		}

		WeatherDatas weatherDatas = getWeatherDatas();
		if (weatherDatas == null) {
			return;
		}
		
		ArrayList<Item> items = new ArrayList<Item>();
		
		String code;
		String data;
		for (int i = 0; i < 100; i++) {
			code = "title_" + i;
			data = weatherDatas.getData(WeatherDatas.MAP_TYPE_NEWSLIST, "News", code);
			if (data == null) {
				break;
			} else {
				Item item = new Item(
						data, 
						weatherDatas.getData(WeatherDatas.MAP_TYPE_NEWSLIST, "News", "contents_" + i),
						weatherDatas.getData(WeatherDatas.MAP_TYPE_NEWSLIST, "News", "regdate_" + i));
				items.add(item);
			}
		}
		
		mListView.setAdapter(new ItemListAdapter(R.layout.national_detail_news_list_row, items, R.layout.national_detail_news_list_exp_row));
	}

	/**
	 * Returns true without a request when checkMapRefresh reports the map as current. Otherwise it
	 * returns the result of startParsing, so false means the request was not started.
	 */
	private boolean startGetDatas(WeatherDatas weatherDatas) {
		boolean result = true;
		if (weatherDatas.checkMapRefresh(WeatherDatas.MAP_TYPE_NEWSLIST, 0)) {
			result = weatherDatas.startParsing("http://203.0.113.10/", "pages/", "newsList.php", WeatherDatas.RESULT_TYPE_NEWSLIST, false);
		}
		
		return result;
	}
	
	/**
	 * Each item is one group with exactly one child. getGroup and getChild both return the same
	 * Item; the group row shows the title and date, and the child row shows the contents.
	 */
	private class ItemListAdapter extends BaseExpandableListAdapter {

		private ArrayList<Item> mList;
		private int mResource;
		private int mChildResource;
		private int[] mBgColorTable;

		public ItemListAdapter(int resource, ArrayList<Item> list, int childResource) {
			super();

			mList = list;
			mResource = resource;
			mChildResource = childResource;

			Resources resources = getResources();
			// Group rows alternate backgrounds by position: even rows take national_list_bg_2, odd
			// rows national_list_bg_1.
			mBgColorTable = new int[]{resources.getColor(R.color.national_list_bg_2), resources.getColor(R.color.national_list_bg_1)};
		}
		
		@Override
		public int getGroupCount() {
			return mList.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return 1;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return mList.get(groupPosition);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return mList.get(groupPosition);
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		/**
		 * Every group has exactly one child, so 0 serves as the child id.
		 */
		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return 0;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			// Inflates only when no recycled row is offered; a recycled row is reused and all its
			// fields are rewritten below.
			if (convertView == null) {
				LayoutInflater vi = (LayoutInflater)(getContext()).getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            convertView = vi.inflate(mResource, parent, false);
			}
			
			// Item 정보 가져옴
			Item item = (Item)getGroup(groupPosition);
			// 해당 정보를 뷰에 적용함
			TextView textView = (TextView)convertView.findViewById(R.id.TitleTextView);
			textView.setText(item.mTitle);
			textView = (TextView)convertView.findViewById(R.id.DateTimeTextView);
			textView.setText(item.mDateTime);
			
			ImageView imageView = (ImageView)convertView.findViewById(R.id.IconImageView);
			// The icon tracks expansion: the close icon while the group is open, the open icon
			// while it is collapsed.
			imageView.setImageResource(isExpanded ? R.drawable.btn_layer_close : R.drawable.btn_layer_open);
			
			convertView.setBackgroundColor(mBgColorTable[groupPosition % 2]);
			
			return convertView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			if (convertView == null) {
				LayoutInflater vi = (LayoutInflater)(getContext()).getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            convertView = vi.inflate(mChildResource, parent, false);
			}
			
			// Item 정보 가져옴
			Item item = (Item)getChild(groupPosition, childPosition);
			// 해당 정보를 뷰에 적용함
			TextView textView = (TextView)convertView.findViewById(R.id.ContentsTextView);
			textView.setText(item.mContents);
			
			return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return false;
		}
	}
	
	/**
	 * Holder for one news entry; contents and date-time are null when those keys are absent.
	 */
	private class Item {
		public String mTitle;
		public String mContents;
		public String mDateTime;
		
		public Item(String title, String contents, String dateTime) {
			mTitle = title;
			mContents = contents;
			mDateTime = dateTime;
		}
	}
	
}
