/*
 * Shows an hourly forecast page: a clock, the last refresh time, a list grouped under date
 * headers, and a temperature graph across the hourly columns. onCreateView loads resources and
 * fills the list from WeatherDatas through refreshDatas. setListScrollView adds one hourly item
 * per "Time_i" key and collects each temperature for createGraph. createGraph uses two chained
 * global layout listeners: the first places the graph once the temperature row is measured, and
 * the second draws it once the list has laid out. A one-second Timer updates the clock only while
 * the page is resumed and selected.
 */
package com.velderex.openweather;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class TimeFragment extends BaseFragment {

	/**
	 * 기온 그래프 구분 (최소)
	 */
	private static final int GRAPH_TEMP_DIVIDE_MIN = 10;
	/**
	 * 목록 기준 길이
	 */
	private static final int LIST_BASE_LENGTH = 30;

	private View mBgView;
	
	/**
	 * Indexed by DAY_OF_WEEK - 1, so Sunday (1) maps to index 0; the array needs seven entries
	 * starting with Sunday.
	 */
	private String[] mWeekTable; 

	private String mHourText;

	/**
	 * Two colors that alternate by date-header count, giving alternating header backgrounds.
	 */
	private int[] mListScrollBgColorTable;

	private GraphLayerScrollView mListScrollView;

	private TextView mDateTimeTextView;

	private Handler mActionHandler;

	private Timer mTimer;

	/**
	 * Stored as fields so the deferred layout listener in createGraph reads the arrays from the
	 * latest list build.
	 */
	private int[] mGraphPoints;
	private String[] mGraphTexts;

	private int mGraphPointSize;
	private int mGraphColor;
	private float mGraphThickness;

	private float mGraphTextSize;
	private float mGraphTextMargin;

	@Override
	public View onCreateView(
			LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState
	) {
		View bgview = inflater.inflate(R.layout.time, null);
		
		Resources res = this.getResources();
		
		mWeekTable = res.getStringArray(R.array.day_of_week);

		mDateTimeTextView = (TextView) bgview.findViewById(R.id.DateTimeTextView);

		// Created in onCreateView on the main thread, so runnables the timer posts to it run on
		// that thread.
		mActionHandler = new Handler();

		mListScrollBgColorTable = new int[]{
				res.getColor(R.color.listscroll_bg),
				res.getColor(R.color.listscroll_bg_1)
		};
		mHourText = res.getString(R.string.time_hour);

		mGraphPointSize = (int) res.getDimension(R.dimen.graph_pointsize);
		mGraphColor = res.getColor(R.color.graph_blue);
		mGraphThickness = res.getDimension(R.dimen.graph_thickness);

		mGraphTextSize = res.getDimension(R.dimen.time_graph_textsize);
		mGraphTextMargin = res.getDimension(R.dimen.time_graph_textmargin);

		// Cleared in onDestroyView; the layout listeners check it and do nothing once the view is
		// gone.
		mBgView = bgview;

		// 목록 스크롤 뷰 설정
		GraphLayerScrollView scrollview = (GraphLayerScrollView) bgview.findViewById(
				R.id.ListScrollView
		);
		scrollview.setSubLayoutIds(R.layout.time_day, R.id.ItemsLayout, R.layout.time_item);

		mListScrollView = scrollview;

		setListener(bgview);
		// The first fill uses RESULT_TYPE_ALL, so the refresh time and the list are both
		// populated.
		refreshDatas(bgview, WeatherDatas.RESULT_TYPE_ALL);

		return bgview;
	}

	@Override
	public void onResume() {
		super.onResume();

		// 타이머 시작
		if (checkSelectPosition()) {
			startTimer();
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// 타이머 종료
		cancelTimer();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Layout callbacks that are still pending see null here and skip their work.
		mBgView = null;
	}

	@Override
	protected void onSelectPosition(boolean select) {
		super.onSelectPosition(select);

		if (select) {
			startTimer();
		} else {
			cancelTimer();
		}
	}

	@Override
	public void refreshDatas(View bgview, int type) {
		if (bgview != null) {
			WeatherDatas datas = getWeatherDatas();

			// Other result types leave this page untouched.
			if (type == WeatherDatas.RESULT_TYPE_ALL || type == WeatherDatas.RESULT_TYPE_MAIN) {
				String data = datas.getDateTime(WeatherDatas.MAP_TYPE_MAIN, "Info", "Time");
				if (data != null) {
					((TextView) bgview.findViewById(
							R.id.RefreshDateTimeTextView
					)).setText(data);
				}

				// 목록 항목 설정
				setListScrollView(datas);
			}
		}
	}

	/**
	 * 리스너 설정
	 * @param bgview 배경뷰
	 */
	private void setListener(View bgview) {
		// 새로고침 버튼
		View view = bgview.findViewById(R.id.RefreshButton);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WeatherDatas datas = getWeatherDatas();
				String data = datas.getData(WeatherDatas.MAP_TYPE_MAIN, "Info", "A_code");
				if (data != null) {
					// Re-parses main data using the stored code; when there is no code, the tap
					// does nothing.
					datas.startParsingMain(data, WeatherDatas.RESULT_TYPE_MAIN, true);
				}
			}
		});
	}

	/**
	 * 현재 날짜 구하기
	 * @return 현재 날짜 Text
	 */
	@SuppressWarnings("deprecation")
	private String getCurrentDateTime() {
		// Always uses Asia/Seoul time, whatever the device's time zone.
		Calendar calendar = Calendar.getInstance(
				TimeZone.getTimeZone("Asia/Seoul")
		);
		// Calendar.MONTH is zero-based, hence the +1. Every number except the year is padded to
		// two digits, so 7 seconds shows as "07".
		return calendar.get(Calendar.YEAR) + "." + getTwoNumberText(
				calendar.get(Calendar.MONTH) + 1
		) + "." + getTwoNumberText(calendar.get(Calendar.DATE)) + "(" + mWeekTable[
			calendar.get(Calendar.DAY_OF_WEEK) - 1
		] + ") " + getTwoNumberText(calendar.get(Calendar.HOUR_OF_DAY)) + ":" + getTwoNumberText(
				calendar.get(Calendar.MINUTE)
		) + ":" + getTwoNumberText(calendar.get(Calendar.SECOND));
	}

	/**
	 * 두자리 수 문자열 구하기
	 * @param num 0~99 사이 숫자
	 * @return 두자리수 구한 Text
	 */
	private String getTwoNumberText(int num) {
		// Assumes 0 to 99: 7 gives "07" and 42 gives "42".
		return (num < 10) ? ("0" + num) : ("" + num);
	}

	/**
	 * 타이머 시작
	 */
	private void startTimer() {
		// Cancelling first means calls from both onResume and onSelectPosition leave only one
		// timer running.
		cancelTimer();

		TimerTask myTask = new TimerTask() {
			@Override
			public void run() {
				// TimerTask runs on the Timer's own thread, so the text update is posted to the
				// main-thread handler.
				mActionHandler.post(new Runnable() {
					@Override
					public void run() {
						mDateTimeTextView.setText(getCurrentDateTime());
					}
				});
			}
		};

		Timer timer = new Timer();
		// Delay 0 and period 1000 ms: the clock updates immediately and then every second.
		timer.schedule(myTask, 0, 1000);

		mTimer = timer;
	}

	/**
	 * 타이머 종료
	 */
	private void cancelTimer() {
		if (mTimer != null) {
			// Stops future runs; a runnable already posted to the handler can still run once.
			mTimer.cancel();
			mTimer = null;
		}
	}

	/**
	 * 목록뷰 설정
	 * @param datas 데이터 클래스
	 */
	@SuppressWarnings("deprecation")
	private void setListScrollView(WeatherDatas datas) {
		GraphLayerScrollView scrollview = this.mListScrollView;
		// Clears existing content so each refresh rebuilds the list from scratch.
		scrollview.clear();

		// Keys run from Time_1 to Time_29, so at most 29 slots are used; count is the next free
		// slot.
		int[] points = new int[LIST_BASE_LENGTH];
		String[] texts = new String[LIST_BASE_LENGTH];

		int maptype = WeatherDatas.MAP_TYPE_MAIN;

		int count = 0;
		// Starting with "" makes the first non-null date differ, so the first hourly item always
		// gets a header.
		String date = "";
		int id, hour;
		for (int i = 1; i < LIST_BASE_LENGTH; i++) {
			String key = "Time_" + i;

			date = createListDate(datas, key, scrollview, date, count);

			// The first missing Time_i ends the list; no later keys are read.
			if (date == null) {
				break;
			} else {
				View view = scrollview.addSecondLayerItem();

				hour = 0;
				String data = datas.getData(maptype, key, "date2");
				if (data != null) {
					((TextView) view.findViewById(R.id.TimeTextView)).setText(data + mHourText);
					// date2 must be an integer string here, or parseInt throws
					// NumberFormatException.
					hour = Integer.parseInt(data);
				}

				id = datas.getImageId(maptype, key, "code", ImageIds.TYPE_OMG_WB_75X75, hour);
				// A negative id means there is no image, and the view keeps its current image.
				if (id >= 0) {
					((ImageView) view.findViewById(R.id.WeatherImageView)).setImageResource(id);
				}

				data = datas.getData(maptype, key, "wea");
				if (data != null) {
					((TextView) view.findViewById(R.id.WeatherTextView)).setText(data);
				}

				id = datas.getImageIdForStep(maptype, key, "p_rain", ImageIds.TYPE_HOURLY_RAIN, 20);
				if (id >= 0) {
					((ImageView) view.findViewById(R.id.RainImageView)).setImageResource(id);
				}

				data = datas.getData(maptype, key, "p_rain");
				if (data != null) {
					((TextView) view.findViewById(R.id.RainTextView)).setText(data);
				}

				data = datas.getData(maptype, key, "n_d");
				if (data != null) {
					((TextView) view.findViewById(R.id.WindDirectTextView)).setText(data);
				}

				data = datas.getData(maptype, key, "n_s");
				if (data != null) {
					((TextView) view.findViewById(R.id.WindTextView)).setText(data);
				}

				data = datas.getData(maptype, key, "n_h");
				if (data != null) {
					((TextView) view.findViewById(R.id.HumidityTextView)).setText(data);
				}

				data = datas.getTemp(maptype, key, "t");
				// When a temperature is missing, this slot keeps 0 and a null text. count still
				// advances, so each graph point stays aligned with its hourly column.
				if (data != null) {
					points[count] = Integer.parseInt(data);
					texts[count] = data + datas.getTempUnit();
				}

				count++;
			}
		}

		// Copies only the filled slots: 12 items give 12-element arrays. No graph is created when
		// there are no items.
		if (count > 0) {
			int[] resultpoints = new int[count];
			String[] resulttexts = new String[count];

			System.arraycopy(points, 0, resultpoints, 0, count);
			System.arraycopy(texts, 0, resulttexts, 0, count);

			createGraph(resultpoints, resulttexts);
		}
	}

	/**
	 * 목록 날짜 구하기
	 * @param datas 데이터 클래스
	 * @param key 키
	 * @param scrollview 수직 목록 스크롤 뷰
	 * @param date 날짜
	 * @param count 숫자
	 * @return 구한 날짜 Text
	 */
	@SuppressWarnings("deprecation")
	private String createListDate(
			WeatherDatas datas, String key, GraphLayerScrollView scrollview, String date, int count
	) {
		String data = datas.getDate(WeatherDatas.MAP_TYPE_MAIN, key, "date", true, false, true);
		if (data != null) {
			// A header is added only when the date changes, so consecutive hours with the same
			// date share one header.
			if (!date.equals(data)) {
				View view = scrollview.addFirstLayerItem();

				// Uses the count after adding the header: the first header gets color 1, the
				// second color 0, and so on.
				view.setBackgroundColor(mListScrollBgColorTable[scrollview.getFirstLayerItemCount() % 2]);

				Utils.setTextForSize((TextView) view.findViewById(R.id.DateTextView), data, 0, 2, 1.1f);

				// count == 1 means a new date starts at the second hourly item. The first header
				// then covers a single item and is cut to its first two characters, which must
				// exist for substring to succeed.
				if (count == 1) {
					TextView textview = (TextView) scrollview.getFirstLayerItem(0).findViewById(
							R.id.DateTextView
					);
					Utils.setTextForSize(textview, textview.getText().toString().substring(0, 2), 0, 2, 1.1f);
				}
			}
		}

		// Returned whether or not a header was added, so the caller always tracks the latest date;
		// null ends the list.
		return data;
	}

	/**
	 * 그래프 초기 설정
	 * @param points 값
	 * @param texts 텍스트 값
	 */
	private void createGraph(int[] points, String[] texts) {
		this.mGraphPoints = points;
		this.mGraphTexts = texts;

		final GraphLayerScrollView scrollview = this.mListScrollView;
		// Waits for layout so that TempTextView's top and height are measured before the graph is
		// placed at that vertical position.
		scrollview.getLayout().getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						View bgview = mBgView;
						if (bgview != null) {
							GraphLayerScrollView scrollview = mListScrollView;

							View view = bgview.findViewById(R.id.TempTextView);
							GraphView graphview = scrollview.addGraphView(view.getTop(), view.getHeight());

							graphview.setPointType(R.drawable.point_blue, mGraphPointSize);
							graphview.setLineType(mGraphColor, mGraphThickness);

							graphview.setTextType(
									mGraphTextSize, Color.BLACK, false, mGraphTextMargin
							);

							// Removes itself so the graph view is added only once per createGraph
							// call.
							finishOnGlobalLayout(this, scrollview.getLayout());

							// Drawing waits for the next layout pass, after the new graph view has
							// been added.
							scrollview.getViewTreeObserver().addOnGlobalLayoutListener(
									new ViewTreeObserver.OnGlobalLayoutListener() {
										@Override
										public void onGlobalLayout() {
											if (mBgView != null) {
												int[] points = mGraphPoints;
												// Passes the temperatures together with
												// GRAPH_TEMP_DIVIDE_MIN; the two values returned
												// become the last two arguments of setPoints.
												int[] originDivide = Utils.getOriginDivideForGraph(
														points, GRAPH_TEMP_DIVIDE_MIN
												);

												GraphView graphview = mListScrollView.getGraphView(0);
												graphview.setPoints(
														points, mGraphTexts, 1, originDivide[0], originDivide[1]
												);
												graphview.draw();

												// Unregisters through the graph view's observer so
												// the draw runs only once.
												finishOnGlobalLayout(this, graphview);
											}
										}
									}
							);
						}
					}
				}
		);
	}

	/**
	 * 전역 변경 설정 종료
	 * @param listener 전역 변경 설정 리스너
	 * @param view 연관 뷰
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	private void finishOnGlobalLayout(ViewTreeObserver.OnGlobalLayoutListener listener, View view) {
		// removeOnGlobalLayoutListener exists only from JELLY_BEAN; older levels use the older
		// removeGlobalOnLayoutListener name.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			view.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
		} else {
			view.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
		}
	}

}
