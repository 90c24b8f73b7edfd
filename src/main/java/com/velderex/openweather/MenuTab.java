/*
 * Ties five tab buttons, a ViewPager and the title bar together. A button click moves the pager
 * through select, and selectButton then restyles the buttons, the title bar and the bookmark view
 * for the page shown. createFragment builds each page's fragment, picking the Location variant
 * from mLocationType and giving every fragment the shared DbAdapter and WeatherDatas.
 * setLocationType switches between the two TitleBar styles, and applyTitleBar reads the chosen
 * style each time a page is shown or the location title changes. The constructor looks up every
 * view by id, so it needs the activity's layout already set; methods going through getAdapter need
 * the pager's adapter to be a TabFragmentPagerAdapter.
 */
package com.velderex.openweather;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

public class MenuTab {
	/**
	 * Tab types double as pager positions and as indexes into mButtons and mTitleTable, so their
	 * order must match the button id order in the constructor.
	 */
	public static final int TIME = 0;
	public static final int WEEK = 1;
	public static final int LOCATION = 2;
	public static final int NATIONAL = 3;
	public static final int TRAVEL = 4;
	public static final int LENGTH_TYPE = 5;
	/**
	 * Location page variants; createFragment builds the Location fragment from whichever is in
	 * mLocationType.
	 */
	public static final int LOCATION_A = 0;
	public static final int LOCATION_B = 1;
	public static final int LOCATION_C = 2;
	/**
	 * Indexes into mTitleBars.
	 */
	public static final int TITLEBAR_A = 0;
	public static final int TITLEBAR_B = 1;
	public static final int LENGTH_TITLEBAR = 2;
	private MainActivity mMainActivity;
	private TabButton[] mButtons;
	private ViewPager mViewPager;
	private WeatherDatas mWeatherData;
	private SearchLocation mSearchLocation;
	private int mLocationType;
	/**
	 * Set only by setLocationType: TITLEBAR_B for LOCATION_B, TITLEBAR_A otherwise.
	 */
	private int mTitleBarType;
	private DbAdapter mDbAdapter;
	private View mTitleLayout;
	private TextView mTitleTextView;
	/**
	 * Shown under the title only while the Location page is current.
	 */
	private String mSubTitle;
	private TextView mSubTextView;
	private ImageButton mListButton;
	private ImageButton mRefreshButton;
	private ImageButton mCameraButton;
	private ImageButton mSettingButton;
	/**
	 * Loaded from a string array indexed by tab type; setLocationTitleBar overwrites the Location
	 * entry at runtime.
	 */
	private String[] mTitleTable;
	private BookmarkView mBookmarkView;
	private TitleBar[] mTitleBars;
	
	public MenuTab(Activity activity, WeatherDatas weatherdata, SearchLocation searchlocation, DbAdapter dbAdapter) {
		Resources resources = activity.getResources();
		mMainActivity = (MainActivity)activity;
		// Button i gets type i, so this order defines which tab each button opens.
		int[] ids = {
				R.id.TimeButton, R.id.WeekButton,
				R.id.LocationButton, R.id.NationalButton,
				R.id.TravelButton
		};
		int i, num = ids.length;
		TabButton button;
		mButtons = new TabButton[num];
		for (i=0; i<num; i++) {
			button = (TabButton)activity.findViewById(ids[i]);
			setListener(button, i);
			mButtons[i] = button;
		}
		// Must run before any applyTitleBar call, because it fills mTitleTable and mTitleBars.
		createTitleBar(resources);
		mViewPager = (ViewPager)activity.findViewById(R.id.TabViewPager);
		mTitleLayout = activity.findViewById(R.id.TitleLayout);
		mTitleTextView = (TextView)activity.findViewById(R.id.TitleTextView);
		// A TextView scrolls a marquee only while selected, so this matters if the layout uses
		// marquee ellipsizing.
		mTitleTextView.setSelected(true);
		mBookmarkView = (BookmarkView)activity.findViewById(R.id.BookmarkView);
		mSubTextView = (TextView)activity.findViewById(R.id.SubTextView);
		mListButton = (ImageButton)activity.findViewById(R.id.ListButton);
		mRefreshButton = (ImageButton)activity.findViewById(R.id.RefreshButton);
		mCameraButton = (ImageButton)activity.findViewById(R.id.CameraButton);
		mSettingButton = (ImageButton)activity.findViewById(R.id.SettingButton);
		mWeatherData = weatherdata;
		mSearchLocation = searchlocation;
		mLocationType = LOCATION_A;
		mTitleBarType = TITLEBAR_A;
		mDbAdapter = dbAdapter;
	}
	
