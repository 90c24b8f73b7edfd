/*
 * Plays the radar frames held by WeatherDatas as a timed animation in an ImageView, with a SeekBar
 * that follows the current frame. onCreateView asks for a new download when the radar data needs
 * refreshing, wires the controls, then shows the frame at mImageIndex. The play button resets to
 * frame 0 and starts a Timer whose task posts each step to the main-thread Handler, which moves
 * forward only when the next frame exists. Playback stops at the seekbar maximum or in
 * onDestroyView, both through cancelTimer.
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

public class NationalDetailRadarFragment extends BaseFragment
{
	/**
	 * Used as both the first delay and the repeat period of the Timer, in milliseconds, so with
	 * 1000 the first advance comes one second after play is pressed.
	 */
	public static final int SCROLL_TIME = 1000;

	private SeekBar mPlaySeekbar;
	private ImageView mMapImageView;
	/**
	 * Doubles as the seekbar progress; refreshDatas and the play step both read it, and only the
	 * play step moves it forward.
	 */
	private int mImageIndex;
	/**
	 * Non-null only while playback runs; the click handler checks it so a second tap cannot start
	 * a second timer.
	 */
	private Timer mTimer;
	private Handler mActionHandler;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View bgview = inflater.inflate(R.layout.national_detail_radar, null);

		mImageIndex = 0;
		mTimer = null;
		// Bound to the thread running onCreateView, so runnables posted from the Timer thread come
		// back here and can touch the views.
		mActionHandler = new Handler();
		
		mMapImageView = (ImageView) bgview.findViewById(R.id.MapImageView);
		
		WeatherDatas datas = getWeatherDatas();
		// A new download is requested only when the radar image check says so; otherwise the
		// frames already held are shown.
		if(datas.checkImageRefresh(WeatherDatas.IMAGEDATA_TYPE_RADAR, 0))
		{
			datas.startDownload("Radar2_", 1, WeatherDatas.RESULT_TYPE_RADAR, false);
		}
		setListener(bgview);
		refreshDatas(bgview, WeatherDatas.RESULT_TYPE_ALL);
		
		return bgview;
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// Stops the timer thread so it no longer posts frame steps once the view is gone.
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
				if(type == WeatherDatas.RESULT_TYPE_ALL || type == WeatherDatas.RESULT_TYPE_RADAR)
				{
					byte[] data = datas.getImageData(WeatherDatas.IMAGEDATA_TYPE_RADAR, mImageIndex);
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
			// A negative finish count for radar images is the one case in which selecting this
			// page shows the loading dialog.
			if(datas.getDownloadFinishCount(WeatherDatas.IMAGEDATA_TYPE_RADAR) < 0)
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
				if(mTimer == null)
				{
					// Playback always restarts from frame 0, and the seekbar and image are reset
					// to match before the first tick.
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
					// Any drag by the user is undone at once by snapping back to the current
					// frame.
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
							// Looks one frame ahead; if that frame is not there yet nothing
							// changes and the next tick tries again, so playback waits rather than
							// skipping.
							byte[] data = datas.getImageData(WeatherDatas.IMAGEDATA_TYPE_RADAR, mImageIndex + 1);
							if(data != null)
							{
								mMapImageView.setImageBitmap(BitmapFactory.decodeByteArray(data, 0, data.length));
								mImageIndex = mImageIndex + 1;
								mPlaySeekbar.setProgress(mImageIndex);
								// With a seekbar maximum of 10, the tenth successful step reaches
								// index 10 and ends playback.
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
