package com.velderex.openweather;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;

/**
 * A 6x7 month grid starting on the Sunday of the week containing the 1st. Months are 0-based, and
 * days outside the month fill the remaining cells.
 */
public class CalendarView extends LinearLayout {
    
    /**
     * Six rows cover any month: a 31-day month starting on Saturday spans six weeks.
     */
    private static final int ROW_COUNT = 6;
    
    private static final int COLUMN_COUNT = 7;
    
    private static final int ID_NULL = -1;
    
    private int mTopHeight, mSelectId, mItemMargin;
    
    private float mTextSize;
    
    private int mTextColor, mOtherTextColor, mSelectTextColor;
    
    private TextView mYearMonthTextView;
    
    private int mYear, mMonth, mDay;
    
    private TextView[] mDayTextViewTable;
    
    private SelectListener mSelectListener;
    
    /**
     * The date passed to setContents, kept for highlighting; mYear and mMonth move with prev/next
     * navigation.
     */
    private int mSrcYear, mSrcMonth, mSrcDay;
    
    public interface SelectListener {

	/**
	 * Call back listener.
	 * @param year is the year.
	 * @param month is the month.
	 * @param day is the date. 
	 * @param week is the day of week.
	 * Week  1 -> 일요일, 2 -> 월, 3 -> 화, 4 -> 수, 5 -> 목, 6 -> 금, 7 -> 토 */
	public void onSelect(int year, int month, int day, int week);
    }
    
    /**
     * Constructor.
     * @param context is the activity context.
     */
    public CalendarView(Context context) {
	super(context);
	
	// initialize layout
	initialize(context);
    }
    
    /**
     * Constructor.
     * @param context is the activity context.
     * @param attrs is the style attribute set.
     */
    public CalendarView(Context context, AttributeSet attrs) {
    	// setTypes must run before initialize, which reads mTopHeight, mTextSize and mItemMargin.
    	// With the one-argument constructor these stay 0.
    	super(context, attrs);
    	
    	// get attributes
    	setTypes(context, attrs);
    	
    	// initialize layout
    	initialize(context);
    }
    
    /**
     * Initialize layout.
     * @param context is the activity context.
     */
    private void initialize(Context context) {
	
    	// vertical orientation
	setOrientation(LinearLayout.VERTICAL);

	// create top layout(year, month)
	View view = inflate(context, R.layout.calendar_top, null);
	
	LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, mTopHeight);
	view.setLayoutParams(param);
	
	mYearMonthTextView = (TextView)view.findViewById(R.id.YearMonthTextView);
	setListener(view);
	
	addView(view);
	
	// create data table
	mDayTextViewTable = new TextView[ROW_COUNT*COLUMN_COUNT];
	
	// create weeks
	int index = 0;
	for (int w=0; w<ROW_COUNT; w++) {
	    param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f);
	    
	    LinearLayout layout = new LinearLayout(context);
	    layout.setLayoutParams(param);
	    
	    // create days
	    for (int d=0; d<COLUMN_COUNT; d++) {
		TextView textview = new TextView(context);
		param = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
		param.setMargins(mItemMargin, mItemMargin, mItemMargin, mItemMargin);
		textview.setLayoutParams(param);
		textview.setGravity(Gravity.CENTER);
		textview.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
		
		textview.setOnClickListener(new OnClickListener() {
		    
		    @Override
		    public void onClick(View v) {
			// tag holds "year,month,week"
			String[] value = ((String)v.getTag()).split(",");
			// The day comes from the cell text; year, 0-based month and weekday come from the tag.
			// setContents and the select listener must be set before a cell is tapped.
			mSelectListener.onSelect(Integer.parseInt(value[0]), Integer.parseInt(value[1]), Integer.parseInt(((TextView)v).getText().toString()), Integer.parseInt(value[2]));
		    }
		});
		
		layout.addView(textview);
		
		// set textview to table
		mDayTextViewTable[index++] = textview;
	    }
	    
