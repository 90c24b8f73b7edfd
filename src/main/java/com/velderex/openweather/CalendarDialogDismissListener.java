/*
 * Carries the outcome of a CalendarDialogFragment to code that extends this class. The dialog
 * clears the date and flag when the listener is set, fills them on a pick and then forwards its
 * dismissal here. A subclass's onDismiss can therefore read the stored values.
 */
package com.velderex.openweather;

import android.content.DialogInterface;

public abstract class CalendarDialogDismissListener implements DialogInterface.OnDismissListener {
    
    private int mYear, mMonth, mDay, mWeek;
    
    private int mRequest;
    
    /**
     * Stays false when the dialog closes by back key or cancel.
     */
    private boolean mSelect;
    
    public void setDate(int year, int month, int day, int week) {
	mYear = year;
	mMonth = month;
	mDay = day;
	mWeek = week;
    }
    
    public void setRequest(int req) {
	mRequest = req;
    }
    
    public void select(boolean select) {
	mSelect = select;
    }
    
    public int getYear() {
	return mYear;
    }
    
    public int getMonth() {
	return mMonth;
    }
    
    public int getDay() {
	return mDay;
    }
    
    public int getWeek() {
	return mWeek;
    }
    
    public int getRequest() {
	return mRequest;
    }
    
    public boolean checkSelect() {
	return mSelect;
    }
}
