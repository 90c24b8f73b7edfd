/*
 * Shows a consent dialog with three check rows and an "all" row, and reports through the result
 * listener whether the user accepted. onCreateView builds the four Item wrappers and wires the
 * clicks. Each row click toggles its own item and then resyncs the "all" item. The "all" click
 * pushes its new state onto every item. onActivityCreated makes the result listener the dialog's
 * dismiss listener and presets the result to false. So the result is only true when the OK button
 * dismisses the dialog with all three items checked, and setResultListener must be called before
 * the activity is created.
 */
package com.velderex.openweather;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

public class AgreeDialogFragment extends DialogFragment {
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // No title bar; the window background is made transparent later in onActivityCreated so
        // only the inflated layout is drawn.
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Dialog);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View bgview = inflater.inflate(R.layout.agree, container, false);
        
        // Index order matches the ids array in setListener: 0 use, 1 personal, 2 location; the
        // tag-based row clicks rely on this order.
        mItems = new Item[3];
        mItems[0] = new Item((ImageView)bgview.findViewById(R.id.UseImageView));
        mItems[1] = new Item((ImageView)bgview.findViewById(R.id.PersonalImageView));
        mItems[2] = new Item((ImageView)bgview.findViewById(R.id.LocationImageView));
        mAllItem = new Item((ImageView)bgview.findViewById(R.id.AllImageView));
        
        // Item.check indexes this array with the boolean state: 0 is unchecked, 1 is checked.
        mCheckImageId = new int[] {R.drawable.form_unchecked, R.drawable.form_checked};
        
        setListener(bgview);
        
        return bgview;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        Dialog dialog = getDialog();
        dialog.setOnDismissListener(mResultListener);
        // Presets a negative result so that back, outside taps or any dismiss not from OK reports
        // false to the listener.
        mResultListener.setResult(false);
        
        Window window = dialog.getWindow();
        window.getAttributes().windowAnimations = android.R.style.Animation_Dialog;
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
    
    private void setListener(View bgview) {
        bgview.findViewById(R.id.OkButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // OK is accepted only when every one of the three items is checked; the "all" item
                // is never consulted here.
                if (checkItems() == true) {
                    mResultListener.setResult(true);
                    dismiss();
                } else {
                    Toast.makeText(getActivity(), R.string.agree_check_message, Toast.LENGTH_SHORT).show();
                }
            }
        });
        
        int[] ids = {R.id.UseLayout, R.id.PersonalLayout, R.id.LocationLayout};
        
        final int length = ids.length;
        for (int i = 0; i < length; ++i) {
            View view = bgview.findViewById(ids[i]);
            // the tag holds the index of the matching item
            view.setTag(""+i);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mItems[Integer.parseInt(v.getTag().toString())].check();
                    // Recomputes "all" from the three items, so unchecking any one row clears
                    // "all" and checking the last one sets it.
                    mAllItem.check(checkItems());
                }
            });
        }
        
        bgview.findViewById(R.id.AllLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles "all" first, then copies its new value to every row, e.g. "all" going
                // from false to true checks all three.
                setItems(mAllItem.check());
            }
        });
    }

    public void setResultListener(MainActivity.AgreeDismissListener listener) {
        mResultListener = listener;
    }
    
    /**
     * Starts at true and clears on any unchecked item, so it is true only when all entries of
     * mItems are checked.
     */
    private boolean checkItems() {
        boolean check = true;
        
        final int length = mItems.length;
        for (int i = 0; i < length; ++i) {
            if (mItems[i].mCheck == false) check = false;
        }
        
        return check;
    }

    private void setItems(boolean check) {
        final int length = mItems.length;
        for (int i = 0; i < length; ++i) {
            mItems[i].check(check);
        }
    }
    
    private class Item {
        
        public Item(ImageView view) {
            mImageView = view;
            mCheck = false;
        }
        
        /**
         * Flips the state, updates the image, and returns the new state so callers can propagate
         * it.
         */
        public boolean check() {
            check(!mCheck);
            return mCheck;
        }
        
        public void check(boolean check) {
            // Image and flag are set together so the drawn box always matches mCheck.
            mImageView.setImageResource(mCheckImageId[check ? 1 : 0]);
            mCheck = check;
        }
        
        public boolean mCheck;
        
        public ImageView mImageView;
    }
    
    private Item[] mItems;
    
    private Item mAllItem;
    
    private int[] mCheckImageId;
    
    private MainActivity.AgreeDismissListener mResultListener;
}
