/*
 * Shows the weekly forecast screen. onCreateView loads colours, strings and graph sizes from
 * resources, binds the views and fills them through refreshDatas. refreshDatas reads entries
 * "Week_0" upward until one has no date, adds a day row with two sub-rows per entry, and collects
 * each day's low and high temperatures for a line graph. The graph takes two layout passes: the
 * first places a GraphView over the first day's graph area once sizes are known, and the second
 * draws the points once that view is laid out. mBgView is cleared in onDestroyView so that layout
 * callbacks still pending do nothing.
 */
package com.velderex.openweather;

import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class WeekFragment extends BaseFragment {
	/**
	 * Passed to Utils.getOriginDivideForGraph in drawGraph.
	 */
	private static final int GRAPH_TEMP_DIVIDE_MIN=10;//그래프상 온도 최소 구간
	/**
	 * Upper bound on week entries read; the point and text arrays get twice this length because
	 * each day adds a low and a high.
	 */
	private static final int LIST_BASE_LENGTH=30;
	/**
	 * Two row backgrounds, picked by the parity of the day-row count.
	 */
	private int[] mListScrollBgColorTable;
	/**
	 * Index 0 is the weekday colour; getWeekColorIndex returns 1 or 2 for the first or second
	 * mWeekendTable match.
	 */
	private int[] mDateColorTable;
	private String[] mWeekendTable;
	private String[] mAmPmTable;
	private GraphLayerScrollView mListScrollView;
	private String mRainChanceUnitText;
	private View mBgView;
	private View mMessageLayout;
	private ImageView mSimpleImageView;
	private int mGraphPointSize;//그래프 포인트 영역 크기
	private int mGraphColor;//그래프 색상
	private float mGraphThickness;//그래프 선 두께
	private float mGraphTextSize;//그래프 TextSize
	private float mGraphTextMargin;//그래프 Text 마진
	/**
	 * Kept in fields so the second layout callback in createGraph can draw them after the
	 * GraphView is laid out.
	 */
	private int[] mGraphPoints;
	private String[] mGraphTexts;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View bgview=inflater.inflate(R.layout.week, null);

		Resources res=getResources();
		mListScrollBgColorTable=new int[] {
				res.getColor(R.color.listscroll_bg), res.getColor(R.color.listscroll_bg_1)
		};
		mDateColorTable=new int[] {
				res.getColor(R.color.weekday), res.getColor(R.color.saturday), res.getColor(R.color.holiday)
		};
		mWeekendTable=res.getStringArray(R.array.weekend);
		mAmPmTable=res.getStringArray(R.array.am_pm_kor);
		mRainChanceUnitText=res.getString(R.string.unit_rain_chance);

		mGraphPointSize=(int)res.getDimension(R.dimen.graph_pointsize);
		mGraphColor=res.getColor(R.color.graph_low);
		mGraphThickness=res.getDimension(R.dimen.graph_thickness);
		mGraphTextSize=res.getDimension(R.dimen.time_graph_textsize);
		mGraphTextMargin=res.getDimension(R.dimen.time_graph_textmargin);

		mBgView=bgview;
		mSimpleImageView=(ImageView)bgview.findViewById(R.id.SimpleImageView);
		mMessageLayout=bgview.findViewById(R.id.MessageLayout);

		GraphLayerScrollView scrollview=(GraphLayerScrollView)bgview.findViewById(R.id.ListScrollView);
		// Registers the layouts the scroll view uses for day rows and their items before
		// refreshDatas adds any.
		scrollview.setSubLayoutIds(R.layout.week_day, R.id.ItemsLayout, R.layout.week_item);
		mListScrollView=scrollview;

		// RESULT_TYPE_ALL passes the type filter in refreshDatas, so the first fill always runs
		// when data exists.
		refreshDatas(bgview, WeatherDatas.RESULT_TYPE_ALL);
		setListenerWithLayout(bgview, res);
		return bgview;
	}
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The layout listeners in createGraph check this and return early once the view is
		// destroyed.
		mBgView=null;
	}
	@Override
	public void refreshDatas(View bgview, int type) {
		WeatherDatas datas=getWeatherDatas();
		if(bgview!=null && datas!=null && (type==WeatherDatas.RESULT_TYPE_ALL || type==WeatherDatas.RESULT_TYPE_MAIN)) {
			String data=datas.getDateTime(WeatherDatas.MAP_TYPE_MAIN, "Info", "Time");
			if(data!=null) ((TextView)bgview.findViewById(R.id.RefreshDateTimeTextView)).setText(data);

			setListScrollViewWithPeriod(datas, (TextView)bgview.findViewById(R.id.DateTextView));

			data=datas.getData(WeatherDatas.MAP_TYPE_MAIN, "Week_GC", "gc");
			if(data!=null) ((TextView)bgview.findViewById(R.id.MessageTextView)).setText(data);
		}
	}
	private void setListenerWithLayout(View bgview, Resources res) {
		View view=bgview.findViewById(R.id.RefreshButton);
		// Re-parses main data for the stored "A_code" with RESULT_TYPE_MAIN; if no code is stored
		// the tap does nothing.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WeatherDatas datas=getWeatherDatas();
				String data=datas.getData(WeatherDatas.MAP_TYPE_MAIN, "Info", "A_code");
				if(data!=null) datas.startParsingMain(data, WeatherDatas.RESULT_TYPE_MAIN, true);
			}
		});

		view=bgview.findViewById(R.id.SimpleLayout);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles the message layer and swaps the open/close icon to match.
				if(checkShowSimple()) closeSimpleMessage();
				else showSimpleMessage();
			}
		});

		int color=res.getColor(R.color.week_title);
		TextView textview=(TextView)bgview.findViewById(R.id.SimpleTextView);
		// Recolours the title's leading characters (0 to 3 here, 0 to 2 for the graph title) with
		// the week_title colour.
		Utils.setTextForColor(textview, textview.getText().toString(), 0, 3, color);

		textview=(TextView)bgview.findViewById(R.id.GraphTextView);
		Utils.setTextForColor(textview, textview.getText().toString(), 0, 2, color);
	}
	private boolean checkShowSimple() {
		// Only VISIBLE counts as shown, so INVISIBLE and GONE both lead to showSimpleMessage.
		return mMessageLayout.getVisibility()==View.VISIBLE ? true : false;
	}
	private void showSimpleMessage() {
		mSimpleImageView.setImageResource(R.drawable.btn_layer_close);
		mMessageLayout.setVisibility(View.VISIBLE);
	}
	private void closeSimpleMessage() {
		mSimpleImageView.setImageResource(R.drawable.btn_layer_open);
		mMessageLayout.setVisibility(View.GONE);
	}
	/**
	 * Rebuilds the list from empty. Each entry with a date adds a row; the first missing date
	 * stops the loop. The period reads "first date ~ last date": if Week_0 to Week_6 have dates,
	 * Week_7 ends it with Week_6's date and index reaches 14. If Week_0 is missing, the period
	 * stays empty and no graph is made. If all 30 have dates, the else branch never runs and no
	 * end date is appended.
	 */
	private void setListScrollViewWithPeriod(WeatherDatas datas, TextView datetextview) {
		GraphLayerScrollView scrollview=mListScrollView;
		scrollview.clear();

		String period="", key, data;
		int index=0, i;
		int[] points=new int[LIST_BASE_LENGTH*2];
		String[] texts=new String[LIST_BASE_LENGTH*2];
		for(i=0;i<LIST_BASE_LENGTH;i++) {
			key="Week_"+i;
			// The row label and the period text request the same date with different last flags.
			data=datas.getDate(WeatherDatas.MAP_TYPE_MAIN, key, "date", false, false, true);
			if(data!=null) {
				if(i==0) period=datas.getDate(WeatherDatas.MAP_TYPE_MAIN, key, "date", false, false, false)+" ~ ";
				View view=scrollview.addFirstLayerItem();
				view.setBackgroundColor(mListScrollBgColorTable[scrollview.getFirstLayerItemCount()%2]);

				TextView textview=(TextView)view.findViewById(R.id.DateTextView);
				textview.setText(data);
				textview.setTextColor(mDateColorTable[getWeekColorIndex(data)]);

				// Sub-row 0 uses code_A/p_rain and sub-row 1 uses code_P/p_rain2; the index also
				// picks the label from mAmPmTable.
				setListItem(scrollview, datas, 0, key, "code_A", "p_rain");
				setListItem(scrollview, datas, 1, key, "code_P", "p_rain2");
				// Day d fills slot 2d with the low and slot 2d+1 with the high. index grows even
				// when a temperature is missing, so that slot keeps 0 and null.
				setTempPoint(datas, key, points, texts, "t_low", index++);
				setTempPoint(datas, key, points, texts, "t_high", index++);
			} else {
				if(i>0) period+=datas.getDate(WeatherDatas.MAP_TYPE_MAIN, "Week_"+(i-1), "date", false, false, false);
				break;
			}
		}
		datetextview.setText(period);
		// Trims the arrays to the filled length, so seven days give 14 points.
		if(index>0) {
			int[] resultpoints=new int[index];
			String[] resulttexts=new String[index];
			System.arraycopy(points, 0, resultpoints, 0, index);
			System.arraycopy(texts, 0, resulttexts, 0, index);
			createGraph(resultpoints, resulttexts);
		}
	}
	private int getWeekColorIndex(String date) {
		int j, length=mWeekendTable.length;
		for(j=0;j<length;j++) {
			// Returns the first match, so a date that contains both weekend strings takes the
			// first one's colour.
			if(date.contains(mWeekendTable[j])) return j+1;//토요일 및 일요일은 1부터 색상 가져온다
		}
		// A date that matches no weekend string gets the weekday colour.
		return 0;
	}
	private void setListItem(GraphLayerScrollView scrollview, WeatherDatas datas, int ampm, String key, String weatherkey, String rainkey) {
		View view=scrollview.addSecondLayerItem();

		TextView textview=(TextView)view.findViewById(R.id.AmPmTextView);
		textview.setText(mAmPmTable[ampm]);
		int id;

		// Negative ids mean no image, and the view keeps its layout default.
		id=datas.getImageId(WeatherDatas.MAP_TYPE_MAIN, key, weatherkey, ImageIds.TYPE_OMG_WB_75X75);
		if(id>=0) {
			ImageView imageview=(ImageView)view.findViewById(R.id.WeatherImageView);
			imageview.setImageResource(id);
		}
		// The rain icon is chosen from the rain value in 11 steps, as getImageIdForStep is given.
		id=datas.getImageIdForStep(WeatherDatas.MAP_TYPE_MAIN, key, rainkey, ImageIds.TYPE_RAIN, 11);
		if(id>=0) {
			ImageView imageview=(ImageView)view.findViewById(R.id.RainImageView);
			imageview.setImageResource(id);
		}

		String data=datas.getData(WeatherDatas.MAP_TYPE_MAIN, key, rainkey);
		if(data!=null) {
			textview=(TextView)view.findViewById(R.id.RainTextView);
			textview.setText(data+mRainChanceUnitText);
		}
	}
	/**
	 * Leaves the slot untouched when the temperature is missing; a value that is not an integer
	 * makes parseInt throw NumberFormatException.
	 */
	private void setTempPoint(WeatherDatas datas, String key, int[] points, String[] texts, String subkey, int count) {
		String data=datas.getTemp(WeatherDatas.MAP_TYPE_MAIN, key, subkey);
		if(data!=null) {
			points[count]=Integer.parseInt(data);
			texts[count]=data+datas.getTempUnit();
		}
	}
	/**
	 * Waits for the first day's first sub-item to be laid out, since the graph's position and
	 * height come from that item's GraphLayoutView.
	 */
	private void createGraph(int[] points, String[] texts) {//layout와 graphview를 각각 추가를 하여야한다
		mGraphPoints=points;
		mGraphTexts=texts;
		View firstview=mListScrollView.getSecondLayerItem(0, 0);
		ViewTreeObserver observer=firstview.getViewTreeObserver();
		observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if(mBgView==null) return;
				GraphLayerScrollView scrollview=mListScrollView;
				// Fixes the scroll view's layout height to its measured height before the graph
				// view is added.
				scrollview.getLayoutParams().height=scrollview.getHeight();

				View view=scrollview.getSecondLayerItem(0, 0).findViewById(R.id.GraphLayoutView);
				LinearLayout.LayoutParams params=(LinearLayout.LayoutParams)view.getLayoutParams();
				// The graph's y is the area's top plus its top margin, e.g. a top of 40 px and a
				// margin of 8 px give y=48.
				int top=view.getTop()+params.topMargin;
				GraphView graphview=addGraph(scrollview, top, view.getHeight());

				// Removed after one run so later layout passes do not add more GraphViews.
				finishOnGlobalLayout(this, view);

				ViewTreeObserver graphobserver=graphview.getViewTreeObserver();
				graphobserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						if(mBgView==null) return;
						// Index 0 is the GraphView added just above.
						GraphView graphview=drawGraph(0, mGraphPoints, mGraphTexts);
						finishOnGlobalLayout(this, graphview);
					}
				});
			}
		});
	}
	private void finishOnGlobalLayout(ViewTreeObserver.OnGlobalLayoutListener listener, View view) {
		// Below API 16 only the older removeGlobalOnLayoutListener name exists.
		if(Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN)
			view.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
		else view.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
	}
	private GraphView addGraph(GraphLayerScrollView scrollview, int y, int height) {
		GraphView graphview=scrollview.addGraphView(y, height);
		graphview.setPointType(R.drawable.point_low, mGraphPointSize);
		graphview.setLineType(mGraphColor, mGraphThickness);
		graphview.setTextType(mGraphTextSize, Color.BLACK, true, mGraphTextMargin);
		return graphview;
	}
	private GraphView drawGraph(int index, int[] points, String[] texts) {
		// od[0] and od[1] are passed on to setPoints as origin and divide.
		int[] od=Utils.getOriginDivideForGraph(points, GRAPH_TEMP_DIVIDE_MIN);

		GraphView graphview=mListScrollView.getGraphView(index);
		graphview.setPoints(points, texts, 1, od[0], od[1]);
		graphview.draw();

		return graphview;
	}
}