	    addView(layout);
	}
    }
    
    /**
     * get custome style attributes.
     * @param context is the activity context.
     * @param attrs is the style attribute set.
     */
    private void setTypes(Context context, AttributeSet attrs) {
	TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CalendarView);
	
	// Attribute indices must match positions in the CalendarView styleable array.
	mTopHeight = (int)typedArray.getDimension(R.styleable.CalendarView_calendarTopHeight, 0f);
	
	mTextSize = typedArray.getDimension(R.styleable.CalendarView_calendarTextSize, 10f);
	
	mTextColor = typedArray.getColor(R.styleable.CalendarView_calendarTextColor, Color.BLACK);
	
	mOtherTextColor = typedArray.getColor(R.styleable.CalendarView_calendarOtherTextColor, Color.BLACK);
	
	// ID_NULL means no selection drawable; the chosen date is then neither highlighted nor are
	// backgrounds reset.
	mSelectId = typedArray.getResourceId(R.styleable.CalendarView_calendarSelectBackground, ID_NULL);
	
	mSelectTextColor = typedArray.getColor(R.styleable.CalendarView_calendarSelectTextColor, Color.BLACK);
	
	mItemMargin = (int)typedArray.getDimension(R.styleable.CalendarView_calendarItemMargin, 0f);
    }
    
    /**
     * Set listeners.
     * @param view is the TopBar's view.
     */
    private void setListener(View view) {
	
	// 이전 달 버튼 리스너
	view.findViewById(R.id.PrevButton).setOnClickListener(new OnClickListener() {
	    
	    @Override
	    public void onClick(View v) {
		changeYearMonth(-1);
	    }
	});
	
	// 다음 달 버튼 리스너
	view.findViewById(R.id.NextButton).setOnClickListener(new OnClickListener() {
	    
	    @Override
	    public void onClick(View v) {
		changeYearMonth(1);
	    }
	});
    }

    public void setOnSelectListener(SelectListener listener) {
	mSelectListener = listener;
    }
    
    /**
     * Call while changing year and month.
     * @param sign is -1 if last month, else is 1 if next month.
     */
    private void changeYearMonth(int sign) {
	addMonth(sign);
	setYearMonth(mYear, mMonth);
	setDays(mYear, mMonth);
    }
    
    /**
     * Set target date.
     * @param year is the year.
     * @param month is the month.
     * @param day is the date.
     */
    public void setContents(int year, int month, int day) {
	mYear = year;
	mMonth = month;
	mDay = day;
	
	mSrcYear = year;
	mSrcMonth = month;
	mSrcDay = day;
	
	setYearMonth(year, month);
	setDays(year, month);
    }
    
    /**
     * Calculate month.
     * @param month is changing add number.
     */
    private void addMonth(int month) {
	// Wraps one year for the ±1 steps changeYearMonth passes: month 0 plus -1 gives 11 of the
	// previous year.
	mMonth += month;
	if (mMonth < Calendar.JANUARY) {
	    mMonth = Calendar.DECEMBER;
	    mYear--;
	} else if (mMonth > Calendar.DECEMBER) {
	    mMonth = Calendar.JANUARY;
	    mYear++;
	}
    }
    
    /**
     * Set top bar(year, month).
     * @param year is the year.
     * @param month is the month.
     */
    private void setYearMonth(int year, int month) {
	// Displayed 1-based: internal month 2 is shown as 3.
	mYearMonthTextView.setText(year+"."+Utils.getTextForTwoNumber(month+1));
    }
    
    /**
     * Set days.
     * @param year is the year.
     * @param month is the month.
     */
    private void setDays(int year, int month) {
	Calendar calendar = Calendar.getInstance();
	calendar.set(year, month, 1);
	
	// 첫날의 요일로 이전달의 첫번째 날짜 설정
	int week = calendar.get(Calendar.DAY_OF_WEEK);
	// DAY_OF_WEEK is 1 for Sunday, so stepping back week-1 days reaches the row's Sunday. If the
	// 1st is a Wednesday (4), the grid starts 3 days earlier.
	if (week > Calendar.SUNDAY) {
	    calendar.add(Calendar.DAY_OF_MONTH, -week + 1);
	}
	
	// 42일 정보 설정
	for (int i=0, len=COLUMN_COUNT*ROW_COUNT; i<len; i++) {
	    int targetYear = calendar.get(Calendar.YEAR);
	    int targetMonth = calendar.get(Calendar.MONTH);
	    int targetDay = calendar.get(Calendar.DATE);
	    int targetWeek = calendar.get(Calendar.DAY_OF_WEEK);
	    
	    TextView textview = mDayTextViewTable[i];
	    textview.setTextColor(targetMonth ==  month ? mTextColor : mOtherTextColor);
	    textview.setText(targetDay+"");
	    // Tag format is "year,month,week", with a 0-based month and weekday 1 for Sunday to 7 for
	    // Saturday; onClick parses it in that order.
	    textview.setTag(targetYear+","+targetMonth+","+targetWeek);
	    
	    // Cells are reused across months, so every non-selected cell's background is cleared
	    // again.
	    if (mSelectId != ID_NULL) {
		if (targetYear == mSrcYear && targetMonth == mSrcMonth && targetDay == mSrcDay) {
		    textview.setTextColor(mSelectTextColor);
		    textview.setBackgroundResource(mSelectId);
		} else {
		    textview.setBackgroundColor(Color.TRANSPARENT);
		}
	    }
	    
	    calendar.add(Calendar.DATE, 1);
	}	
    }
}
