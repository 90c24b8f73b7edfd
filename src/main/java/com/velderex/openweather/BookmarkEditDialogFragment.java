/*
 * Shows the stored bookmarks, minus the first row, as a list with delete buttons, and opens the
 * add dialog from its add button. Each delete or successful add rebuilds the list from the
 * database and calls change on the result listener. Every dismissal is also forwarded to that
 * listener. setDbAdapter must be called before the fragment is shown because onCreateView already
 * reads the database, and the delete and add handlers call the result listener without a null
 * check. mDialog keeps at most one add dialog open at a time.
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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class BookmarkEditDialogFragment extends DialogFragment {
	private SearchLocationDismissListener mResultListener;
	private DbAdapter mDbAdapter;
	private ListView mLocationListView;
	private DialogFragment mDialog;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_NoTitleBar);
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View bgview = inflater.inflate(R.layout.bookmark_edit, container, false);
		
		mLocationListView = (ListView) bgview.findViewById(R.id.LocationListView);
		// Cleared on every view creation so the add button can open a dialog again after the view
		// is rebuilt.
		mDialog = null;
		
		setListener(bgview);
		fillList();
		
		return bgview;
	}
	
	public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);        

        Dialog dialog = getDialog();
        
        Window window = dialog.getWindow();
        window.getAttributes().windowAnimations = android.R.style.Animation_Dialog;
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * Runs on every dismissal path (the close button, the back key or outside touches): first the
     * fragment's own handling, which removes it, then the caller's listener.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (mResultListener != null) mResultListener.onDismiss(dialog);
    }

    private void setListener(View bgview) {
		View view = bgview.findViewById(R.id.CloseButton);
		view.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		view = bgview.findViewById(R.id.AddButton);
		view.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showBookmarkAddDlg();				
			}
		});
		
		// getDialog must already exist at this point, which holds when the fragment is shown as a
		// dialog.
		getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
			
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if(event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK ) {
					dismiss();
				}
				// Returning false leaves the key event unconsumed even after dismissing.
				return false;
			}
		});
	}
	
	public void setResultListener(SearchLocationDismissListener listener) {
		mResultListener = listener;
	}	
	
	public void setDbAdapter(DbAdapter adapter) {
		mDbAdapter = adapter;
	}
	
	
	private void fillList() {
		ArrayList<Item> list = new ArrayList<Item>();
		
		Cursor c = mDbAdapter.fetchRow("Bookmark");
		if (c != null) {
			// The first row is the current location, so it is skipped
			if (c.getCount() > 0 && c.moveToNext()) {
				// Starting at 1 caps the list at MAX_COUNT - 1 rows, six with MAX_COUNT at 7, the
				// same number of bookmark tabs the strip holds beside its Now tab.
				for (int i = 1; i < BookmarkView.MAX_COUNT; i++) {
					list.add(new Item(
								c.getString(c.getColumnIndexOrThrow("_Area")) + " "
								+ c.getString(c.getColumnIndexOrThrow("_SubArea")) + " "
								+ c.getString(c.getColumnIndexOrThrow("_Town")), 
								c.getInt(c.getColumnIndexOrThrow("_Rowid"))
									));

					// Stops early when the cursor runs out before the cap.
					if (!c.moveToNext()) break;
				}
			}
			c.close();
		}
		
		// A fresh adapter on every call, so deletes and adds show up once the list is refilled.
		mLocationListView.setAdapter(new ItemListAdapter(getActivity(), R.layout.bookmark_row, list));
	}
	
	public void showBookmarkAddDlg() {
		// A second press while the add dialog is still open does nothing.
		if (mDialog == null) {
			BookmarkAddDialogFragment frag = new BookmarkAddDialogFragment();
			frag.setResultListener(new BookmarkAddDismissListener());
			frag.setDbAdapter(mDbAdapter);
			frag.show(getActivity().getSupportFragmentManager(), "BookmarkAdd");
			mDialog = frag;
		}
	}
	
	public class BookmarkAddDismissListener extends SearchLocationDismissListener {
		public void onDismiss(DialogInterface dialog) {
			// The list is refilled and the change passed on only when the add dialog reports one;
			// mDialog is cleared in every case so the add button can open the dialog again.
			if (checkChange()) {
				fillList();	
				mResultListener.change();
			}
			
			mDialog = null;
		}
	}
	
	private class ItemListAdapter extends ArrayAdapter<Item> {
		private int mResource;
		
		public ItemListAdapter(Context context, int resource, List<Item> objects) {
			super(context, resource, objects);
			mResource = resource;
		}
		public View getView(int position, View convertView, ViewGroup parent) {
			Item item = getItem(position);
		
			LinearLayout itemview;
			if (convertView == null) {
				itemview = new LinearLayout(getContext());
				LayoutInflater vi;
				vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				vi.inflate(mResource, itemview, true);
				
				ImageButton deleteButton = (ImageButton) itemview.findViewById(R.id.ActionButton);
				deleteButton.setBackgroundResource(R.drawable.btn_delete);
				deleteButton.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) {
						// The tag holds the database row id set during binding, not the list
						// position, so the delete targets the right row even after the list has
						// been refilled.
						mDbAdapter.deleteRow(Integer.parseInt(v.getTag().toString()), "Bookmark");
						fillList();
						mResultListener.change();
					}
				});							
			}
			else {
				itemview = (LinearLayout) convertView;
			}
			
			TextView textView = (TextView) itemview.findViewById(R.id.TitleTextView);
			textView.setText(item.mTitle);
			
			View actionView = itemview.findViewById(R.id.ActionButton);
			actionView.setTag("" + item.mRowId);
						
			return itemview;
		}
	}

	private class Item {
		public String mTitle;
		public int mRowId;
		
		private Item(String title, int rowId) {
			mTitle = title;
			mRowId = rowId;
		}
	}
}
