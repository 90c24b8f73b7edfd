/*
 * Hosts one location's pages in its BgLayout container and keeps each of them in a BaseFragment
 * sub-fragment slot. The life page and the sea page replace each other, while the sea detail page
 * is added on top of a hidden sea page. refreshDatas sends each result type only to the slots that
 * are filled. The show methods and closeSubFragment keep the bookmark view visible with the life
 * page and gone with the sea page, so setBookmarkView must be called before any of them. The
 * protected helpers give sub-pages the Fahrenheit flag, the current temperature views and database
 * lookups of a location's coordinates and its station name.
 */
package com.velderex.openweather;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class LocationFragment extends BaseFragment {
    /**
     * Slot keys for the sub-pages. LENGTH_FRAGMENT is the number of slots created, so any new key
     * must stay below it.
     */
    public static final int FRAGMENT_LIFE = 0;
    public static final int FRAGMENT_SEA = 1;
    public static final int FRAGMENT_SEA_DETAIL = 2;
    private static final int LENGTH_FRAGMENT = 3;

    private String mAwsText;
    private BookmarkView mBookmarkView;
    /**
     * Reset to false in every onCreateView, so a recreated view starts without Fahrenheit,
     * whatever setFahr set earlier.
     */
    private boolean mFahr;
    /**
     * Set only through setDbAdapter. getLocation and getAws dereference it, so it must be set
     * before they run.
     */
    private DbAdapter mDbAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The slots are created before the loop below stores restored pages in them.
        createSubFragments(LENGTH_FRAGMENT);
        // A page that the pager recreates (MenuTab.refresh) gets its open sub-pages back from its
        // saved state. They are tracked again, so that results, refresh and back still reach them.
        for (Fragment child : getChildFragmentManager().getFragments()) {
            if (child instanceof LifeFragment) setSubFragment(FRAGMENT_LIFE, (BaseFragment)child);
            else if (child instanceof SeaFragment) setSubFragment(FRAGMENT_SEA, (BaseFragment)child);
            else if (child instanceof SeaDetailFragment) setSubFragment(FRAGMENT_SEA_DETAIL, (BaseFragment)child);
        }
        mFahr = false;

        mAwsText = getResources().getString(R.string.locaton_a_aws);

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void refreshDatas(View bgview, int type) {
        // Type 0 reaches the life page, type 12 both the sea and sea detail pages, and type 13
        // only the detail page. Other types are ignored here. Each slot may still be empty, so
        // each is null-checked.
        if (type == WeatherDatas.RESULT_TYPE_MAIN) {
            BaseFragment fragment = getSubFragment(FRAGMENT_LIFE);
            if (fragment != null) {
                // Each child refreshes its own view, not bgview. A child whose view is not created
                // yet gets null here.
                fragment.refreshDatas(fragment.getView(), type);
            }
        }
        else if (type == WeatherDatas.RESULT_TYPE_SEA_MAIN) {
            BaseFragment fragment = getSubFragment(FRAGMENT_SEA);
            if (fragment != null) {
                fragment.refreshDatas(fragment.getView(), type);
            }
            fragment = getSubFragment(FRAGMENT_SEA_DETAIL);
            if (fragment != null) {
                fragment.refreshDatas(fragment.getView(), type);
            }
        }
        else if (type == WeatherDatas.RESULT_TYPE_SEA) {
            BaseFragment fragment = getSubFragment(FRAGMENT_SEA_DETAIL);
            if (fragment != null) {
                fragment.refreshDatas(fragment.getView(), type);
            }
        }
    }

    @Override
    public void closeSubFragment(int key) {
        // The base class closes the page first. Closing the sea page then brings back the bookmark
        // view that showSeaFragment hid.
        super.closeSubFragment(key);

        if (key == FRAGMENT_SEA) {
            mBookmarkView.setVisibility(View.VISIBLE);
        }
    }

    public void setBookmarkView(BookmarkView bookmarkView) {
        mBookmarkView = bookmarkView;
    }

    public void showLifeFragment() {
        // While a life page is tracked, repeated calls do nothing.
        if (getSubFragment(FRAGMENT_LIFE) == null) {
            LifeFragment lifeFragment = new LifeFragment();
            // The weather data is handed over before commit, so the page already has it when it
            // builds its view.
            lifeFragment.setWeatherDatas(getWeatherDatas());

            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.page_enter, R.anim.page_exit);
            transaction.replace(R.id.BgLayout, lifeFragment);
            // commit only schedules the transaction, so the slots below are updated at once,
            // before it runs.
            transaction.commit();

            // replace() drops the sea page and any sea detail page from the container, so their
            // slots are cleared to keep getSubFragment in step.
            setSubFragment(FRAGMENT_LIFE, lifeFragment);
            setSubFragment(FRAGMENT_SEA, null);
            setSubFragment(FRAGMENT_SEA_DETAIL, null);

            mBookmarkView.setVisibility(View.VISIBLE);
        }
    }

    public void showSeaFragment() {
        // A second call is a no-op while a sea page is tracked.
        if (getSubFragment(FRAGMENT_SEA) == null) {
            SeaFragment seaFragment = new SeaFragment();
            seaFragment.setWeatherDatas(getWeatherDatas());

            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.page_enter, R.anim.page_exit);
            transaction.replace(R.id.BgLayout, seaFragment);
            transaction.commit();

            setSubFragment(FRAGMENT_SEA, seaFragment);
            setSubFragment(FRAGMENT_LIFE, null);

            mBookmarkView.setVisibility(View.GONE);
        }
    }

    public void showSeaDetailFragment(int codeType) {
        if (getSubFragment(FRAGMENT_SEA_DETAIL) == null) {
            Bundle args = new Bundle();
            // Reads this page's width, so this may only run once the view exists. The detail page
            // receives the width together with codeType as its arguments.
            args.putInt("Width", getView().getWidth());
            args.putInt("CodeType", codeType);

            SeaDetailFragment seaDetailFragment = new SeaDetailFragment();
            seaDetailFragment.setWeatherDatas(getWeatherDatas());
            seaDetailFragment.setArguments(args);

            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.page_enter, R.anim.page_exit);
            // The sea page is hidden rather than replaced, so it keeps its state under the detail
            // page. This assumes a sea page is in its slot.
            transaction.hide(getSubFragment(FRAGMENT_SEA));
            transaction.add(R.id.BgLayout, seaDetailFragment);
            transaction.commit();

            setSubFragment(FRAGMENT_SEA_DETAIL, seaDetailFragment);
        }
    }

    protected void setFahr(boolean fahr) {
        mFahr = fahr;
    }

    protected boolean checkFahr() {
        return mFahr;
    }

    protected void setTemps(View bgview, WeatherDatas weatherDatas, boolean fahr) {
        // This four-argument getTemp returns a Temp carrying text, icon and button image, with the
        // unit chosen by fahr. When it returns null, the three views keep whatever they showed.
        WeatherDatas.Temp temp = weatherDatas.getTemp(WeatherDatas.MAP_TYPE_MAIN, "Now", "n_t", fahr);
        if (temp != null) {
            ((TextView)bgview.findViewById(R.id.TempTextView)).setText(temp.mValue);
            ((ImageView)bgview.findViewById(R.id.TempImageView)).setImageResource(temp.mIconId);
            ((ImageView)bgview.findViewById(R.id.ChangeTempButton)).setImageResource(temp.mButtonId);
        }

        // Only the text of this second reading is shown, with its value and unit joined with no
        // space between them.
        temp = weatherDatas.getTemp(WeatherDatas.MAP_TYPE_MAIN, "Now", "f_t", fahr);
        if (temp != null) {
            ((TextView)bgview.findViewById(R.id.FilltempTextView)).setText(temp.mValue + temp.mUnit);
        }
    }

    @Override
    public void setDbAdapter(DbAdapter dbAdapter) {
        mDbAdapter = dbAdapter;
    }

    /**
     * Returns {longitude, latitude} from the _Lng and _Lat columns, in that order. Returns null
     * when the cursor is null or has no rows. The cursor is closed whether or not it had rows.
     */
    protected double[] getLocation(String locationCode) {
        double[] location = null;

        Cursor cursor = mDbAdapter.fetchLocation(locationCode);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                location = new double[] {
                    cursor.getDouble(cursor.getColumnIndexOrThrow("_Lng")),
                    cursor.getDouble(cursor.getColumnIndexOrThrow("_Lat"))
                };
            }
            cursor.close();
        }

        return location;
    }

    /**
     * Passes position[0] and position[1] in order, so the array from getLocation fits directly,
     * and position must hold at least two values. Returns the _Name column, or null when no row
     * comes back.
     */
    protected String getAws(double[] position) {
        String name = null;

        Cursor cursor = mDbAdapter.fetchAws(position[0], position[1]);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                name = cursor.getString(cursor.getColumnIndexOrThrow("_Name"));
            }
            cursor.close();
        }

        return name;
    }

    /**
     * Null until onCreateView has loaded it from resources.
     */
    protected String getAwsText() {
        return mAwsText;
    }
}
