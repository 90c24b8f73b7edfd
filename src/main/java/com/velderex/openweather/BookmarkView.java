/*
 * Horizontal tab strip of saved locations, kept in step with the Bookmark table. Child 0 is the
 * Now tab and the last child is the Add tab. Bookmark tabs sit between them at the same index as
 * their entry in mItemList, whose entry 0 is the current location. setTools must run before
 * loadDb, select or the tab clicks, since these use the adapter, weather data and location search
 * it supplies. loadDb fills the list and tabs from the database and clear resets the strip to Now
 * and Add, while selectView moves the highlight recorded in mCurrentIndex.
 */
package com.velderex.openweather;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class BookmarkView extends HorizontalScrollView {

	private DbAdapter mDbAdapter;
	private WeatherDatas mWeatherDatas;
	private SearchLocation mSearchLocation;
	
	private int mItemWidth;
	private ArrayList<Item> mItemList;
	private LinearLayout mBgLayout;
	private int mCurrentIndex;
	private Animation mSelectEnterAnim, mSelectExitAnim;
	private SearchLocationDismissListener mAddListener;
	
	/**
	 * At most seven table rows are read: the Now entry plus six bookmark tabs.
	 */
	static public final int MAX_COUNT = 7;
	static public final int INDEX_NOW = 0;
	static public final int AREA_MAIN = 0;
	static public final int AREA_SUB = 1;
	static public final int AREA_TOWN = 2;
	
	public BookmarkView(Context context) {
		super(context);
		initialize(context);
	}
	
	public BookmarkView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setTypes(context, attrs);
		initialize(context);		
	}
	
	private void setTypes(Context context, AttributeSet attrs) {
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.BookmarkView);
		
		// Stays 0 when the view is built from code, since that constructor skips setTypes.
		mItemWidth = (int) typedArray.getDimension(R.styleable.BookmarkView_bookmarkItemWidth, 0);
		typedArray.recycle();
	}
	
	private void initialize(Context context) {
		LinearLayout layout = new LinearLayout(context);
		layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		addView(layout);
		
		mBgLayout = layout;
		setHorizontalScrollBarEnabled(false);
		
		mItemList = new ArrayList<Item>();
		mCurrentIndex = 0;
		
		mSelectEnterAnim = AnimationUtils.loadAnimation(context, R.anim.bookmark_select_enter);
		mSelectExitAnim = AnimationUtils.loadAnimation(context, R.anim.bookmark_select_exit);
		
		// Now
		View view = createItemView ( INDEX_NOW, getResources().getString(R.string.bookmark_now), true);
		view.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Tapping Now while it is highlighted does nothing; otherwise location search
				// restarts for the main result.
				if (mCurrentIndex == INDEX_NOW) return;
				selectView(INDEX_NOW);
				
				mSearchLocation.start(WeatherDatas.RESULT_TYPE_MAIN, true);
			}
		});
		
		// Add new item
		view = createItemView ( 1, getResources().getString(R.string.bookmark_add), false);
		view.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showBookmarkAddDlg(mAddListener);
			}
		});
		
	}
	
	public void setTools(DbAdapter dbAdapter, WeatherDatas weatherDatas, SearchLocation searchLocation) {
		mDbAdapter = dbAdapter;
		mWeatherDatas = weatherDatas;
		mSearchLocation = searchLocation;
	}
	
	public void setAddListener(SearchLocationDismissListener listener) {
		mAddListener = listener;
	}
	
	public void clear() {
		// Keeps the Now and Add views, the first and last children, and drops every bookmark tab
		// and every list entry, so loadDb can rebuild them.
		View now = mBgLayout.getChildAt(0);
		View add = mBgLayout.getChildAt(mBgLayout.getChildCount() -1);
		mBgLayout.removeAllViews();
		mItemList.clear();
		mBgLayout.addView(now);
		mBgLayout.addView(add);
	}
	
	public boolean loadDb() {
		boolean ret = false;
		
		Cursor c = mDbAdapter.fetchRow("Bookmark");
		if (c != null) {
			if (c.getCount() > 0) {
				for (int i = 0; i < MAX_COUNT; i++) {
					String[] area = new String[] {
							c.getString(c.getColumnIndexOrThrow("_Area")),
							c.getString(c.getColumnIndexOrThrow("_SubArea")),
							c.getString(c.getColumnIndexOrThrow("_Town"))								
							};
					mItemList.add(new Item(area[0], area[1], area[2], c.getString(c.getColumnIndexOrThrow("_Code"))));
					
					// Every row enters mItemList at index i, but only rows past ROWID_FIRST get a
					// tab, since the Now tab already exists; with Now at 0 and Add at 1, the row
					// at i = 1 is inserted at child 1 and pushes Add to 2.
					if (c.getInt(c.getColumnIndexOrThrow("_Rowid")) > DbAdapter.ROWID_FIRST) {
						addItemView(i, getTitle(area), false);
					}
										
					if (!c.moveToNext()) break;
				}
			}
			else {
				// An empty table gets a blank Now entry and a matching blank row, so entry 0
				// exists after a successful load.
				mItemList.add(new Item("", "", "", ""));
				mDbAdapter.createBookmark("", "", "", "");
			}
			
			c.close();
			ret = true;
		}
		
		// false only when fetchRow returned no cursor, in which case the list is left as it was.
		return ret;
	}
	
	private String getTitle(String[] area) {
		String title = "";
		
		// Scans from town back to main area and takes the first non-empty part, so {A, B, ""}
		// gives B and all-empty parts give "".
		for (int i = area.length - 1; i >= 0; i--) {
			if (area[i].length() > 0) {
				title = area[i];
				break;
			}
		}
		
		return title;
	}
	
	private void addItemView(int index, String title, boolean select) {
		View view = createItemView(index, title, select);
		view.setTag(""+index);
		view.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The tag set above is the tab's child index, which is also its index in
				// mItemList.
				select(Integer.parseInt(v.getTag().toString()));				
			}
		});
	}
	
	public void select(int index) {
		// Reselecting the highlighted tab is a no-op. Otherwise the highlight moves and parsing
		// starts for that item's code. A reload recreates the bookmark tabs unhighlighted, so the
		// tab now at mCurrentIndex loads too.
		if (index != mCurrentIndex || mBgLayout.getChildAt(index).findViewById(R.id.SelectImageView).getVisibility() != View.VISIBLE) {
			selectView(index);
			mWeatherDatas.startParsingMain(mItemList.get(index).mCode, WeatherDatas.RESULT_TYPE_MAIN, true);
		}
	}
	
	private View createItemView(int index, String title, boolean select) {
		View view = inflate(getContext(), R.layout.bookmark_item, null);
		view.setLayoutParams(new LinearLayout.LayoutParams(mItemWidth, LinearLayout.LayoutParams.FILL_PARENT));
		
		TextView textView = (TextView) view.findViewById(R.id.TitleTextView);
		textView.setText(title);
		
		view.findViewById(R.id.SelectImageView).setVisibility(select ? View.VISIBLE : View.INVISIBLE);
		
		// Inserting at index shifts the Add tab and any later children one place to the right.
		mBgLayout.addView(view, index);		
		return view;
		
	}
	
	@SuppressWarnings("unused")
	private void changeItemView(int index, String title) {
		View view = mBgLayout.getChildAt(index);
		TextView textView = (TextView) view.findViewById(R.id.TitleTextView);
		textView.setText(title);
	}
	
	/**
	 * index must be a valid child index. The old highlight plays its exit animation and the new
	 * one its enter animation. After a reload that removed tabs, mCurrentIndex can lie past the
	 * strip, with no old highlight to hide.
	 */
	public void selectView(int index) {
		View view = mBgLayout.getChildAt(mCurrentIndex);		
		if (view != null) {
			view = view.findViewById(R.id.SelectImageView);
			view.startAnimation(mSelectExitAnim);
			view.setVisibility(View.INVISIBLE);
		}

		view = mBgLayout.getChildAt(index);	
		view = view.findViewById(R.id.SelectImageView);
		view.startAnimation(mSelectEnterAnim);
		view.setVisibility(View.VISIBLE);
		
		mCurrentIndex = index;
	}
	
	public void changeNowItem(String area, String subArea, String town, String code) {
		mItemList.get(INDEX_NOW).set(area, subArea, town, code);
		// Updates the table row with id INDEX_NOW + 1, that is 1, alongside the in-memory entry 0.
		mDbAdapter.updateBookmark(INDEX_NOW + 1, code, area, subArea, town);
	}
	
	public boolean checkItemList() {
		return mItemList.size() > 0;
	}
	
	public void setCurrentIndex(int index) {
		mCurrentIndex = index;
	}
	
	public String[] getCurrentArea() {
		return getArea(mCurrentIndex);
	}
	
	public String getCurrentCode() {
		return getCode(mCurrentIndex);
	}
	
	public int getItemCount() {
		return mItemList.size();
	}
	
	public String[] getArea(int index) {
		if (index < mItemList.size())
			return mItemList.get(index).mArea;
		else 
			return null;
	}
	
	public String getIntegralArea(int index) {
		String[] area = getArea(index);
		String integral = null;
		if (area != null) {
			integral = area[0];
			// Area 0 is always kept and later non-empty parts are appended with spaces, so {A, "",
			// C} gives "A C"; an index past the list gives null.
			for(int i = 1, size = area.length; i < size; i++) {
				if (area[i].length() > 0) integral += " " + area[i];
			}
		}
		return integral;
	}
	
	public String getCode(int index) {
		if (index < mItemList.size())
			return mItemList.get(index).mCode;
		else 
			return null;
	}
 	
	private class Item {
		public String[] mArea;
		public String mCode;
		
		public Item(String main, String sub, String town, String code) {
			mArea = new String[] {main, sub, town};
			mCode = code;
		}
		
		public void set(String main, String sub, String town, String code) {
			mArea[AREA_MAIN] = main;
			mArea[AREA_SUB] = sub;
			mArea[AREA_TOWN] = town;
			mCode = code;
		}
		
	}
	
	public void showBookmarkAddDlg(SearchLocationDismissListener listener) {
		BookmarkAddDialogFragment frag = new BookmarkAddDialogFragment();
		frag.setResultListener(listener);
		frag.setDbAdapter(mDbAdapter);
		// The cast requires the view to live inside a FragmentActivity.
		frag.show(((FragmentActivity) getContext()).getSupportFragmentManager(), "BookmarkAdd");
	}
}
