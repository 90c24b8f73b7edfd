/*
 * Shows two tappable text options side by side in a LinearLayout and highlights whichever one is
 * chosen. setTypes reads the label text, pixel size, padding, normal and selected colors, and one
 * selected background per option from styled attributes. A tap reads the option's position back
 * from its tag, restyles both options through select, and only then calls the registered listener.
 */
package com.velderex.openweather;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * ON/OFF가 가능한 View
 * 
 *
 */
public class SwitchView extends LinearLayout {

	/**
	 * Receives position 0 or 1, after the tapped option has already been restyled.
	 */
	public interface OnSelectListener {
		public void onSelect(int position);
	}

	/**
	 * Always two entries, and the array index is the option's position.
	 */
	private TextView[] mTextView;

	/**
	 * Selected background resource per position; an unselected option instead gets a transparent
	 * background color.
	 */
	private int[] mSelectBgId;

	private OnSelectListener mSelectListener;

	private int mTextColor;
	private int mSelectTextColor;

	/**
	 * Texts, colors and selected backgrounds come from the attributes, or their defaults when
	 * there are none. select() needs mSelectBgId from setTypes.
	 */
	public SwitchView(Context context) {
		super(context);
		initialize(context);
		setTypes(context, null);
	}

	public SwitchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
		setTypes(context, attrs);
	}

	private void initialize(Context context) {
		this.setLayoutParams(new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT
		));
		
		mTextView = new TextView[2];
		for (int i = 0; i < mTextView.length; i++) {
			TextView textview = new TextView(context);
			textview.setLayoutParams(new LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT
			));
			// Stores the position as the string "0" or "1"; onClick parses it back, so the tag
			// must stay a plain integer string.
			textview.setTag(i + "");
			textview.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					int position = Integer.parseInt(v.getTag().toString());

					// Restyling happens before the callback, so the listener already sees the new
					// highlight; a null listener leaves tapping as a purely visual change.
					select(position);
					if (mSelectListener != null) {
						mSelectListener.onSelect(position);
					}
				}
			});
			mTextView[i] = textview;
			this.addView(textview);
		}
	}

	private void setTypes(Context context, AttributeSet attrs) {
		TypedArray types = context.obtainStyledAttributes(
				attrs, R.styleable.SwitchView
		);

		// In the styleable, 0 and 1 are texts, 2 and 3 are backgrounds, 4 and 5
		// are paddings, 6 is the pixel size, and 7 and 8 are colors.
		float size = types.getDimension(R.styleable.SwitchView_switchTextSize, 0);
		
		// getDimension returns pixels as a float, and the cast truncates: 12.7 becomes 12.
		int vpadding = (int) types.getDimension(R.styleable.SwitchView_switchVerticalPadding, 0);
		int hpadding = (int) types.getDimension(R.styleable.SwitchView_switchHorizontalPadding, 0);
		
		int[] ids = new int[]{
				R.styleable.SwitchView_switchText0, R.styleable.SwitchView_switchText1
		};
		for (int i = 0; i < mTextView.length; i++) {
			TextView textview = mTextView[i];

			textview.setText(types.getString(ids[i]));
			// The size is already in pixels, so COMPLEX_UNIT_PX keeps setTextSize from scaling it
			// a second time.
			textview.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
			textview.setPadding(hpadding, vpadding, hpadding, vpadding);
		}

		// Both colors fall back to black, so without color attributes only the background marks
		// the selected option.
		mTextColor = types.getColor(R.styleable.SwitchView_switchTextColor, Color.BLACK);
		mSelectTextColor = types.getColor(R.styleable.SwitchView_switchSelectTextColor, Color.BLACK);

		mSelectBgId = new int[2];
		// An absent background attribute falls back to the platform checkbox-on drawable.
		mSelectBgId[0] = types.getResourceId(
				R.styleable.SwitchView_switchSelectBackground0, android.R.drawable.checkbox_on_background
		);
		mSelectBgId[1] = types.getResourceId(
				R.styleable.SwitchView_switchSelectBackground1, android.R.drawable.checkbox_on_background
		);
		// Recycled only after the last read; no value may be read from types after this.
		types.recycle();
	}

	/**
	 * 이벤트 리스너 설정
	 * @param listener
	 */
	public void setOnSelectListener(OnSelectListener listener) {
		mSelectListener = listener;
	}

	/**
	 * 선택 아이템 설정
	 * @param position
	 */
	public void select(int position) {
		// A position other than 0 or 1 matches neither option, so both end up unselected. The
		// listener is not called from here.
		for (int i = 0; i < mTextView.length; i++) {
			if (position == i) {
				mTextView[i].setBackgroundResource(mSelectBgId[i]);
				mTextView[i].setTextColor(mSelectTextColor);
			} else {
				mTextView[i].setBackgroundColor(Color.TRANSPARENT);
				mTextView[i].setTextColor(mTextColor);
			}
		}
	}

}
