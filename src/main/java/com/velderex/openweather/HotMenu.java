/*
 * Runs the navigation drawer menu. It builds a list of header rows, a bookmark-edit button, fixed
 * menu entries and bookmark entries, and turns each click into a tab, fragment or dialog change on
 * the activity. The constructor wires the drawer and list listeners before filling the list,
 * because fillList uses the ListView saved by setListener. Bookmarks are inserted between the
 * first header and the edit button, counting back from the end of the list. When the bookmark edit
 * dialog closes with changes, it reloads the BookmarkView, rebuilds the list and inserts the
 * bookmarks again. setBookmarkView must be called before bookmark clicks or loadBookmark.
 */
package com.velderex.openweather;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class HotMenu {
	/**
	 * Rows of type zero render as headers; Item's two-argument constructor leaves a row at this
	 * type until setType is called.
	 */
	private static final int TYPE_NULL = 0;
	private static final int TYPE_BOOKMARK = 1;
	private static final int TYPE_SHOW_BOOKMARKEDIT = 2;
	private static final int TYPE_MOVE_LOCATION = 3;
	private static final int TYPE_MOVE_NATIONAL = 4;
	private static final int TYPE_MOVE_TRAVEL = 5;
	private static final int TYPE_SHOW_ICONBOARD = 6;
	private static final int TYPE_SHOW_LANGUAGE = 7;
	private static final int TYPE_SHOW_SETUP = 8;
	private MainActivity mActivity;
	private Resources mResources;
	private DrawerLayout mDrawerLayout;
	private DbAdapter mDbAdapter;
	private View mListLayout;
	private ListView mListView;
	private MenuTab mTab;
	private DialogFragment mBookmarkDlg;
	private SearchWindow mSearchWindow;
	private BookmarkView mBookmarkView;
	/**
	 * Number of rows that always follow the bookmarks, used to find the insert position from the
	 * end of the list.
	 */
	private int mBookmarkAddIndex;

	/**
	 * The search window is created before the listeners are set, since the drawer callbacks use
	 * it.
	 */
	public HotMenu(MainActivity activity, DbAdapter adapter, DrawerLayout drawerlayout, View drawerlistlayout, MenuTab tab) {
		mActivity = activity;
		mResources =activity.getResources();
		mDbAdapter = adapter;
		mDrawerLayout = drawerlayout;
		mListLayout = drawerlistlayout;
		mTab = tab;
		mBookmarkDlg = null;
		//サーチウィンドウを作成
		SearchWindow searchwindow = new SearchWindow(activity, adapter, (EditText)activity.findViewById(R.id.SearchEditText));
		mSearchWindow = searchwindow;
		//イベント設定
		setListener(activity);
		//リストを作成
		fillList();
	}

	//イベントの登録
	private void setListener(Activity activity){
		//ドローログ開閉のイベント
		mDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				// Rows are redrawn each time the drawer finishes opening.
				refreshList();
			}

			@Override
			public void onDrawerClosed(View drawerView) {
				mSearchWindow.hideSoftKeypad();
			}

			@Override
			public void onDrawerStateChanged(int newState) {
				// Any state change, including the start of a drag, clears and hides the search
				// window.
				mSearchWindow.clear();
				mSearchWindow.dismiss();
			}
		});
		//リストビューのクリック
		ListView drawerlist = (ListView) activity.findViewById(R.id.HotMenuListView);
		drawerlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				//選択されたアイテムを取得
				Item item = (Item)parent.getAdapter().getItem(position);
				switch(item.mType){
					case TYPE_BOOKMARK: {
						//ブックマークを選択
						mBookmarkView.select(item.mBookmarkPosition);
						//メニューを閉じる
						if(mDrawerLayout.isDrawerOpen(mListLayout)){
							mDrawerLayout.closeDrawer(mListLayout);
						}
						//開いているタブが2より後ろなら2番目のタブに移動
						if(mTab.getCurrentPosition() > MenuTab.LOCATION){
							mTab.select(MenuTab.LOCATION);
						}
					}
					break;
					case TYPE_SHOW_BOOKMARKEDIT: {
						//ブックマーク編集ダイアログの表示
						showBookmarkEditDlg();
					}
					break;
					case TYPE_MOVE_LOCATION: {
						//メニューを閉じる
						if(mDrawerLayout.isDrawerOpen(mListLayout)){
							mDrawerLayout.closeDrawer(mListLayout);
						}
						//2番目のタブに移動
						if(mTab.getCurrentPosition() != MenuTab.LOCATION) {
							mTab.select(MenuTab.LOCATION);
						}
						//子どもフラグメントに移動
						LocationFragment fragment = (LocationFragment)mTab.getAdapter().getFragment(MenuTab.LOCATION);
						if(fragment != null) {
							//子どもフラグメントが未表示の場合、Positionが0なら生活、それ以外なら海のフラグメントを表示
							BaseFragment subfragment = fragment.getSubFragment(item.mPosition);
							if(subfragment == null) {
								if(item.mPosition == LocationFragment.FRAGMENT_LIFE) {
									fragment.showLifeFragment();
								}
								else {
									fragment.showSeaFragment();
								}
							}
						}
					}
					break;
					case TYPE_MOVE_NATIONAL: {
						//メニューを閉じる
						if(mDrawerLayout.isDrawerOpen(mListLayout)){
							mDrawerLayout.closeDrawer(mListLayout);
						}
						//MainActivityの子どもフラグメントに移動
						mActivity.selectNationalTab(item.mPosition);
					}
					break;
					case TYPE_MOVE_TRAVEL: {
						//メニューを閉じる
						if(mDrawerLayout.isDrawerOpen(mListLayout)){
							mDrawerLayout.closeDrawer(mListLayout);
						}
						//旅行に移動
						if(mTab.getCurrentPosition() != MenuTab.TRAVEL) {
							mTab.select(MenuTab.TRAVEL);
						}
					}
					break;
					case TYPE_SHOW_ICONBOARD: {
					}
					break;
					case TYPE_SHOW_LANGUAGE: {
					}
					break;
					case TYPE_SHOW_SETUP: {
						mActivity.showSetupDlg(false);
					}
					break;
					default: {

					}
					break;
				}
			}
		});
		mListView = drawerlist;
	}

	/**
	 * Replaces the adapter with a fresh item list, so any bookmarks inserted earlier are dropped
	 * and must be added again with loadBookmark.
	 */
	public void fillList() {
		//リソース
		Resources res =mResources;
		//アイテムリストを作成
		ArrayList<Item> itemlist = new ArrayList<>();
		itemlist.add(new Item(res.getString(R.string.hotmenu_bookmark_location)));//ヘダー
		itemlist.add(new Item(res.getString(R.string.hotmenu_bookmark_edit), R.drawable.icon_edit).setType(TYPE_SHOW_BOOKMARKEDIT));//ブックマーク編集ボタン
		itemlist.add(new Item(res.getString(R.string.hotmenu_title)));//ヘダー
		String[] array = res.getStringArray(R.array.hotmenu_title);
		// With the nine titles read below this is 11: the edit button, the second header and nine
		// entries.
		mBookmarkAddIndex = array.length + 2;
		itemlist.add(new Item(array[0], R.drawable.icon_hotmenu01).setType(TYPE_MOVE_LOCATION).setPosition(LocationFragment.FRAGMENT_LIFE));//生活・健康指数
		itemlist.add(new Item(array[1], R.drawable.icon_hotmenu02).setType(TYPE_MOVE_NATIONAL).setPosition(NationalDetailFragment.POSITION_NEWS));//週間
		itemlist.add(new Item(array[2], R.drawable.icon_hotmenu03).setType(TYPE_MOVE_NATIONAL).setPosition(NationalDetailFragment.POSITION_SATELLITE));//台風情報
		itemlist.add(new Item(array[3], R.drawable.icon_hotmenu04).setType(TYPE_MOVE_NATIONAL).setPosition(NationalDetailFragment.POSITION_RADAR));//気象データ
		itemlist.add(new Item(array[4], R.drawable.icon_hotmenu05).setType(TYPE_MOVE_LOCATION).setPosition(LocationFragment.FRAGMENT_SEA));// 航路上の天気
		itemlist.add(new Item(array[5], R.drawable.icon_hotmenu06).setType(TYPE_MOVE_TRAVEL));// 旅行
		itemlist.add(new Item(array[6], R.drawable.icon_hotmenu07).setType(TYPE_SHOW_ICONBOARD));//アイコン一覧
		itemlist.add(new Item(array[7], R.drawable.icon_hotmenu08).setType(TYPE_SHOW_LANGUAGE));//言語設定
		itemlist.add(new Item(array[8], R.drawable.icon_hotmenu09).setType(TYPE_SHOW_SETUP));//設定
		//リストアダプターの設定
		ListView list = mListView;
		list.setAdapter(new ItemListAdapter(mActivity, R.layout.hotmenu_item, itemlist));
	}

	public void setBookmarkView(BookmarkView bookmarkview) {
		mBookmarkView = bookmarkview;
	}

	public void loadBookmark() {
		// Starts at 1, so the BookmarkView item at index 0 gets no row; each row keeps its
		// BookmarkView index, which a click passes to select.
		int count = mBookmarkView.getItemCount();
		for(int i = 1; i < count; i++) {
			addBookmark(mBookmarkView.getIntegralArea(i), i);
		}
	}

	public void addBookmark(String name, int i) {
		//アイテムリストを作成
		ItemListAdapter adapter = (ItemListAdapter)mListView.getAdapter();
		// A fresh list has 12 rows, so the first bookmark goes to 12 - 11 = 1, right after the
		// first header, and the next to 13 - 11 = 2, after it, keeping load order.
		adapter.insert(new Item(name, R.drawable.icon_marker, i), (adapter.getCount() - mBookmarkAddIndex));
	}

	public void refreshList() {
		//リストを更新
		((ItemListAdapter)mListView.getAdapter()).notifyDataSetChanged();
	}

	public SearchWindow getSearchWindow(){
		return mSearchWindow;
	}


	//ブックマーク編集ダイアログ表示
	private void showBookmarkEditDlg() {
		// The saved reference stops a second dialog from opening while one is shown; the dismiss
		// listener clears it.
		if(mBookmarkDlg == null) {
			//ダイアログ表示
			BookmarkEditDialogFragment dialog = new BookmarkEditDialogFragment();
			dialog.setResultListener(new BookmarkEditDismissListener());
			dialog.setDbAdapter(mDbAdapter);
			dialog.show(mActivity.getSupportFragmentManager(), "BookmarkEdit");
			mBookmarkDlg = dialog;
		}
	}

	public class BookmarkEditDismissListener extends SearchLocationDismissListener {
		@Override
		public void onDismiss(DialogInterface dialogInterface) {
			//変更があれば更新
			if(checkChange()) {
				//ブックマーク情報を更新
				mBookmarkView.clear();
				mBookmarkView.loadDb();
				//リストを更新
				fillList();
				//ブックマークを追加
				loadBookmark();
			}
			//ダイアログを閉じる
			mBookmarkDlg = null;
		}
	}

	private class ItemListAdapter extends ArrayAdapter<Item> {
		private int mResource;

		public ItemListAdapter(Context context, int resource, List<Item> objects) {
			super(context, resource, objects);
			mResource = resource;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Item item = getItem(position);

			LinearLayout itemview;
			//ビューの作成
			if (convertView == null) {
				itemview = new LinearLayout(getContext());
				String inflater = Context.LAYOUT_INFLATER_SERVICE;
				LayoutInflater vi = (LayoutInflater)getContext().getSystemService(inflater);
				// The row layout is inflated into a new LinearLayout, which is why a recycled view
				// can be cast back to LinearLayout.
				vi.inflate(mResource, itemview, true);
				itemview.findViewById(R.id.TitleTextView).setSelected(true);
			} else {
				itemview = (LinearLayout)convertView;
			}

			//アイテム情報の設定
			if(item.mType == TYPE_NULL){
				//カテゴリのレイヤーを表示
				itemview.findViewById(R.id.TitleLayout).setVisibility(View.GONE);
				itemview.findViewById(R.id.CategoryLayout).setVisibility(View.VISIBLE);
				((TextView)itemview.findViewById(R.id.CategoryTextView)).setText(item.mTitle);
			}
			else {
				//タイトルのレイヤーを表示
				itemview.findViewById(R.id.TitleLayout).setVisibility(View.VISIBLE);
				itemview.findViewById(R.id.CategoryLayout).setVisibility(View.GONE);
				((TextView)itemview.findViewById(R.id.TitleTextView)).setText(item.mTitle);
				((ImageView)itemview.findViewById(R.id.IconImageView)).setImageResource(item.mIconId);
			}

			return itemview;
		}
	}

	/**
	 * Row record: title, icon and type drive getView, mBookmarkPosition is the BookmarkView index
	 * for bookmark rows, and mPosition selects the target fragment or tab for move entries.
	 */
	private class Item {
		public String mTitle;
		public int mIconId, mType, mBookmarkPosition, mPosition;

		public Item(String title) {
			mTitle = title;
			mType = HotMenu.TYPE_NULL;
		}

		public Item(String title, int iconid) {
			mTitle = title;
			mIconId = iconid;
		}

		public Item(String title, int iconid, int bookmarkposition) {
			mTitle = title;
			mIconId = iconid;
			mBookmarkPosition = bookmarkposition;
			mType = HotMenu.TYPE_BOOKMARK;
		}

		/**
		 * Returns this so that construction and the setters chain in fillList.
		 */
		public Item setType(int type) {
			mType = type;
			return this;
		}

		public Item setPosition(int position) {
			mPosition = position;
			return this;
		}
	}
}
