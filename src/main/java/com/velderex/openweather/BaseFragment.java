/*
 * Abstract base for the app's screen fragments, holding shared collaborators and a fixed-size
 * array used as a stack of child fragments. WeatherDatas, SearchLocation and DbAdapter are
 * injected through setters. WeatherDatas falls back to the hosting MainActivity's instance when
 * none was set. createSubFragments must run before the index-based sub-fragment methods, which
 * index the array directly.
 */
package com.velderex.openweather;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

public abstract class BaseFragment extends Fragment {
    
    public void startRefresh() {
        WeatherDatas weatherdatas = getWeatherDatas();
        
        // The location code comes from the "Info" entry of the main map; with no data loaded yet,
        // refresh does nothing.
        String data = weatherdatas.getData(WeatherDatas.MAP_TYPE_MAIN, "Info", "A_code");
        if (data == null) return ;
        
        weatherdatas.startParsingMain(data, WeatherDatas.RESULT_TYPE_MAIN, true);
    }

    public abstract void refreshDatas(View view, int state);
    
    public void setWeatherDatas(WeatherDatas weatherdatas) {
        mWeatherDatas = weatherdatas;
    }
    
    protected WeatherDatas getWeatherDatas() {
        // Casting assumes the fragment is attached to a MainActivity whenever no WeatherDatas was
        // injected.
        if (mWeatherDatas == null) return ((MainActivity)getActivity()).getWeatherDatas();
        else return mWeatherDatas;
    }
    
    public void setSearchLocation(SearchLocation searchlocation) {
        mSearchLocation = searchlocation;
    }
    
    protected SearchLocation getSearchLocation() {
        return mSearchLocation;
    }
    
    public void setDbAdapter(DbAdapter dbadapter) {
        mDbAdapter = dbadapter;
    }
    
    protected DbAdapter getDbAdapter() {
        return mDbAdapter;
    }
    
    protected void onSelectPosition(boolean selfragment) {
        mSelect = selfragment;
    }
    
    protected boolean checkSelectPosition() {
        return mSelect;
    }
    
    protected void createSubFragments(int pagecount) {
        mFragment = new BaseFragment[pagecount];
    }
    
    protected void setSubFragment(int page, BaseFragment fragment) {
        mFragment[page] = fragment;
    }
    
    public BaseFragment getSubFragment(int page) {
        return mFragment[page];
    }

    public int checkSubFragment() {
        if (mFragment != null) {
            // Scans from the end, so it returns the highest occupied page, or -1 when no array
            // exists or all slots are empty.
            for (int i = mFragment.length - 1; i >= 0; --i) {
                if (mFragment[i] != null) return i;
            }
        }
        
        return -1;
    }

    public void closeSubFragment(int page) {
        if (mFragment[page] != null) {
            FragmentManager fm = getChildFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            
            ft.setCustomAnimations(R.anim.page_enter, R.anim.page_exit);
            
            ft.remove(mFragment[page]);
            
            // Removing a page reveals the page below it, if that slot is filled, in the same
            // animated transaction.
            if (page > 0) {
                BaseFragment fragment = mFragment[page - 1];
                if (fragment != null) ft.show(fragment);
            }
            
            ft.commit();
            
            // The slot is cleared after commit, so checkSubFragment then reports the page below as
            // the top.
            mFragment[page] = null;
        }
    }
    
    /**
     * Removes the fragment without animation and does not clear its slot in the sub-fragment
     * array.
     */
    public void closeSubFragment(BaseFragment fragment) {
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        
        ft.remove(fragment);
        
        ft.commit();
    }
    
    private WeatherDatas mWeatherDatas;
    
    private SearchLocation mSearchLocation;
    
    private DbAdapter mDbAdapter;
    
    private boolean mSelect;
    
    private BaseFragment[] mFragment;
}
