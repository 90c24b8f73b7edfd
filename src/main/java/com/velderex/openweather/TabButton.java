/*
 * Builds a tab button that stacks an image over a label, centered vertically. setTypes applies the
 * image, alpha, height, margin and text styling from styled attributes. It then records an
 * unselected and a selected value for image alpha, text color and background in two-slot arrays.
 * select uses SELECT_FALSE or SELECT_TRUE as the index into those arrays. The unselected
 * background is taken from the PressSelector attached in initialize.
 */
package com.velderex.openweather;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 탭 버튼
 * 
 *
 */
public class TabButton extends LinearLayout {

	/**
	 * These values are used directly as array indexes in select, so they must stay 0 and 1.
	 */
	public static final int SELECT_FALSE = 0;
	public static final int SELECT_TRUE = 1;

	private ImageView mImageView;
	private TextView mTextView;

	/**
	 * Slot 0 holds the PressSelector's PRESS_FALSE image; slot 1 holds tabSelectBackground, or
	 * null when that attribute is absent.
	 */
	private Drawable[] mSelectBg;

	/**
	 * In both arrays, slot 0 is read back from the child view after the attributes are applied, so
	 * it reflects the styled state, not a hardcoded default.
	 */
	private float[] mImageAlpha;
	private int[] mTextColor;

	private PressSelector mPressSelector;

	public TabButton(Context context) {
		super(context);
		initialize(context);
		setTypes(context, null);
	}

	public TabButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
		setTypes(context, attrs);
	}

	@Override
	public void setOnClickListener(View.OnClickListener l) {
		super.setOnClickListener(l);

		// Runs after super, so installing a click listener always resets the press selector's
		// touch return to false. A click handler declared in the layout is set by the base
		// constructor, before the selector exists; initialize then applies the same.
		if (mPressSelector != null) mPressSelector.setOnTouchReturn(false);
	}

	private void initialize(Context context) {
		ImageView imageview = new ImageView(context);
		imageview.setLayoutParams(new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT
		));
		mImageView = imageview;

		TextView textview = new TextView(context);
		textview.setLayoutParams(new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT
		));
		mTextView = textview;

		this.addView(imageview);
		this.addView(textview);

		// Vertical orientation puts the image above the text; CENTER gravity centers both
		// children.
		this.setOrientation(LinearLayout.VERTICAL);
		this.setGravity(Gravity.CENTER);

		mPressSelector = new PressSelector(this);
		if (hasOnClickListeners()) mPressSelector.setOnTouchReturn(false);
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	private void setTypes(Context context, AttributeSet attrs) {
		TypedArray types = context.obtainStyledAttributes(
				attrs, R.styleable.TabButton
		);

		int id = types.getResourceId(R.styleable.TabButton_tabImage, 0);
		// A resource id of 0 means the attribute is unset, and the image is then left empty.
		if (id > 0) {
			mImageView.setImageResource(id);
		}
		// getFloat falls back to 1, which is fully opaque.
		mImageView.setAlpha(types.getFloat(R.styleable.TabButton_tabImageAlpha, 1));

		LayoutParams params = (LayoutParams) mImageView.getLayoutParams();
		// WRAP_CONTENT is -2, so an absent attribute yields -2.0f, which casts back to -2 and
		// keeps wrap content. This edits the params object assigned in initialize in place, before
		// the first layout.
		params.height = (int) types.getDimension(R.styleable.TabButton_tabImageHeight, LayoutParams.WRAP_CONTENT);
		params.bottomMargin = (int) types.getDimension(R.styleable.TabButton_tabImageMargin, 0);

		mTextView.setText(types.getString(R.styleable.TabButton_tabText));
		float size = types.getDimension(R.styleable.TabButton_tabTextSize, 0);
		// Text size is applied only when the attribute is positive; otherwise the TextView keeps
		// its default size.
		if (size > 0) {
			mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		}
		mTextView.setTextColor(types.getColor(R.styleable.TabButton_tabTextColor, mTextView.getCurrentTextColor()));

		boolean bold = types.getBoolean(R.styleable.TabButton_tabTextBold, false);
		if (bold) {
			// The OR keeps every paint flag already set and adds fake bold.
			mTextView.setPaintFlags(mTextView.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
		}

		mSelectBg = new Drawable[2];

		mSelectBg[0] = mPressSelector.getPressImage(PressSelector.PRESS_FALSE);
		id = types.getResourceId(R.styleable.TabButton_tabSelectBackground, 0);
		// Without this attribute, slot 1 stays null, and select(SELECT_TRUE) then clears the
		// background.
		if (id != 0) {
			// The two-argument getDrawable, which takes a theme, exists only from LOLLIPOP;
			// passing null applies no theme.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				mSelectBg[1] = this.getResources().getDrawable(id);
			} else {
				mSelectBg[1] = this.getResources().getDrawable(id, null);
			}
		}

		if (mImageView != null) {
			mImageAlpha = new float[2];
			// Read after the setAlpha call above, so slot 0 equals tabImageAlpha. For example,
			// tabImageAlpha 0.5 with no tabSelectImageAlpha gives 0.5 in both slots.
			mImageAlpha[0] = mImageView.getAlpha();
			mImageAlpha[1] = types.getFloat(R.styleable.TabButton_tabSelectImageAlpha, mImageAlpha[0]);
		}
		if (mTextView != null) {
			mTextColor = new int[2];
			// Read after setTextColor, so slot 0 is tabTextColor, or the TextView's own color when
			// that attribute is absent.
			mTextColor[0] = mTextView.getCurrentTextColor();
			mTextColor[1] = types.getColor(R.styleable.TabButton_tabSelectTextColor, mTextColor[0]);
		}
		types.recycle();
	}

	/**
	 * 선택 설정
	 * @param index 선택시 : {@link #SELECT_TRUE} / 선택 해제 : {@link #SELECT_FALSE}
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	public void select(int index) {
		ImageView imageview = mImageView;
		TextView textview = mTextView;

		if (imageview != null) {
			// The index must be 0 or 1; any other value throws ArrayIndexOutOfBoundsException
			// here.
			mImageView.setAlpha(mImageAlpha[index]);
		}
		if (textview != null) {
			textview.setTextColor(mTextColor[index]);
		}

		// setBackground exists only from JELLY_BEAN; older levels use setBackgroundDrawable.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			setBackgroundDrawable(mSelectBg[index]);
		} else {
			setBackground(mSelectBg[index]);
		}
	}

	/**
	 * 이미지뷰 반환
	 * @return 이미지뷰
	 */
	public ImageView getImageView() {
		// Alpha or color changes made through this view are not stored in the slot arrays, so the
		// next select overwrites them.
		return mImageView;
	}

	/**
	 * 텍스트뷰 반환
	 * @return 텍스트뷰
	 */
	public TextView getTextView() {
		return mTextView;
	}

}
