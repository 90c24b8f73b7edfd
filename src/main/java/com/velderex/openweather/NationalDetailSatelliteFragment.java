/*
 * Animates the satellite image frames from WeatherDatas in an ImageView, with a SeekBar that only
 * mirrors playback. onCreateView requests a download when the satellite data needs refreshing,
 * sets up the play button and seekbar, and shows the frame at mImageIndex. Pressing play resets to
 * frame 0 and starts a Timer whose ticks are posted to a Handler made in onCreateView, so each
 * frame change happens on that thread. cancelTimer ends playback when the seekbar maximum is
 * reached or the view is destroyed.
 */
package com.velderex.openweather;

import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import java.util.Timer;
import java.util.TimerTask;

public class NationalDetailSatelliteFragment extends BaseFragment
{
	/**
	 * Timer delay and period in milliseconds; at 1000 each frame stays for one second.
	 */
	public static final int SCROLL_TIME = 1000;

	private SeekBar mPlaySeekbar;
	private ImageView mMapImageView;
	/**
	 * Index of the frame on screen, shared by refreshDatas, the play step and the seekbar
	 * listener.
	 */
	private int mImageIndex;
	/**
	 * Holds the running Timer or null; null means play may start a new run.
	 */
	private Timer mTimer;
	private Handler mActionHandler;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View bgview = inflater.inflate(R.layout.national_detail_satellite, null);

		mImageIndex = 0;
		mTimer = null;
		// Created on the thread that runs onCreateView so that posted frame steps run on it and
		// not on the Timer thread.
		mActionHandler = new Handler();
		
		mMapImageView = (ImageView) bgview.findViewById(R.id.MapImageView);
		
		WeatherDatas datas = getWeatherDatas();
		// The download is started only if the satellite image check reports that a refresh is due.
		if(datas.checkImageRefresh(WeatherDatas.IMAGEDATA_TYPE_SATELLITE, 0))
		{
			datas.startDownload("Radar_", 1, WeatherDatas.RESULT_TYPE_SATELLITE, false);
		}
		setListener(bgview);
		refreshDatas(bgview, WeatherDatas.RESULT_TYPE_ALL);
		
		return bgview;
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// Cancels the Timer so no more steps are posted after the view is torn down.
		cancelTimer();
	}

	@Override
	public void refreshDatas(View bgview, int type)
	{
		if (bgview != null)
		{
			WeatherDatas datas = getWeatherDatas();
			if (datas != null)
			{
				if(type == WeatherDatas.RESULT_TYPE_ALL || type == WeatherDatas.RESULT_TYPE_SATELLITE)
				{
					byte[] data = datas.getImageData(WeatherDatas.IMAGEDATA_TYPE_SATELLITE, mImageIndex);
					if(data != null)
					{
						mMapImageView.setImageBitmap(BitmapFactory.decodeByteArray(data, 0, data.length));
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
			// The loading dialog is requested on selection only while the satellite finish count
			// is below zero.
			if(datas.getDownloadFinishCount(WeatherDatas.IMAGEDATA_TYPE_SATELLITE) < 0)
			{
				datas.showLoadingDlgWithCheck();
			}
		}
	}	

	private void setListener(View bgview)
	{
		View view = bgview.findViewById(R.id.PlayButton);
		view.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Ignored while a run is active, so repeated taps do not stack timers.
				if(mTimer == null)
				{
					mImageIndex = 0;
					mPlaySeekbar.setProgress(0);
					refreshDatas(getView(), WeatherDatas.RESULT_TYPE_ALL);
					startTimer();
				}
			}
		});

		SeekBar seekbar = (SeekBar) bgview.findViewById(R.id.PlaySeekbar);
		seekbar.setThumb(new ColorDrawable(Color.TRANSPARENT));
		seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// the user cannot move the seekbar; it only follows playback
				if(fromUser)
				{
					// Keeps the seekbar read-only by restoring the playback position after any
					// user change.
					seekBar.setProgress(mImageIndex);
				}
			}
		});
		mPlaySeekbar = seekbar;
	}
	
	private void startTimer()
	{
		TimerTask myTask = new TimerTask()
		{
			@Override
			public void run()
			{
				mActionHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						WeatherDatas datas = getWeatherDatas();
						if(datas != null)
						{
							// Fetches frame mImageIndex + 1; a null result leaves index and image
							// alone, and the following tick retries the same frame.
							byte[] data = datas.getImageData(WeatherDatas.IMAGEDATA_TYPE_SATELLITE, mImageIndex + 1);
							if(data != null)
							{
								mMapImageView.setImageBitmap(BitmapFactory.decodeByteArray(data, 0, data.length));
								mImageIndex = mImageIndex + 1;
								mPlaySeekbar.setProgress(mImageIndex);
								// Playback ends when the index reaches the seekbar maximum, e.g. a
								// maximum of 5 stops after the fifth step.
								if(mImageIndex >= mPlaySeekbar.getMax())
								{
									cancelTimer();
								}
							}
						}
					}
				});
			}
		};
		
		Timer timer = new Timer();
		timer.schedule(myTask, SCROLL_TIME, SCROLL_TIME);
		mTimer = timer;
	}
	
	private void cancelTimer()
	{
		if(mTimer != null)
		{
			mTimer.cancel();
			mTimer = null;
		}
	}
}
