/*
 * Shows a map with twelve city markers, each placed at a percentage position over a map image and
 * filled with a weather icon and temperature for the selected tab (now, today AM or PM, tomorrow
 * AM or PM). onCreateView inflates the layout, loads the item code table and wires the tab and
 * refresh buttons. Marker placement waits for the first global layout pass, after which
 * refreshDatas fills the markers. Tapping a marker adds a NationalListFragment child, and the list
 * can ask this fragment to add a NationalDetailFragment, which hides the list and makes the map
 * contents invisible. refreshDatas also forwards every refresh to whichever child fragments are
 * present.
 */
package com.velderex.openweather;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class NationalFragment extends BaseFragment {
	
	/**
	 * Slot indexes for createSubFragments, getSubFragment and setSubFragment; LENGTH_FRAGMENT is
	 * the number of slots.
	 */
	public static final int FRAGMENT_LIST = 0;
	public static final int FRAGMENT_DETAIL = 1;
	private static final int LENGTH_FRAGMENT = 2;

	/**
	 * Tab positions are indexes into mTabButton, in the button id order used in setListener, and
	 * are the cases tested by checkDateState. DAILY_BASE_LENGTH bounds the Daily1 to Daily4 keys
	 * scanned by getItemSubKeys.
	 */
	public static final int TAB_NOW = 0;
	public static final int TAB_TODAY_AM = 1;
	public static final int TAB_TODAY_PM = 2;
	public static final int TAB_TOMORROW_AM = 3;
	public static final int TAB_TOMORROW_PM = 4;
	public static final int DAILY_BASE_LENGTH = 5;
	
	private TabButton[] mTabButton;
	/**
	 * Index i of both tables belongs to marker i. Each code entry is a comma-separated key list
	 * split by getItemCodeKey, and the titles are filled in setItemLayout.
	 */
	private String[] mItemCodeTable;
	private String[] mItemTitleTable;
	/**
	 * A value of -1 means no tab is selected yet.
	 */
	private int mTabPosition;
	private View mBgView;
	private View mContentsLayout;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View bgview= inflater.inflate(R.layout.national, null);
		mBgView = bgview;
		
		// The table needs at least twelve entries, because refreshDatas and setItemLayout index it
		// for each of the twelve markers.
		mItemCodeTable = getResources().getStringArray(R.array.national_item_code);
		mContentsLayout = bgview.findViewById(R.id.ContentsLayout);
		createSubFragments(LENGTH_FRAGMENT);

		// Starting at -1 keeps selectTab(TAB_NOW) from being skipped by its same-position check.
		mTabPosition = -1;
		setListener(bgview);
		// selectTab refreshes at once. The layout listener registered here positions the markers
		// later and refreshes again.
		initLayout();
		selectTab(TAB_NOW);
		
		return bgview;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		// With mBgView cleared, a layout callback that is still pending does nothing.
		mBgView = null;
	}

	@Override
	public void refreshDatas(View bgview, int type) {
		
		if (bgview == null) return;
		WeatherDatas wd = getWeatherDatas();
		if (wd == null) return;
		
		// Map widgets change only for ALL or MAP results. The child refreshes below run for any
		// type.
		if (type == WeatherDatas.RESULT_TYPE_ALL || type == WeatherDatas.RESULT_TYPE_MAP) {
			// The time and hour come from the first city's keys, and that one hour picks the icon
			// for every marker.
			String[] keys = getItemCodeKey(0);
			String data = wd.getDateTime(WeatherDatas.MAP_TYPE_MAP, keys, "Info", "Time");
			if (data != null) ((TextView)bgview.findViewById(R.id.RefreshDateTimeTextView)).setText(data);
			
			int hour = wd.getHour(WeatherDatas.MAP_TYPE_MAP, keys, "Info", "Time");
			// The image and text id arrays run parallel to each other and to the mItemCodeTable
			// indexes.
			int[] imageids = new int[] { R.id.IncheonImageView, R.id.SeoulImageView, R.id.ChuncheonImageView, R.id.GangneungImageView, R.id.UlleungImageView, 
					R.id.DaejeonImageView, R.id.CheongjuImageView, R.id.DaeguImageView, R.id.GwangjuImageView, R.id.JeonjuImageView, R.id.BusanImageView, R.id.JejuImageView };
			int[] textids = new int[] { R.id.IncheonTextView, R.id.SeoulTextView, R.id.ChuncheonTextView, R.id.GangneungTextView, R.id.UlleungTextView, 
					R.id.DaejeonTextView, R.id.CheongjuTextView, R.id.DaeguTextView, R.id.GwangjuTextView, R.id.JeonjuTextView, R.id.BusanTextView, R.id.JejuTextView };
			for (int i=0, length=imageids.length; i<length; i++) {
				keys = getItemCodeKey(i);
				String[] tabkeys = getItemSubKeys(wd, keys, mTabPosition);
				// When no section matches the tab, the marker is blanked so values from the
				// previous tab do not linger.
				if (tabkeys == null) {
					((ImageView)bgview.findViewById(imageids[i])).setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
					((TextView)bgview.findViewById(textids[i])).setText("");
				} else {
					// tabkeys[0] is the section, "Now" or "DailyN". A negative id leaves the
					// previous image in place.
					int id = wd.getImageId(WeatherDatas.MAP_TYPE_MAP, keys, tabkeys[0], "code", ImageIds.TYPE_OMG_WB_386X326, hour);
					if (id >= 0) ((ImageView)bgview.findViewById(imageids[i])).setImageResource(id);
					
					// tabkeys[1] is the temperature field, n_t for Now and ta for daily sections.
					// The unit is appended to the value.
					data = wd.getTemp(WeatherDatas.MAP_TYPE_MAP, keys, tabkeys[0], tabkeys[1]);
					if (data != null) ((TextView)bgview.findViewById(textids[i])).setText(data+wd.getTempUnit());
				}
			}
		}
		
		BaseFragment fragment = getSubFragment(FRAGMENT_LIST);
		if (fragment != null) fragment.refreshDatas(fragment.getView(), type);
		fragment = getSubFragment(FRAGMENT_DETAIL);
		if (fragment != null) fragment.refreshDatas(fragment.getView(), type);
	}
	
	@Override
	protected void onSelectPosition(boolean select) {
		super.onSelectPosition(select);
		
		if (select) {
			WeatherDatas wd = getWeatherDatas();
			// Parsing starts only when checkData reports no map data and checkNetworkConnecting
			// returns false.
			if (!wd.checkData(WeatherDatas.MAP_TYPE_MAP) && !wd.checkNetworkConnecting()) {
				startRefresh();
			}
		}
	}

	@Override
	public void startRefresh() {
		getWeatherDatas().startParsing("Map_all.xml", WeatherDatas.RESULT_TYPE_MAP, true);
	}

	private void setListener(View bgview) {
		
		View view = bgview.findViewById(R.id.RefreshButton);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startRefresh();
			}
		});
		
		int[] ids = new int[] { R.id.NowButton, R.id.TodayAmButton, R.id.TodayPmButton, R.id.TomorrowAmButton, R.id.TomorrowPmButton };
		mTabButton = new TabButton[ids.length];
		for (int i=0, length=ids.length; i<length; i++) {
			TabButton button = (TabButton)bgview.findViewById(ids[i]);
			// The tag holds the index as a string, so a single listener shape can parse it back
			// into the tab position.
			button.setTag(""+i);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selectTab(Integer.parseInt(v.getTag().toString()));
				}
			});
			mTabButton[i] = button;
		}
	}
	
	private void selectTab(int position) {
		
		// Tapping the tab that is already selected does nothing.
		if (position == mTabPosition) return;
		
		for (int i=0, length=mTabButton.length; i<length; i++) {
			mTabButton[i].select(i == position ? 1 : 0);
		}
		mTabPosition = position;
		refreshDatas(mBgView, WeatherDatas.RESULT_TYPE_ALL);
	}
	
	private String[] getItemSubKeys(WeatherDatas wd, String[] keys, int position) {
		
		// The Now tab always maps to the Now section. The daily tabs take the first of Daily1 to
		// Daily4 whose date state matches. For example, TAB_TODAY_PM picks the first section whose
		// state is {0,1}, and null means no section matched.
		if (position == TAB_NOW) {
			return new String[] { "Now", "n_t" };

		} else {
			for (int i=1; i<DAILY_BASE_LENGTH; i++) {
				String key = "Daily"+i;
				int[] state = wd.getDateState(WeatherDatas.MAP_TYPE_MAP, keys, key, "date");
				if (state != null) {
					if (checkDateState(position, state)) {
						return new String[] { key, "ta" };
					}
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Each tab accepts one state pair: {0,0} for TAB_TODAY_AM, {0,1} for TAB_TODAY_PM, {1,0} for
	 * TAB_TOMORROW_AM and {1,1} for TAB_TOMORROW_PM. TAB_NOW and any other position return false.
	 * state must have at least two elements.
	 */
	public boolean checkDateState(int position, int[] state) {
		
		switch (position) {
		case TAB_TODAY_AM:
			if (state[0] == 0 && state[1] == 0) return true;
			break;
			
		case TAB_TODAY_PM:
			if (state[0] == 0 && state[1] == 1) return true;
			break;
			
		case TAB_TOMORROW_AM:
			if (state[0] == 1 && state[1] == 0) return true;
			break;
			
		case TAB_TOMORROW_PM:
			if (state[0] == 1 && state[1] == 1) return true;
			break;
		}
		
		return false;
	}
	
	private void initLayout() {
		// Placement needs the measured sizes of the map and item views, and those are only known
		// after layout.
		mBgView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				
				if (mBgView != null) {
					setItemLayout(mBgView);
					refreshDatas(mBgView, WeatherDatas.RESULT_TYPE_ALL);
					// The listener removes itself so placement runs once. Below API 16 it stays
					// registered and runs again on later layout passes.
					finishOnGlobalLayout(this, mBgView);
				}
			}
		});
	}
	
	private void finishOnGlobalLayout(ViewTreeObserver.OnGlobalLayoutListener listener, View view) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) view.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
	}
	
	private void setItemLayout(View bgview) {
		
		View mapview = bgview.findViewById(R.id.MapImageView);
		Resources res = getResources();
		// These map bounds are in the parent's coordinates and form the base for each item margin.
		int mapleft = mapview.getLeft();
		int maptop = mapview.getTop();
		int mapwidth = mapview.getWidth();
		int mapheight = mapview.getHeight();
		
		int[] layoutids = new int[] { R.id.IncheonLayout, R.id.SeoulLayout, R.id.ChuncheonLayout, R.id.GangneungLayout, R.id.UlleungLayout, 
				R.id.DaejeonLayout, R.id.CheongjuLayout, R.id.DaeguLayout, R.id.GwangjuLayout, R.id.JeonjuLayout, R.id.BusanLayout, R.id.JejuLayout };
		int[] buttonids = new int[] { R.id.IncheonButton, R.id.SeoulButton, R.id.ChuncheonButton, R.id.GangneungButton, R.id.UlleungButton, 
				R.id.DaejeonButton, R.id.CheongjuButton, R.id.DaeguButton, R.id.GwangjuButton, R.id.JeonjuButton, R.id.BusanButton, R.id.JejuButton };
		// The array holds pairs, with item i's x percent at 2i and its y percent at 2i+1.
		int[] xys = res.getIntArray(R.array.nationnal_item_xy);
		int[] titleids = new int[] { R.string.national_incheon, R.string.national_seoul, R.string.national_chuncheon, R.string.national_gangneung, R.string.national_ulleung, 
				R.string.national_daejeon, R.string.national_cheongju, R.string.national_daegu, R.string.national_gwangju, R.string.national_jeonju, R.string.national_busan, R.string.national_jeju };
		int length = layoutids.length;
		mItemTitleTable = new String[length];
		int x, y;
		for (int i=0; i<length; i++) {
			View view = bgview.findViewById(buttonids[i]);
			view.setTag(""+i);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int position = Integer.parseInt(v.getTag().toString());
					// Opens the list screen with the tapped city's title and its split code keys.
					showListFragment( mItemTitleTable[position], getItemCodeKey(position) );
				}
			});
			
			// place each item at its percentage position on the map image
			view = bgview.findViewById(layoutids[i]);
			x = i*2;
			y = x+1;
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)view.getLayoutParams();
			// The item is centred on its map point. For example, with mapwidth 400, x percent 25,
			// mapleft 10 and item width 60, the margin is 100 + 10 - 30 = 80.
			params.leftMargin = (int)( mapwidth * (xys[x]/100.0f) ) + mapleft - view.getWidth()/2;
			params.topMargin = (int)( mapheight * (xys[y]/100.0f) ) + maptop - view.getHeight()/2;
			mItemTitleTable[i] = res.getString(titleids[i]);
		}
	}
	
	private String[] getItemCodeKey(int index) {
		return mItemCodeTable[index].split(",");
	}
	
	public void showListFragment(String title, String[] keys) {
		
		// Only one list screen exists at a time, so a tap while it is open is ignored.
		if (getSubFragment(FRAGMENT_LIST) != null) return;
		
		Bundle bundle = new Bundle();
		bundle.putString(NationalListFragment.KEY_TITLE, title);
		bundle.putStringArray(NationalListFragment.KEY_KEYS, keys);
		
		NationalListFragment newfragment = new NationalListFragment();
		newfragment.setWeatherDatas( getWeatherDatas() );
		newfragment.setArguments(bundle);

		FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
		transaction.setCustomAnimations(R.anim.page_enter, R.anim.page_exit);
		transaction.add(R.id.FragmentLayout, newfragment);
		transaction.commit();
		
		setSubFragment(FRAGMENT_LIST, newfragment);
	}
	
	public void showDetailFragment(String code, int position) {
		
		if (getSubFragment(FRAGMENT_DETAIL) != null) return;
		
		Bundle bundle = new Bundle();
		bundle.putString("Code", code);
		bundle.putInt("Position", position);
		
		NationalDetailFragment newfragment = new NationalDetailFragment();
		newfragment.setWeatherDatas( getWeatherDatas() );
		newfragment.setSearchLocation( getSearchLocation() );
		newfragment.setArguments(bundle);
		
		FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
		transaction.setCustomAnimations(R.anim.page_enter, R.anim.page_exit);
		
		BaseFragment listfragment = getSubFragment(NationalFragment.FRAGMENT_LIST);
		// The list is hidden rather than removed, so it stays in the child manager underneath the
		// detail screen.
		if (listfragment != null) transaction.hide( getSubFragment(NationalFragment.FRAGMENT_LIST) );
		transaction.add(R.id.FragmentLayout, newfragment);
		transaction.commit();
		
		setSubFragment(FRAGMENT_DETAIL, newfragment);
		
		// The map contents stay invisible while the detail screen shows.
		// NationalListFragment.onDestroyView makes them visible again.
		setVisible(false);
	}
	
	public void setVisible(boolean visible) {
		// INVISIBLE keeps the layout space, so the marker positions are not lost.
		mContentsLayout.setVisibility( visible ? View.VISIBLE : View.INVISIBLE );
	}
}
