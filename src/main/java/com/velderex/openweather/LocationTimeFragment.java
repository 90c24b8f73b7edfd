/*
 * Shows one block of four daily forecast points as dawn, morning, noon and night icons plus a
 * temperature graph. The arguments choose which block is shown and the page size. The data is
 * drawn after the first layout pass through a global layout listener, and again whenever
 * refreshDatas is called. mBgView is cleared in onDestroyView, so a late layout callback does
 * nothing.
 */
package com.velderex.openweather;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class LocationTimeFragment extends BaseFragment {
    public static final String KEY_POSITION = "Position";
    public static final String KEY_WIDTH = "Width";
    /**
     * Callers must put the height under this exact key string, or the page gets a height of 0.
     */
    public static final String KEY_HEIGHT = "Heigth";

    private static final int GRAPH_TEMP_DIVIDE_MIN = 10;
    /**
     * The point at this index uses the night icon set.
     */
    private static final int NIGHT_INDEX = 3;
    /**
     * Both the number of points per page and the stride between page positions.
     */
    private static final int POINT_LENGTH = 4;
    
    private View mBgView;
    private int mStartIndex;

    private String mTempUnitText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View bgview = inflater.inflate(R.layout.location_time, null);

        mTempUnitText = getResources().getString(R.string.unit_simple_temp);

        mBgView = bgview;

        Bundle arguments = getArguments();
        if (arguments != null) {
            // Each position covers four Daily entries, counted from 1. Position 0 reads Daily_1 to
            // Daily_4, and position 2 gives 2*4+1 = 9, so it reads Daily_9 to Daily_12. Without
            // arguments the start stays 0, and Daily_0 to Daily_3 are read.
            mStartIndex = arguments.getInt(KEY_POSITION) * POINT_LENGTH + 1;
            // The layout was inflated without a parent, so its size comes only from these params.
            bgview.setLayoutParams(new LinearLayout.LayoutParams(arguments.getInt(KEY_WIDTH), arguments.getInt(KEY_HEIGHT)));
        }

        initLayout(bgview);

        return bgview;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mBgView = null;
    }

    private void setGraph(View bgview, int[] points, String[] texts) {
        int[] od = Utils.getOriginDivideForGraph(points, GRAPH_TEMP_DIVIDE_MIN);

        GraphView graphView = (GraphView)bgview.findViewById(R.id.GraphView);
        graphView.setPoints(points, texts, 1, od[0], od[1]);
        graphView.draw();
    }

    private void initLayout(View bgview) {
        bgview.getViewTreeObserver().addOnGlobalLayoutListener(
            new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressWarnings("deprecation")
                @SuppressLint("NewApi")
                @Override
                public void onGlobalLayout() {
                    // Refresh once after the first layout pass, unless the view is already destroyed
                    if (mBgView != null) {
                        // Uses mBgView, which the check above proved non-null.
                        refreshDatas(mBgView, WeatherDatas.RESULT_TYPE_ALL);
                        // removeOnGlobalLayoutListener exists only from API 16, so on older
                        // versions the listener stays and refreshes again on each layout pass.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            mBgView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    }
                }
            }
        );
    }

    @Override
    public void refreshDatas(View bgview, int type) {
        if (bgview != null) {
            WeatherDatas datas = getWeatherDatas();
            if (datas != null) {
                // The order matches index 0 to 3, which the key, the icon type and the low/high
                // choice below also follow.
                int[] iconIds = new int[] {R.id.DawnImageView, R.id.MorningImageView, R.id.NoonImageView, R.id.NightImageView};
                int[] points = new int[POINT_LENGTH];
                String[] texts = new String[POINT_LENGTH];
                for (int index = 0; index < POINT_LENGTH; index++) {
                    String key = "Daily_" + (mStartIndex + index);
                    // A negative id means no image, and that icon keeps what it showed.
                    int imageId = datas.getImageId(WeatherDatas.MAP_TYPE_MAIN, key, "code", (index == NIGHT_INDEX) ? ImageIds.TYPE_OMG_WB_386X326_NIGHT : ImageIds.TYPE_OMG_WB_386X326);
                    if (imageId >= 0) {
                        ((ImageView)bgview.findViewById(iconIds[index])).setImageResource(imageId);
                    }

                    // POINT_LENGTH/2 is 2, so index 0 and 1 read t_low and index 2 and 3 read
                    // t_high.
                    String data = datas.getData(WeatherDatas.MAP_TYPE_MAIN, key, (index < (POINT_LENGTH / 2)) ? "t_low" : "t_high");
                    if (data != null) {
                        // Integer.parseInt throws NumberFormatException on text that is not an
                        // integer. A missing value leaves the point at 0 and its text null.
                        points[index] = Integer.parseInt(data);
                        texts[index] = data + mTempUnitText;
                    }
                }

                // The graph is redrawn with all four points, even when some values were missing.
                setGraph(bgview, points, texts);
            }
        }
    }
}
