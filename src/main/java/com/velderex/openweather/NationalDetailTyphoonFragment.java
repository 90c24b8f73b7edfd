/*
 * Shows typhoon news from WeatherDatas: a name as title, a date-time followed by a fixed resource
 * phrase, and a map image. onCreateView starts parsing the typhoon XML when its refresh check says
 * so, then fills the views from whatever data is already held. refreshDatas updates the text for
 * RESULT_TYPE_TYPHOON, the image for RESULT_TYPE_TYPHOON_IMAGE, or both for RESULT_TYPE_ALL.
 */
package com.velderex.openweather;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class NationalDetailTyphoonFragment extends BaseFragment
{
	/**
	 * Loaded once in onCreateView from a string resource and appended after the date-time.
	 */
	private String mSayText;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View bgview = inflater.inflate(R.layout.national_detail_typhoon, null);

		mSayText = getResources().getString(R.string.national_detail_typhoon_say);
		
		WeatherDatas datas = getWeatherDatas();
		// Parsing is started only when the typhoon news check reports a refresh is due; otherwise
		// the held data is shown.
		if(datas.checkMapRefresh(WeatherDatas.MAP_TYPE_NEWS, WeatherDatas.TIME_TYPE_NEWS_TYPHOON))
		{
			datas.startParsing("Typhoon.xml", WeatherDatas.RESULT_TYPE_TYPHOON, false);
		}
		
		refreshDatas(bgview, WeatherDatas.RESULT_TYPE_ALL);
		
		return bgview;
	}

	
	@Override
	public void refreshDatas(View bgview, int type)
	{
		if (bgview != null)
		{
			WeatherDatas datas = getWeatherDatas();
			if (datas != null)
			{
				if(type == WeatherDatas.RESULT_TYPE_ALL || type == WeatherDatas.RESULT_TYPE_TYPHOON)
				{
					String data = datas.getData(WeatherDatas.MAP_TYPE_NEWS, "Typhoon", "name");
					if (data != null)
					{
						((TextView) bgview.findViewById(R.id.TitleTextView)).setText(data);
					}
					
					// Read through getDateTimeForPure rather than getData, and only shown when
					// non-null, with a space before the phrase.
					data = datas.getDateTimeForPure(WeatherDatas.MAP_TYPE_NEWS, "Typhoon", "tm");
					if (data != null)
					{
						((TextView) bgview.findViewById(R.id.DateTimeTextView)).setText(data + " " + mSayText);						
					}
				}
				
				if(type == WeatherDatas.RESULT_TYPE_ALL || type == WeatherDatas.RESULT_TYPE_TYPHOON_IMAGE)
				{
					// Frame 0 of the typhoon image data is the only image read.
					byte[] data = datas.getImageData(WeatherDatas.IMAGEDATA_TYPE_TYPHOON, 0);
					if (data != null)
					{
						((ImageView) bgview.findViewById(R.id.MapImageView)).setImageBitmap(BitmapFactory.decodeByteArray(data, 0, data.length));
					}
				}
			}
		}
	}
	
	@Override
	protected void onSelectPosition(boolean select)
	{
		super.onSelectPosition(select);
		if(select)
		{
			WeatherDatas datas = getWeatherDatas();
			// Unlike the radar and satellite pages, this asks for the loading dialog on every
			// selection, with no download count test here.
			datas.showLoadingDlgWithCheck();
		}
	}
}
