/*
 * Reuses the location search dialog to add bookmarks. Each result row carries a plus button that
 * asks for confirmation in a popup. A confirmed choice is stored as a bookmark through the shared
 * DbAdapter, and then the caller's result listener is told of the change. The row position travels
 * from the button tag into the popup's request value and back to the dismiss listener, which uses
 * it to find the chosen item.
 */
package com.velderex.openweather;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class BookmarkAddDialogFragment extends SearchLocationDialogFragment {
	private String mPopupText;
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View bgview = super.onCreateView(inflater, container, savedInstanceState);

		mPopupText = getResources().getString(R.string.popup_bookmark_message);
		
		setTitle(R.string.bookmark_add_title);
		
		return bgview;
	}

	protected void setListener(View bgview) {
		super.setListener(bgview);
		
		// Swaps in an adapter that starts with an empty list and shows plus buttons, replacing
		// whatever adapter the superclass set.
		getLocationListView().setAdapter(new AddItemListAdapter(getActivity(), R.layout.bookmark_row, new ArrayList<Item>()));
		
	}
		
	
	private void showPopup(String message, int[] accents, int request) {
		Bundle extras = new Bundle();
		extras.putString("Message", message);
		extras.putIntArray("Accents", accents);
		extras.putInt("Request", request);
		
		PopupDialogFragment frag = new PopupDialogFragment();
		frag.setArguments(extras);
		frag.setResultListener(new AddPopupDismissListener());
		frag.show(getChildFragmentManager(), "Popup");
	}
	
	private class AddItemListAdapter extends ItemListAdapter {
		private int mResource;
		
		public AddItemListAdapter(Context context, int resource, List<Item> objects) {
			super(context, resource, objects);
			mResource = resource;
		}
		public View getView(int position, View convertView, ViewGroup parent) {
			Item item = getItem(position);
		
			LinearLayout itemview;
			if (convertView == null) {
				itemview = new LinearLayout(getContext());
				LayoutInflater vi;
				vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				vi.inflate(mResource, itemview, true);
				
				ImageButton button = (ImageButton) itemview.findViewById(R.id.ActionButton);
				button.setBackgroundResource(R.drawable.btn_plus);
				// The listener is attached only when a row is first built, so it reads the
				// position from the tag that every bind rewrites, which keeps recycled rows
				// pointing at their current item.
				button.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) {
						int position = Integer.parseInt(v.getTag().toString());
						Item item = getItem(position);
						String location = item.mArea[0] + " " + item.mArea[1] + " " + item.mArea[2];
						// The accent range covers just the location at the start of the message;
						// for the areas "A", "B" and "C" the location is "A B C" and the range is
						// 0 to 5.
						showPopup(location + mPopupText, new int[] {0, location.length()}, position);
					}
				});
			}
			else {
				itemview = (LinearLayout) convertView;
			}
			
			TextView textView = (TextView) itemview.findViewById(R.id.TitleTextView);
			textView.setText(item.mArea[0] + " " + item.mArea[1] + " " + item.mArea[2]);
			
			View actionView = itemview.findViewById(R.id.ActionButton);
			actionView.setTag("" + position);
			
			return itemview;
		}
	}
	
	private class AddPopupDismissListener extends PopupDismissListener {
		public void onDismiss(DialogInterface dialog) {
			if (check()) {
				// getRequest returns the row position passed to showPopup, so this is the item
				// whose plus button was pressed.
				Item item = ((Item) getLocationListView().getAdapter().getItem(getRequest()));
				getDbAdapter().createBookmark(item.mCode, item.mArea[0], item.mArea[1], item.mArea[2]);
				getResultListener().change();
			}
		}
	}
}
