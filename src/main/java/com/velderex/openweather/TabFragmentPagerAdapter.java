/*
 * Pages fragments produced by MenuTab, keeping a reference to each fragment that is currently
 * instantiated so getFragment can reach it by position.
 */
package com.velderex.openweather;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

public class TabFragmentPagerAdapter extends FragmentStatePagerAdapter {

	/**
	 * Array length is fixed at construction, so every position must stay below the count MenuTab
	 * reported at that time.
	 */
	private BaseFragment[] mFragment;
	private MenuTab mTab;

	public TabFragmentPagerAdapter(FragmentManager fm, MenuTab tab) {
		super(fm);

		mFragment = new BaseFragment[tab.getCount()];
		mTab = tab;
	}

	@Override
	public Fragment getItem(int position) {
		// A new fragment is created on each call and replaces whatever reference was stored for
		// that position.
		BaseFragment fragment = mTab.createFragment(position);
		mFragment[position] = fragment;

		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		super.destroyItem(container, position, object);
		// Positions that have been destroyed read as null from getFragment until getItem recreates
		// them.
		mFragment[position] = null;
	}

	@Override
	public int getCount() {
		return mTab.getCount();
	}

	@Override
	public int getItemPosition(Object object) {
		// Returning POSITION_NONE makes notifyDataSetChanged discard and recreate every page.
		return POSITION_NONE;
	}

	public BaseFragment getFragment(int position) {
		return mFragment[position];
	}
}
