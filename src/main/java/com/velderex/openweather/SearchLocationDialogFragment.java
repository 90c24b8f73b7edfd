/*
 * Shows an untitled dialog with a search box over a list of locations. Each text change queries
 * the DbAdapter and refills the list. Tapping a row stores that row's code and area parts in the
 * SearchLocationDismissListener and closes the dialog. The listener and the adapter must be set
 * through setResultListener and setDbAdapter before the view is created. On dismissal the
 * listener's onDismiss runs after the fragment's own handling, so it can read the chosen location
 * and the request number.
 */
package com.velderex.openweather;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class SearchLocationDialogFragment extends DialogFragment {

	/**
	 * Argument key for an int that onCreateView copies into the result listener, which returns it
	 * from getRequest when the dialog closes.
	 */
	public final static String KEY_REQUEST = "Request";

	private SearchLocationDismissListener mResultListener;

	private TextView mTitleTextView;
	private DbAdapter mDbAdapter;
	private ListView mLocationListView;

	/**
	 * True from onCreateView until onDestroyView; search checks it before adding each row and
	 * stops once the view is gone.
	 */
	private boolean mRun;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// No-title style with a no-title-bar theme drops the platform title, so the layout's own
		// TitleTextView is the only heading.
		setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_NoTitleBar);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View bgview = inflater.inflate(R.layout.search_location, container, false);

		Bundle arguments = getArguments();
		// Both the arguments and the listener are needed; otherwise the listener keeps its default
		// request of -1.
		if (arguments != null && mResultListener != null)
			mResultListener.setRequest(arguments.getInt(KEY_REQUEST));

		mTitleTextView = (TextView) bgview.findViewById(R.id.TitleTextView);

		mRun = true;

		// setListener attaches a key listener through getDialog(), so it relies on the dialog
		// already existing when the view is built.
		setListener(bgview);

		return bgview;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Dialog dialog = getDialog();

		Window window = dialog.getWindow();
		// The dialog animation and a transparent window background leave only the inflated layout
		// visible.
		window.getAttributes().windowAnimations = android.R.style.Animation_Dialog;
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	/**
	 * The fragment's own dismiss handling runs first and removes it; then mResultListener.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if (mResultListener != null) mResultListener.onDismiss(dialog);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		mRun = false;
	}

	protected void setListener(View bgview) {

		View view = bgview.findViewById(R.id.CloseButton);
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				dismiss();
			}
		});

		EditText edittext = (EditText) bgview.findViewById(R.id.SearchEditText);
		edittext.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

				// The list is cleared first, so emptying the box leaves no rows; a search runs
				// only when the text is non-empty.
				@SuppressWarnings("unchecked")
				ItemListAdapter itemadapter = (ItemListAdapter) mLocationListView.getAdapter();
				itemadapter.clear();

				String text = s.toString();
				if (text.length() > 0) {
					ArrayList<Item> list = search(text);
					itemadapter.addAll(list);
				}
			}
		});

		ListView listview = (ListView) bgview.findViewById(R.id.LocationListView);
		listview.setAdapter(new ItemListAdapter(getActivity(), R.layout.search_location_row, new ArrayList<Item>()));
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// setLocation runs before dismiss(), and dismiss leads to onDismiss, so the
				// listener already holds the code and area when its own onDismiss is called.
				Item item = (Item) parent.getAdapter().getItem(position);

				mResultListener.setLocation(item.mCode, item.mArea);

				dismiss();
			}
		});

		mLocationListView = listview;

		getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

				// Only ACTION_UP of the back key dismisses, so one press closes the dialog once
				// rather than on both down and up. Returning false leaves the event to the
				// dialog's default handling.
				if (event.getAction() == KeyEvent.ACTION_UP) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						dismiss();
					}
				}

				return false;
			}
		});
	}

	/**
	 * Takes a string resource id; it works only after onCreateView has set mTitleTextView.
	 */
	protected void setTitle(int id) {

		mTitleTextView.setText(id);
	}

	public void setResultListener(SearchLocationDismissListener listener) {
		mResultListener = listener;
	}

	public SearchLocationDismissListener getResultListener() {
		return mResultListener;
	}

	public void setDbAdapter(DbAdapter adapter) {
		mDbAdapter = adapter;
	}

	protected DbAdapter getDbAdapter() {
		return mDbAdapter;
	}

	protected ListView getLocationListView() {
		return mLocationListView;
	}

	/**
	 * Maps each cursor row to an Item: _Area, _SubArea and _Town become area[0], area[1] and
	 * area[2], and _Code becomes the code. A null cursor or zero rows gives an empty list. If mRun
	 * turns false, the loop stops and returns the rows gathered so far, and the cursor is still
	 * closed.
	 */
	protected ArrayList<Item> search(String text) {

		ArrayList<Item> list = new ArrayList<Item>();

		Cursor c = mDbAdapter.fetchLocationForSearch(text);
		if (c != null) {
			if (c.getCount() > 0) {
				do {
					if (!mRun)
						break;

					list.add(new Item(new String[] { c.getString(c.getColumnIndexOrThrow("_Area")), c.getString(c.getColumnIndexOrThrow("_SubArea")), c.getString(c.getColumnIndexOrThrow("_Town")) },
							c.getString(c.getColumnIndexOrThrow("_Code"))));

				} while (c.moveToNext());
			}

			c.close();
		}

		return list;
	}

	/**
	 * One search result: three area parts for display and the code handed to the listener.
	 */
	protected class Item {
		public String[] mArea;
		public String mCode;

		public Item(String[] area, String code) {
			mArea = area;
			mCode = code;
		}
	}

	protected class ItemListAdapter extends ArrayAdapter<Item> {

		private int mResource;

		public ItemListAdapter(Context context, int resource, List<Item> objects) {
			super(context, resource, objects);

			mResource = resource;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			Item item = getItem(position);

			View itemview;

			// A new row is a LinearLayout with the row resource inflated into it; a recycled row
			// is reused and only its text is reset.
			if (convertView == null) {
				itemview = new LinearLayout(getContext());

				LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				vi.inflate(mResource, (LinearLayout) itemview, true);
			}
			else {
				itemview = (LinearLayout) convertView;
			}

			TextView textview = (TextView) itemview.findViewById(R.id.TitleTextView);
			// Joins the three area parts with single spaces, e.g. "A", "B", "C" gives "A B C". A
			// null part appears as "null" through string concatenation.
			textview.setText(item.mArea[0] + " " + item.mArea[1] + " " + item.mArea[2]);

			return itemview;
		}
	}
}
