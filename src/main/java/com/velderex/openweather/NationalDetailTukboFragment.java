/*
 * Shows a text bulletin with its title, time and map image taken from the news data of
 * WeatherDatas. onCreateView starts one fetch through startGetDatas and, if that call returns
 * false, keeps calling it on a background thread until one returns true. refreshDatas fills the
 * text views for RESULT_TYPE_TUKBO and the image for RESULT_TYPE_TUKBO_IMAGE, or both for
 * RESULT_TYPE_ALL.
 */
package com.velderex.openweather;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class NationalDetailTukboFragment extends BaseFragment
{
	/**
	 * Number of numbered message keys read, t_0 through t_9.
	 */
	private static final int CONTENTS_BASE_LENGTH = 10;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View bgview = inflater.inflate(R.layout.national_detail_tukbo, null);

		final WeatherDatas datas = getWeatherDatas();

		// startGetDatas returns false only when a request it tried to start returned false.
		if(!startGetDatas(datas))
		{
			// keep retrying in the background until a request is started
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					while (!startGetDatas(getWeatherDatas())) ;
				}
			}).start();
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
				if(type == WeatherDatas.RESULT_TYPE_ALL || type == WeatherDatas.RESULT_TYPE_TUKBO)
				{
					String data = datas.getData(WeatherDatas.MAP_TYPE_NEWS, "Tukbo", "t_n");
					if (data != null)
					{
						((TextView) bgview.findViewById(R.id.TitleTextView)).setText(data);
					}
					data = datas.getData(WeatherDatas.MAP_TYPE_NEWS, "Tukbo", "Time");
					if (data != null)
					{
						((TextView) bgview.findViewById(R.id.DateTimeTextView)).setText(data.replace("-", "."));
					}
					
					// These three messages come first, before the numbered ones; missing keys are
					// skipped.
					String[] subkeys = new String[]{"t_t", "t_a", "t_c"};
					data = "";
					for(int i = 0, size = subkeys.length; i < size; i++)
					{
						String message = datas.getData(WeatherDatas.MAP_TYPE_NEWS, "Tukbo", subkeys[i]);
						if(message != null)
						{
							// Each message is followed by a blank line; if no key has a value the
							// text view is set to an empty string.
							data = data + message + "\n\n";
						}
					}
					
					for(int i = 0; i < CONTENTS_BASE_LENGTH; i++)
					{
						String message = datas.getData(WeatherDatas.MAP_TYPE_NEWS, "Tukbo", "t_" + i);
						if(message != null)
						{
							data = data + message+ "\n\n";
						}
					}
					((TextView) bgview.findViewById(R.id.MessageTextView)).setText(data);
				}
				
				if(type == WeatherDatas.RESULT_TYPE_ALL || type == WeatherDatas.RESULT_TYPE_TUKBO_IMAGE)
				{
					byte[] data = datas.getImageData(WeatherDatas.IMAGEDATA_TYPE_TUKBO, 0);
					if(data != null)
					{
						((ImageView) bgview.findViewById(R.id.MapImageView)).setImageBitmap(BitmapFactory.decodeByteArray(data, 0, data.length));
					}
				}
			}
		}
	}
	
	private boolean startGetDatas(WeatherDatas datas)
	{
		boolean ret = true;
		// The XML is parsed first when due; the image is only checked when no parse is due, and
		// true is returned if neither is needed.
		if(datas.checkMapRefresh(WeatherDatas.MAP_TYPE_NEWS, WeatherDatas.TIME_TYPE_NEWS_TUKBO))
		{
			//tukbo xml
			ret = datas.startParsing("Tukbo_content.xml", WeatherDatas.RESULT_TYPE_TUKBO_IMAGE, false);
		}
		else if(datas.checkImageRefresh(WeatherDatas.IMAGEDATA_TYPE_TUKBO, 0))
		{
			//tukbo image
			ret = datas.startDownload("Tukbo_image.png", WeatherDatas.RESULT_TYPE_TUKBO_IMAGE, false);
		}
		return ret;
	}
}