	private void setListener(final TabButton button, final int type) {
		// The type is kept as a string tag and parsed back to an int in onClick.
		button.setTag(""+type);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int currentType = Integer.parseInt(v.getTag().toString());
				// Clicking the tab that is already shown does nothing.
				if (mViewPager.getCurrentItem() != currentType) {
					select(currentType);
				}
			}
		});
	}
	
	public int getCount() {
		return mButtons.length;
	}
	
	/**
	 * Highlights only the button whose index equals type, then restyles the title bar for that
	 * page.
	 */
	public void selectButton(int type) {
		int i, num = mButtons.length;
		for (i=0; i<num; i++) {
			mButtons[i].select(i==type ? TabButton.SELECT_TRUE : TabButton.SELECT_FALSE);
		}
		applyTitleBar(type);
		// On the Location page the bookmark view is hidden while the sea sub-fragment is open and
		// shown otherwise.
		if (type == LOCATION) {
			int visibility;
			BaseFragment fragment = getAdapter().getFragment(type);
			if (fragment != null && fragment.getSubFragment(LocationFragment.FRAGMENT_SEA) != null) {
				visibility = View.GONE;
			} else {
				visibility = View.VISIBLE;
			}
			mBookmarkView.setVisibility(visibility);
		} else {
			// Of the other tabs, only TIME (0) and WEEK (1) are below NATIONAL (3), so only those
			// show the bookmark view.
			mBookmarkView.setVisibility(type < NATIONAL ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * Each fragment the adapter has created learns whether it is the page at type; positions with
	 * no fragment yet are skipped.
	 */
	public void sendSelectToFragments(int type) {
		TabFragmentPagerAdapter adapter = (TabFragmentPagerAdapter)mViewPager.getAdapter();
		int i, num = adapter.getCount();
		BaseFragment fragment;
		for (i=0; i<num; i++) {
			fragment = adapter.getFragment(i);
			if (fragment != null) {
				fragment.onSelectPosition(i == type);
			}
		}
	}

	public void select(int type) {
		// Only moves the pager, with smooth scrolling; button and title styling happen in
		// selectButton.
		mViewPager.setCurrentItem(type, true);
	}
	
	public void refresh() {
		BaseFragment baseFragment = getAdapter().getFragment(mViewPager.getCurrentItem());
		// A negative result means no sub-fragment is open, so the page refreshes itself; otherwise
		// only the open sub-fragment refreshes.
		int type = baseFragment.checkSubFragment();
		if (type < 0) {
			baseFragment.startRefresh();
		} else {
			baseFragment = baseFragment.getSubFragment(type);
			baseFragment.startRefresh();
		}
		mViewPager.getAdapter().notifyDataSetChanged();
		// The pages are recreated, so the one shown is told again that it is selected (the Time
		// tab's clock runs only then).
		sendSelectToFragments(mViewPager.getCurrentItem());
	}
	
	public void refreshDatas(int type, int areaType) {
		BaseFragment fragment = getAdapter().getFragment(type);
		// Does nothing when the page's fragment has not been created yet.
		if (fragment != null) {
			fragment.refreshDatas(fragment.getView(), areaType);
		}
	}
	
	public int getCurrentPosition() {
		return mViewPager.getCurrentItem();
	}
	
	/**
	 * 위치 타입 설정
	 * @param type
	 * @return 변경여부
	 */
	public boolean setLocationType(int type) {
		boolean result;
		// Returns true only on a real change; it neither rebuilds the Location fragment nor
		// repaints the title bar.
		if (mLocationType != type) {
			mLocationType = type;
			if (type == LOCATION_B) {
				mTitleBarType = TITLEBAR_B;
			} else {
				mTitleBarType = TITLEBAR_A;
			}
			result = true;
		} else {
			result = false;
		}
		return result;
	}
	
	public TabFragmentPagerAdapter getAdapter() {
		return (TabFragmentPagerAdapter)mViewPager.getAdapter();
	}
	
	/**
	 * Returns true only when the page had an open sub-fragment and it was closed; false when the
	 * fragment is missing or nothing is open.
	 */
	public boolean closeSubFragment(int type) {
		TabFragmentPagerAdapter adapter = getAdapter();
		BaseFragment fragment = adapter.getFragment(type);
		if (fragment != null) {
			int subType = fragment.checkSubFragment();
			if (subType >= 0) {
				fragment.closeSubFragment(subType);
				return true;
			}
		}
		return false;
	}
	
	public BaseFragment createFragment(int type) {
		BaseFragment fragment = null;
		switch (type) {
		case TIME:
			fragment = new TimeFragment();
			break;
		case WEEK:
			fragment = new WeekFragment();
			break;
		case LOCATION:
			// All three variants are cast to LocationFragment below, which is how each gets the DB
			// adapter and bookmark view.
			switch (mLocationType) {
			case LOCATION_A:
				fragment = new LocationAFragment();
				break;
			case LOCATION_B:
				fragment = new LocationBFragment();
				break;
			case LOCATION_C:
				fragment = new LocationCFragment();
				break;
			}
			LocationFragment locationFragment = (LocationFragment)fragment;
			locationFragment.setDbAdapter(mDbAdapter);
			locationFragment.setBookmarkView(mBookmarkView);
			break;
		case NATIONAL:
			fragment = new NationalFragment();
			fragment.setSearchLocation(mSearchLocation);
			break;
		case TRAVEL:
			fragment = new TravelFragment();
			break;
		}
		// Shared setup for every tab type, after any per-type setup.
		fragment.setDbAdapter(mDbAdapter);
		fragment.setWeatherDatas(mWeatherData);
		return fragment;
	}
	
	private void createTitleBar(Resources resources) {
		mTitleTable = resources.getStringArray(R.array.menu_title);
		TitleBar titleBarA = new TitleBar(), titleBarB;
		mTitleBars = new TitleBar[LENGTH_TITLEBAR];
		titleBarA.mTextColor = resources.getColor(R.color.titlebar_text);
		titleBarA.mSubTextColor = resources.getColor(R.color.titlebar_sub);
		titleBarA.mListIconId = R.drawable.btn_top_list;
		titleBarA.mRefreshIconId = R.drawable.btn_top_refresh;
		titleBarA.mCameraIconId = R.drawable.btn_top_camera;
		titleBarA.mSettingIconId = R.drawable.btn_top_setting;
		// -1 marks "no background"; applyTitleBar then makes the title layout transparent.
		titleBarA.mBackgroundId = -1;
		mTitleBars[TITLEBAR_A] = titleBarA;
		// Style B differs from A in its colours and alternate icon set, and has a background
		// drawable.
		titleBarB = new TitleBar();
		titleBarB.mTextColor = resources.getColor(R.color.titlebar_text_1);
		titleBarB.mSubTextColor = resources.getColor(R.color.titlebar_sub_1);
		titleBarB.mListIconId = R.drawable.btn_top_list2;
		titleBarB.mRefreshIconId = R.drawable.btn_top_refresh2;
		titleBarB.mCameraIconId = R.drawable.btn_top_camera2;
		titleBarB.mSettingIconId = R.drawable.btn_top_setting2;
		titleBarB.mBackgroundId = R.drawable.bg_top;
		mTitleBars[TITLEBAR_B] = titleBarB;
	}
	
	private void applyTitleBar(int type) {
		// The style comes from mTitleBarType, not from the page type, so every page uses the
		// current location-based style.
		TitleBar titleBar = mTitleBars[mTitleBarType];
		if (titleBar.mBackgroundId == -1) {
			mTitleLayout.setBackgroundColor(Color.TRANSPARENT);
		} else {
			mTitleLayout.setBackgroundResource(titleBar.mBackgroundId);
		}
		mTitleTextView.setText(mTitleTable[type]);
		mTitleTextView.setTextColor(titleBar.mTextColor);
		// The subtitle row appears only on the Location page; on other pages it is GONE and takes
		// no space.
		if (type == LOCATION) {
			mSubTextView.setText(mSubTitle);
			mSubTextView.setTextColor(titleBar.mSubTextColor);
			mSubTextView.setVisibility(View.VISIBLE);
		} else {
			mSubTextView.setVisibility(View.GONE);
		}
		mListButton.setImageResource(titleBar.mListIconId);
		mRefreshButton.setImageResource(titleBar.mRefreshIconId);
		mCameraButton.setImageResource(titleBar.mCameraIconId);
		mSettingButton.setImageResource(titleBar.mSettingIconId);
	}
	
	public void setLocationTitleBar(String title, String subTitle) {
		// Stores the title in the shared table so later visits to the Location page show it, then
		// repaints whatever page is current.
		mTitleTable[LOCATION] = title;
		mSubTitle = subTitle;
		refreshTitleBar();
	}
	
	public void refreshTitleBar() {
		applyTitleBar(mViewPager.getCurrentItem());
	}
	
	/**
	 * One title bar style: text colours plus drawable ids for the background and the four buttons.
	 */
	public class TitleBar {
		public int mTextColor;
		public int mSubTextColor;
		public int mListIconId;
		public int mRefreshIconId;
		public int mCameraIconId;
		public int mSettingIconId;
		public int mBackgroundId;
	}
}
