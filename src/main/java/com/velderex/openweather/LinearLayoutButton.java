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
	 * Each time a click listener is set, the press selector's touch return is turned off. A click
	 * handler declared in the layout is set by the base constructor, before the selector exists;
	 * initialize then applies the same.
	 */
	@Override
	public void setOnClickListener(View.OnClickListener l) {
		super.setOnClickListener(l);
		if (mPressSelector != null) mPressSelector.setOnTouchReturn(false);
	}
	
	private void initialize() {
		mPressSelector = new PressSelector(this);
		if (hasOnClickListeners()) mPressSelector.setOnTouchReturn(false);
	}
}
