package com.velderex.openweather;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class LinearLayoutButton extends LinearLayout {
	private PressSelector mPressSelector;
	
	public LinearLayoutButton(Context context) {
		super(context);
		initialize();
	}
	
	public LinearLayoutButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}
	
	/**
	 * Each time a click listener is set, the press selector's touch return is turned off.
	 * initialize() must already have run.
	 */
	@Override
	public void setOnClickListener(View.OnClickListener l) {
		super.setOnClickListener(l);
		mPressSelector.setOnTouchReturn(false);
	}
	
	private void initialize() {
		mPressSelector = new PressSelector(this);
	}
}
