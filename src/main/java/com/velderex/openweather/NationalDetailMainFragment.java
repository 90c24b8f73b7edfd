/*
 * Shows the current conditions for a region and an hourly strip of up to 29 time slots, with a
 * temperature graph laid over the strip. refreshDatas reads the Now and Time_n sections of the
 * detail map from the shared WeatherDatas. setListScrollView then fills the GraphLayerScrollView
 * with day headers (first layer) and hourly items (second layer) and collects the temperatures.
 * The graph can only be placed once those items are laid out, so createGraph defers it to two
 * one-shot global layout listeners: the first sizes and styles the graph view, and the second
 * feeds it the points and draws. mBgView is cleared in onDestroyView so that late callbacks do
 * nothing.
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
import android.widget.TextView;

public class NationalDetailMainFragment extends BaseFragment {

	/**
	 * Size of the scratch arrays. The loop reads Time_1 to Time_29, so at most 29 entries are
	 * filled.
	 */
	private static final int LIST_BASE_LENGTH = 30;

	/**
	 * Minimum passed to Utils.getOriginDivideForGraph when scaling the temperature graph.
	 */
	private static final int GRAPH_TEMP_DIVIDE_MIN = 10;
	
	private NationalDetailFragment mParentFragment;
	
	private GraphLayerScrollView mListScrollView;
	/**
	 * Two background colors that alternate between day headers.
	 */
	private int[] mListScrollBgColorTable;

	/**
	 * Points and labels saved by createGraph for the deferred layout callback that draws them.
	 */
	private int[] mGraphPoints;
	private String[] mGraphTexts;
	private int mGraphPointSize;
	private int mGraphColor;
	private float mGraphThickness;
	private float mGraphTextSize;
	private float mGraphTextMargin;
	
	private String mSimpleTempUnitText;
	private String mRainText;
	private String mHourText;

	/**
	 * Root view while it exists and null after onDestroyView; the layout callbacks check it before
	 * touching views.
	 */
	private View mBgView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View result = inflater.inflate(R.layout.national_detail_main, null);
		mBgView = result;
		mParentFragment = (NationalDetailFragment)getParentFragment();

		Resources resources = getResources();
		mSimpleTempUnitText = resources.getString(R.string.unit_simple_temp);
		mRainText = resources.getString(R.string.national_detail_main_rain);
		mHourText = resources.getString(R.string.time_hour);
		
		mGraphPointSize = (int)resources.getDimension(R.dimen.graph_pointsize);
		mGraphColor = resources.getColor(R.color.graph_darkgray);
		mGraphThickness = resources.getDimension(R.dimen.graph_thickness);
		mGraphTextSize = resources.getDimension(R.dimen.time_graph_textsize);
		mGraphTextMargin = resources.getDimension(R.dimen.time_graph_textmargin);

		mListScrollBgColorTable = new int[]{resources.getColor(R.color.listscroll_nd_bg), resources.getColor(R.color.listscroll_nd_bg_1)};
		
		// First-layer items use the day layout, second-layer items the time item layout, and
		// R.id.ItemsLayout is the container inside a day header that the graph position is
		// measured from.
		GraphLayerScrollView scrollView = (GraphLayerScrollView)result.findViewById(R.id.ListScrollView);
		scrollView.setSubLayoutIds(R.layout.national_time_day, 
				R.id.ItemsLayout,
				R.layout.national_time_item);
		mListScrollView = scrollView;
		
		setListener(result);

		return result;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		mBgView = null;
	}
	
	/**
	 * Reacts only to RESULT_TYPE_ALL and RESULT_TYPE_DETAIL. Each field is written only when its
	 * value exists, so missing data keeps the previous text or image, while the hourly list is
	 * always rebuilt from scratch.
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

		if (type == WeatherDatas.RESULT_TYPE_ALL || type == WeatherDatas.RESULT_TYPE_DETAIL) {
			int mapType = WeatherDatas.MAP_TYPE_DETAIL;
			String data = weatherDatas.getDate(mapType, "Now", "date", false, true, true);
			if (data != null) {
				TextView textView = (TextView)rootView.findViewById(R.id.DateTextView);
				textView.setText(data);
			}
			
			// The update hour from Info/Time selects the icon variant for the current weather
			// code.
			int hour = weatherDatas.getHour(mapType, "Info", "Time");
			int resourceId = weatherDatas.getImageId(mapType, "Now", "code", ImageIds.TYPE_OMG_WB_B_386X326, hour);
			// A negative id means no image was found, so the old image stays.
			if (resourceId >= 0) {
				ImageView imageView = (ImageView)rootView.findViewById(R.id.WeatherImageView);
				imageView.setImageResource(resourceId);
			}
			
			data = weatherDatas.getTemp(mapType, "Now", "n_t");
			if (data != null) {
				TextView textView = (TextView)rootView.findViewById(R.id.TempTextView);
				textView.setText(data + weatherDatas.getTempUnit());
			}
			
			data = weatherDatas.getData(mapType, "Now", "n_rain");
			if (data != null) {
				TextView textView = (TextView)rootView.findViewById(R.id.RainTextView);
				textView.setText(mRainText + " " + data);
			}
			
			setListScrollView(weatherDatas);
		}
	}
	
    private void setListener(View rootView) {
        View button = rootView.findViewById(R.id.NowButton);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	getSearchLocation().start(4, true);
            }
        });
        button = rootView.findViewById(R.id.ChangeButton);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Closes both the detail and list views through the hosting pager fragment.
            	mParentFragment.backToMain();
            }
        });
    }
    
    /**
     * For each Time_n segment, createListDate adds a day header when the date changes, then an
     * hourly item is added with its hour, icon and temperature. The loop ends at the first segment
     * without a date. For example, if Time_1 to Time_8 have dates and Time_9 does not, index ends
     * at 8 and the graph gets 8 points.
     */
    private void setListScrollView(WeatherDatas weatherDatas) {
		GraphLayerScrollView scrollView = mListScrollView;
		// Clears the old headers and items so repeated refreshes do not append to them.
		scrollView.clear();
		
		int mapType = WeatherDatas.MAP_TYPE_DETAIL;
		
		int[] points = new int[LIST_BASE_LENGTH];
		String[] texts = new String[LIST_BASE_LENGTH];
		int index = 0;
		
		String date = "";
		
		for (int i = 1; i < LIST_BASE_LENGTH; i++) {
			String segment = "Time_" + i;
			
			// The returned date becomes the previous date for the next segment; null ends the
			// strip.
			date = createListDate(weatherDatas, segment, scrollView, date, index);
			if (date == null) {
				break;
			}

			View view = scrollView.addSecondLayerItem();

			// Hour stays 0 when date2 is missing, and that 0 is what getImageId receives.
			int hour = 0;
			String data = weatherDatas.getData(mapType, segment, "date2");
			if (data != null) {
				TextView textView = (TextView)view.findViewById(R.id.TimeTextView);
				textView.setText(data + mHourText);
				hour = Integer.parseInt(data);
			}
			
			int resourceId = weatherDatas.getImageId(mapType, segment, "code", ImageIds.TYPE_OMG_WB_75X75, hour);
			if (resourceId >= 0) {
				ImageView imageView = (ImageView)view.findViewById(R.id.WeatherImageView);
				imageView.setImageResource(resourceId);
			}
			
			data = weatherDatas.getTemp(mapType, segment, "t");
			if (data != null) {
				// A missing temperature leaves 0 as the point and a null label in that slot,
				// keeping points aligned with items.
				points[index] = Integer.parseInt(data);
				texts[index] = data + mSimpleTempUnitText;
			}
			
			index++;
		}
		
		// Arrays are cut to the filled length before graphing; with no items, no graph is added.
		if (index > 0) {
			int[] addPoints = new int[index];
			String[] addTexts = new String[index];
			System.arraycopy(points, 0, addPoints, 0, index);
			System.arraycopy(texts, 0, addTexts, 0, index);
			
			createGraph(addPoints, addTexts);
		}
	}

	/**
	 * Reads the date of segment code and adds a day header when it differs from originDate. The
	 * header background alternates by header count: the first header takes table index 1, the
	 * second index 0, and so on. Returns the date, or null when the segment has none, in which
	 * case nothing is added.
	 */
	private String createListDate(final WeatherDatas weatherDatas, final String code, final GraphLayerScrollView scrollView, final String originDate, final int count) {
		final String date = weatherDatas.getDate(WeatherDatas.MAP_TYPE_DETAIL, code, "date", true, false, true);
		if (date != null) {
			// a new day header is added only when the date changes
			if (!originDate.equals(date)) {
				View view = scrollView.addFirstLayerItem();
				view.setBackgroundColor(mListScrollBgColorTable[scrollView.getFirstLayerItemCount() % 2]);
				TextView textView = (TextView)view.findViewById(R.id.DateTextView);
				Utils.setTextForSize(textView, date, 0, 2, 1.1f);
				
				// count is the number of hourly items already added. A value of 1 means the first
				// day held exactly one item, so its header text is cut to its first two
				// characters.
				if (count == 1) {
					view = scrollView.getFirstLayerItem(0);
					textView = (TextView)view.findViewById(R.id.DateTextView);
					String dateFirst = textView.getText().toString().substring(0, 2);
					Utils.setTextForSize(textView, dateFirst, 0, 2, 1.1f);
				}
			}
		}
		
		return date;
	}
	
	/**
	 * Saves points and texts, then waits for layout, because the graph's top and height depend on
	 * measured positions of the first header and the first hourly item.
	 */
	private void createGraph(int[] points, String[] texts) {
		mGraphPoints = points;
		mGraphTexts = texts;

		mListScrollView.getLayout().getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
			
					@Override
					public void onGlobalLayout() {
						final View rootView = mBgView;
						if (rootView != null) {
							final GraphLayerScrollView scrollView = mListScrollView;
							
							View itemsView = scrollView.getFirstLayerItem(0).findViewById(R.id.ItemsLayout);
							View imageView = scrollView.getSecondLayerItem(0, 0).findViewById(R.id.WeatherImageView);

							// The graph starts below the first item's icon. For example, an items
							// layout top of 40 plus an icon bottom of 120 gives 160; with a scroll
							// view height of 500 and a point size of 10, the graph gets 330 pixels
							// of height.
							int sectionTop = itemsView.getTop() + imageView.getBottom();
							GraphView graphView = scrollView.addGraphView(sectionTop, scrollView.getHeight() - sectionTop - mGraphPointSize);
							graphView.setPointType(R.drawable.point_darkgray, mGraphPointSize);
							graphView.setLineType(mGraphColor, mGraphThickness);
							graphView.setTextType(mGraphTextSize, Color.BLACK, false, mGraphTextMargin);
							
							// Removed after its first run so the graph view is added only once;
							// the drawing listener is registered only after this point.
							finishOnGlobalLayout(this, scrollView.getLayout());
							
							scrollView.getViewTreeObserver().addOnGlobalLayoutListener(
									new ViewTreeObserver.OnGlobalLayoutListener() {
										@Override
										public void onGlobalLayout() {
											final View rootView = mBgView;
											if (rootView != null) {
												final int[] points = mGraphPoints;
												// origins supplies the two values passed after the
												// step of 1 to setPoints, computed from the
												// temperatures with GRAPH_TEMP_DIVIDE_MIN as
												// minimum.
												final int[] origins = Utils.getOriginDivideForGraph(points, GRAPH_TEMP_DIVIDE_MIN);
												final GraphView graphView = mListScrollView.getGraphView(0);

												graphView.setPoints(points, mGraphTexts, 1, origins[0], origins[1]);
												graphView.draw();
												
												// Removes itself after drawing once.
												finishOnGlobalLayout(this, graphView);
											}
											
										}
										
									});
						}
					}
		});
	}

	/**
	 * Removes the listener from the layout's observer. Below API 16 only the older name
	 * removeGlobalOnLayoutListener exists, so the method picks by SDK level.
	 */
	private void finishOnGlobalLayout(ViewTreeObserver.OnGlobalLayoutListener listener, View layout) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			layout.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
		} else {
			layout.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
		}
	}

}
