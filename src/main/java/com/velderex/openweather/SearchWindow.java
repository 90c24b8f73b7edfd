/*
 * Turns an activity's EditText into a drop-down search. Each text change queries the DbAdapter and
 * fills the popup's list. The popup is then shown under the activity's SearchLayout view, or
 * hidden when there are no matches. Tapping a row sends its location code to the OnSelectListener
 * and hides the popup. The constructor wires everything up, so the activity's layout must already
 * contain SearchLayout.
 */
package com.velderex.openweather;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class SearchWindow extends PopupWindow {

	/**
	 * With more results than this, the popup height is capped at mMaxHeight; otherwise it wraps
	 * its content. For example, 7 results give mMaxHeight and 3 results give WRAP_CONTENT.
	 */
	private final static int MAX_SHOW_SIZE = 5;

	private DbAdapter mDbAdapter;
	private EditText mEditText;
	private View mEditLayout;
	private ListView mLocationListView;
	private Activity mActivity;

	private int mMaxHeight;

	private OnSelectListener mSelectListener;

	public SearchWindow(Activity activity, DbAdapter adapter, EditText edittext) {

		setContentView(activity.getLayoutInflater().inflate(R.layout.search, null));
		// A focusable popup receives key events, which the back-key listener below depends on.
		setFocusable(true);

		mActivity = activity;
		mDbAdapter = adapter;
		mEditText = edittext;
		mEditLayout = activity.findViewById(R.id.SearchLayout);
		// getDimension returns pixels as a float; the cast drops the fraction.
		mMaxHeight = (int) activity.getResources().getDimension(R.dimen.search_max);

		setListener(activity);
	}

	public void setListener(Activity activity) {

		mEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				// Hides the popup before every edit. afterTextChanged shows it again only when the
				// new text has matches, so each change re-anchors and resizes it.
				dismiss();
			}

			@SuppressWarnings("unchecked")
			@Override
			public void afterTextChanged(Editable s) {

				// The list is cleared first, so an emptied box or a search with no matches leaves
				// no stale rows behind.
				ItemListAdapter itemadapter = (ItemListAdapter) mLocationListView.getAdapter();
				itemadapter.clear();

				String text = s.toString();
				if (text.length() > 0) {

					ArrayList<Item> list = search(text);
					int size = list.size();
					if (size > 0) {
						itemadapter.addAll(list);

						if (size > MAX_SHOW_SIZE)
							setHeight(mMaxHeight);
						else
							setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

						show();
					}
					else
						dismiss();
				}
				else
					dismiss();
			}
		});

		// The content view was set in the constructor before setListener was called, so the list
		// can be found here.
		View bgview = getContentView();

		ListView listview = (ListView) bgview.findViewById(R.id.LocationListView);
		listview.setAdapter(new ItemListAdapter(activity, R.layout.search_row, new ArrayList<Item>()));
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				if (mSelectListener != null)
					mSelectListener.onSelect(((Item) parent.getAdapter().getItem(position)).mCode);

				dismiss();
			}
		});

		mLocationListView = listview;

		// The content view must be focusable in touch mode to receive the back-key events handled
		// below.
		bgview.setFocusableInTouchMode(true);
		bgview.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {

				if (event.getAction() == KeyEvent.ACTION_UP) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						dismiss();
					}
				}

				return false;
			}
		});
	}

	public void show() {

		// Copies the anchor's width only while the popup width is still 0. If the anchor is not
		// yet measured, its width is also 0, and the copy is retried on the next show.
		if (getWidth() == 0)
			setWidth(mEditLayout.getWidth());

		showAsDropDown(mEditLayout);
	}

	/**
	 * Uses the same column-to-Item mapping as the dialog search, but with no early stop. A null
	 * cursor or zero rows gives an empty list.
	 */
	private ArrayList<Item> search(String text) {

		ArrayList<Item> list = new ArrayList<Item>();

		Cursor c = mDbAdapter.fetchLocationForSearch(text);
		if (c != null) {
			if (c.getCount() > 0) {
				do {
					list.add(new Item(new String[] { c.getString(c.getColumnIndexOrThrow("_Area")), c.getString(c.getColumnIndexOrThrow("_SubArea")), c.getString(c.getColumnIndexOrThrow("_Town")) },
							c.getString(c.getColumnIndexOrThrow("_Code"))));

				} while (c.moveToNext());
			}

			c.close();
		}

		return list;
	}

	public void clear() {
		// Setting empty text fires the watcher, which clears the list and dismisses the popup.
		mEditText.setText("");
	}

	public void hideSoftKeypad() {
		// Hides the soft keyboard attached to the EditText's window.
		InputMethodManager mInputMethodManager = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		mInputMethodManager.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
	}

	public void setOnSelectListener(OnSelectListener listener) {
		mSelectListener = listener;
	}

	private class Item {
		public String[] mArea;
		public String mCode;

		public Item(String[] area, String code) {
			mArea = area;
			mCode = code;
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

			View itemview;

			if (convertView == null) {
				itemview = new LinearLayout(getContext());

				LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				vi.inflate(mResource, (LinearLayout) itemview, true);
			}
			else {
				itemview = convertView;
			}

			TextView textview = (TextView) itemview.findViewById(R.id.TitleTextView);
			textview.setText(item.mArea[0] + " " + item.mArea[1] + " " + item.mArea[2]);

			return itemview;
		}
	}

	/**
	 * Receives the code of the tapped row.
	 */
	public interface OnSelectListener {
		public void onSelect(String code);
	}
}
