/*
 * Hosts a six-page ViewPager for one region's detail, with a row of tab buttons kept in step with
 * the pager. On creation it asks the shared WeatherDatas to parse the detail data for the code in
 * its arguments, then jumps to the requested page; if no WeatherDatas is set, it asks its parent
 * NationalFragment to close it instead. Refresh notices arrive through refreshDatas, which updates
 * the title bar and forwards the notice to whichever page fragments the inner adapter currently
 * holds. Page changes, whether from a swipe or a tab click, flow through onPageSelected into the
 * button highlight and the pages' onSelectPosition calls.
 */
package com.velderex.openweather;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class NationalDetailFragment extends BaseFragment {

	/**
	 * Page indexes for the pager. They must match the order of the tab button ids in setListener
	 * and the cases in TabFragmentPagerAdapter.getItem.
	 */
	public static final int POSITION_MAIN = 0;
	public static final int POSITION_TUKBO = 1;
	public static final int POSITION_NEWS = 2;
	public static final int POSITION_TYPHOON = 3;
	public static final int POSITION_SATELLITE = 4;
	public static final int POSITION_RADAR = 5;
	
	/**
	 * Argument keys: KEY_CODE carries the region code to parse and KEY_POSITION the page to open.
	 * The adapter also puts KEY_POSITION into each page's own arguments.
	 */
	public static final String KEY_CODE = "Code";
	public static final String KEY_POSITION = "Position";

	private NationalFragment mParentFragment;
	private ViewPager mViewPager;
	
	private TabButton[] mTabButton;
	/**
	 * Index of the highlighted tab, or -1 before the first selection.
	 */
	private int mTabPosition;

	/**
	 * Region code from the arguments, handed to the main page when the adapter builds it.
	 */
	private String mCode;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View result = inflater.inflate(R.layout.national_detail, null);
		
		WeatherDatas weatherDatas = getWeatherDatas();
		mParentFragment = (NationalFragment)getParentFragment();
		// Without shared data there is nothing to show, so the fragment asks its parent to close
		// it; the inflated view is still returned.
		if (weatherDatas == null) {
			mParentFragment.closeSubFragment(this);
		} else {
			// -1 matches no page, so the following selectTabButton(POSITION_MAIN) is not skipped
			// by its unchanged-position check. Inside onCreateView, getView() is still null, so
			// the refresh that call triggers returns at once.
			mTabPosition = -1;
			// setListener must run first because it creates mTabButton and mViewPager, which
			// selectTabButton and selectTab use.
			setListener(result);
			selectTabButton(POSITION_MAIN);

			Bundle bundle = getArguments();
			if (bundle != null) {
				String code = bundle.getString(KEY_CODE);
				mCode = code;
				// Passes RESULT_TYPE_DETAIL, the type that refreshDatas and the main page answer
				// by updating title, time and current conditions.
				weatherDatas.startParsingMain(code, WeatherDatas.RESULT_TYPE_DETAIL, true);
				
				// getInt returns 0 when the key is absent, which opens the main page.
				int position = bundle.getInt(KEY_POSITION);
				selectTab(position);
			}
		}
		
		return result;
	}

	/**
	 * Makes the parent visible again only when no list sub-fragment is still open over it.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();

		if (mParentFragment.getSubFragment(NationalFragment.FRAGMENT_LIST) == null) {
			mParentFragment.setVisible(true);
		}
	}
	
	/**
	 * Each page is reached through the adapter's cache, so pages the pager has not built, or has
	 * destroyed, are skipped. The type decides which pages hear of the change, and image result
	 * types go to the same page as their data type; for example, RESULT_TYPE_TYPHOON_IMAGE goes to
	 * POSITION_TYPHOON.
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
		
		// type -1 refreshes every tab
		if (type == WeatherDatas.RESULT_TYPE_ALL || type == WeatherDatas.RESULT_TYPE_DETAIL) {
			// Title and refresh time come from the Info section of the detail map; a null value
			// leaves the old text in place.
			String data = weatherDatas.getData(WeatherDatas.MAP_TYPE_DETAIL, "Info", "Area");
			if (data != null) {
				TextView textView = (TextView)rootView.findViewById(R.id.TitleTextView);
				textView.setText(data);
			}  
			data = weatherDatas.getDateTime(WeatherDatas.MAP_TYPE_DETAIL, "Info", "Time");
			if (data != null) {
				TextView textView = (TextView)rootView.findViewById(R.id.RefreshDateTimeTextView);
				textView.setText(data);
			}

			BaseFragment fragment = ((TabFragmentPagerAdapter) mViewPager.getAdapter()).getFragment(POSITION_MAIN);
			if (fragment != null) {
				fragment.refreshDatas(fragment.getView(), type);
			}
		}
		
		if (type == WeatherDatas.RESULT_TYPE_ALL || 
			type == WeatherDatas.RESULT_TYPE_TUKBO || 
			type == WeatherDatas.RESULT_TYPE_TUKBO_IMAGE) {
			refresh(POSITION_TUKBO, type);
		}
		
		if (type == WeatherDatas.RESULT_TYPE_ALL || type == WeatherDatas.RESULT_TYPE_NEWSLIST) {
			refresh(POSITION_NEWS, type);
		}
		
		if (type == WeatherDatas.RESULT_TYPE_ALL || 
			type == WeatherDatas.RESULT_TYPE_TYPHOON || 
			type == WeatherDatas.RESULT_TYPE_TYPHOON_IMAGE) {
			refresh(POSITION_TYPHOON, type);
		}
		
		if (type == WeatherDatas.RESULT_TYPE_ALL || type == WeatherDatas.RESULT_TYPE_SATELLITE) {
			refresh(POSITION_SATELLITE, type);
		}
		
		if (type == WeatherDatas.RESULT_TYPE_ALL || type == WeatherDatas.RESULT_TYPE_RADAR) {
			refresh(POSITION_RADAR, type);
		}
	}
	
	/**
	 * Forwards type to the page at position if the adapter currently holds it; a null slot means
	 * the page is not built, so nothing happens.
	 */
	private void refresh(int position, int type) {
		BaseFragment fragment = ((TabFragmentPagerAdapter) mViewPager.getAdapter()).getFragment(position);
		if (fragment != null) {
			fragment.refreshDatas(fragment.getView(), type);
		}
	}
	
	private void setListener(View rootView) {
        View button = rootView.findViewById(R.id.BackButton);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	mParentFragment.closeSubFragment(NationalFragment.FRAGMENT_DETAIL);
            }
        });
        button = rootView.findViewById(R.id.RefreshButton);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        
        // A button's index in this array becomes both its tag and its page number, so the order
        // must follow the POSITION_ constants.
        int[] buttons = {R.id.MainButton, R.id.TukboButton, R.id.NewsButton, R.id.TyphoonButton, R.id.SatelliteButton, R.id.RadarButton};
        int count = buttons.length;
        mTabButton = new TabButton[count];
        for (int i = 0; i < count; i++) {
        	TabButton tabButton = (TabButton)rootView.findViewById(buttons[i]);
        	// The tag is the index as a string, and the click handler parses it back to pick the
        	// page; for example, the button tagged "3" opens POSITION_TYPHOON.
        	tabButton.setTag("" + i);
        	tabButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mViewPager.setCurrentItem(Integer.parseInt(v.getTag().toString()));
				}
        	});
        	mTabButton[i] = tabButton;
        }
        
        ViewPager viewPager = (ViewPager)rootView.findViewById(R.id.TabViewPager);
        // The child fragment manager nests the page fragments inside this one, so their
        // getParentFragment() returns this fragment.
        viewPager.setAdapter(new TabFragmentPagerAdapter(getChildFragmentManager(), buttons.length));
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
			}
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			// Fires for swipes and for setCurrentItem calls from tab clicks or selectTab. This
			// makes it the one place where the highlight and the page notices are updated.
			@Override
			public void onPageSelected(int position) {
				selectTabButton(position);
				sendSelectToFragments(position);
			}
        });
		// Assigned only after the adapter and the listener are attached.
		mViewPager = viewPager;
	}

	/**
	 * Tells every built page whether it is now the shown one; only the page at position gets true.
	 */
	public void sendSelectToFragments(int position) {
		TabFragmentPagerAdapter adapter = (TabFragmentPagerAdapter)mViewPager.getAdapter();
		for (int i = 0, count = adapter.getCount(); i < count; i++) {
			BaseFragment fragment = adapter.getFragment(i);
			if (fragment != null) {
				boolean isSelect = (i == position);
				fragment.onSelectPosition(isSelect);
			}
		}
	}
	
	/**
	 * Highlights the button at position with select(1) and clears the others with select(0), then
	 * refreshes all pages so the newly shown one has current data. The whole step is skipped when
	 * the position is unchanged.
	 */
	private void selectTabButton(int position) {
		if (position == mTabPosition) {
			return;
		}

		for (int i = 0, count = mTabButton.length; i < count; i++) {
			mTabButton[i].select(i == position ? 1 : 0);
		}
		
		mTabPosition = position;
		
		refreshDatas(getView(), WeatherDatas.RESULT_TYPE_ALL);
	}
	
	/**
	 * Only moves the pager; the highlight follows through onPageSelected rather than being set
	 * here.
	 */
	public void selectTab(int position) {
		mViewPager.setCurrentItem(position);
	}
	
	/**
	 * Closes this detail view and then the list beneath it, returning the parent to its top level.
	 */
	public void backToMain() {
		mParentFragment.closeSubFragment(NationalFragment.FRAGMENT_DETAIL);
		mParentFragment.closeSubFragment(NationalFragment.FRAGMENT_LIST);
	}
	
	public int getCurrentPosition() {
		return mTabPosition;
	}
	
    /**
     * FragmentStatePagerAdapter that also keeps the page fragments it creates in mFragment so the
     * host can call them directly. Slots are filled in getItem and cleared in destroyItem.
     */
    public class TabFragmentPagerAdapter extends FragmentStatePagerAdapter {

    	/**
    	 * One slot per page, null while that page is not built or after it was destroyed.
    	 */
    	private BaseFragment[] mFragment;

    	public TabFragmentPagerAdapter(FragmentManager fm, int count) {
			super(fm);
			mFragment = new BaseFragment[count];
		}

		/**
		 * Builds a new page for position with KEY_POSITION in its arguments; only the main page
		 * also gets the region code and the search location. Every page shares the host's
		 * WeatherDatas.
		 */
		@Override
		public Fragment getItem(int position) {
			BaseFragment fragment = null;
			Bundle bundle = new Bundle();
			
			bundle.putInt(KEY_POSITION, position);
			
			switch (position) {
				case POSITION_MAIN:
					bundle.putString(KEY_CODE, mCode);
					fragment = new NationalDetailMainFragment();
					fragment.setSearchLocation(getSearchLocation());
					break;
	        	case POSITION_TUKBO:
	        		fragment = new NationalDetailTukboFragment();
	        		break;
	        	case POSITION_NEWS:
	        		fragment = new NationalDetailNewsFragment();
	        		break;
	        	case POSITION_TYPHOON:
	        		fragment = new NationalDetailTyphoonFragment();
	        		break;
	        	case POSITION_SATELLITE:
	        		fragment = new NationalDetailSatelliteFragment();
	        		break;
	        	case POSITION_RADAR:
	        		fragment = new NationalDetailRadarFragment();
	        		break;
			}
			fragment.setWeatherDatas(getWeatherDatas());
			fragment.setArguments(bundle);
			
			// Records the instance so refreshDatas and sendSelectToFragments can reach it.
			mFragment[position] = fragment;
			
			return fragment;
		}

    	@Override
    	public void destroyItem(ViewGroup container, int position, Object object) {
    		super.destroyItem(container, position, object);
    		// Clears the slot so later refreshes skip a page whose view is gone.
    		mFragment[position] = null;
    	}
    	
    	@Override
    	public int getCount() {
    		return mFragment.length;
    	}
    	
        /**
         * POSITION_NONE makes the pager treat every page as changed on notifyDataSetChanged, so
         * all pages are rebuilt through getItem.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    	
    	public BaseFragment getFragment(int position) {
    		return mFragment[position];
    	}
    }
}
