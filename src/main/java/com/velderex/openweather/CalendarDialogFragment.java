package com.velderex.openweather;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

/**
 * Shows CalendarView as a dialog. The Month argument is 0-based, as in Calendar. setResultListener
 * must be called before the dialog is created, because onSelect dereferences the listener.
 */
public class CalendarDialogFragment extends DialogFragment {
	
	public static final String KEY_YEAR = "Year";
	
	public static final String KEY_MONTH = "Month";
	
	public static final String KEY_DAY = "Day";
	
	public static final String KEY_REQUEST = "Request";
	
	private CalendarDialogDismissListener mResultListener;
	
	private int mRequest;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		int style = DialogFragment.STYLE_NO_TITLE;
	    int theme = android.R.style.Theme_Dialog;
	    
	    // Dialog Style
	    setStyle(style, theme);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View bgview = inflater.inflate(R.layout.calendar, container, false);
		
		// get arguments
		Bundle arguments = getArguments();
		// Without arguments the grid is never filled and the request stays 0.
		if (arguments != null) {
		    mRequest = arguments.getInt(KEY_REQUEST);
			setListenerWithLayout(bgview, arguments.getInt(KEY_YEAR), arguments.getInt(KEY_MONTH), arguments.getInt(KEY_DAY));
		}
		
		return bgview;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		Dialog dialog = getDialog();
        
        // window animation and background
        Window window = dialog.getWindow();
        window.getAttributes().windowAnimations = android.R.style.Animation_Dialog;
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));		
	}
	
	/**
	 * Fires on every dismissal: date selection, back key or cancel. Only select(true) marks a real
	 * pick. The fragment's own handling runs first and removes it.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if (mResultListener != null) mResultListener.onDismiss(dialog);
	}
	
	private void setListenerWithLayout(View bgview, int year, int month, int day) {
		
		// 캘린더뷰 객체 생성
		CalendarView calendarview = (CalendarView)bgview.findViewById(R.id.CalendarView);
				
		// 선택된 날짜 설정
		calendarview.setContents(year, month, day);
		
		// 선택 시 날짜 적용
		calendarview.setOnSelectListener(new CalendarView.SelectListener() {
			
		    @Override
		    public void onSelect(int year, int month, int day, int week) {
			// Results are stored before dismiss() so the dismiss listener reads them.
			mResultListener.setRequest(mRequest);
			mResultListener.select(true);
			mResultListener.setDate(year, month, day, week);
			dismiss();
		    }
		});
		
		// backkey
		Dialog dialog = getDialog();
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
			    
			    // Dismisses when the back key is released; returning false leaves the default key
			    // handling in place.
			    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) { 
			    	CalendarDialogFragment.this.dismiss();
			    }
			    
			    return false;				
			}
		});
	}	

    /**
     * Resets to "no selection" on each attach, so a reused listener does not report an earlier
     * pick.
     */
    public void setResultListener(CalendarDialogDismissListener listener) {
	mResultListener = listener;
	mResultListener.setDate(0, 0, 0, 0);
	mResultListener.select(false);
    }
}
