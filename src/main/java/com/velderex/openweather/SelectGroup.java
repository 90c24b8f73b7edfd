/*
 * Makes image/text pairs act as one single-choice group. Tapping either view of a pair gives its
 * image the selected drawable and resets all others to the normal drawable. The pair's index is
 * then reported to the OnSelectListener. Indexes follow the order of the id arrays passed to the
 * constructor.
 */
package com.velderex.openweather;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class SelectGroup {

	private Views[] mViews;
	private int mImageId;
	private int mSelectImageId;
	private OnSelectListener mSelectListener;

	/**
	 * Image and text ids are paired by index. The loop runs over imageids.length, so textids needs
	 * at least as many entries.
	 */
	public SelectGroup(View bgview, int[] imageids, int[] textids, int imageid, int selectimageid) {

		int length = imageids.length;
		mViews = new Views[length];

		for (int i = 0; i < length; ++i) {
			mViews[i] = new Views((ImageView) bgview.findViewById(imageids[i]), (TextView) bgview.findViewById(textids[i]), i);
		}

		mImageId = imageid;
		mSelectImageId = selectimageid;
	}

	public void setOnSelectListener(OnSelectListener listener) {
		mSelectListener = listener;
	}

	public TextView getTextView(int position) {
		return mViews[position].mTextView;
	}

	public int getViewLength() {
		return mViews.length;
	}

	/**
	 * Never calls the listener, so setting a selection from code writes nothing back. A position
	 * outside the range leaves every pair unselected; for example, select(5) with 3 pairs unchecks
	 * all three.
	 */
	public void select(int position) {

		int length = mViews.length;
		for (int i = 0; i < length; ++i) {
			if (i == position)
				mViews[i].active(true);
			else
				mViews[i].active(false);
		}
	}

	private class Views {
		public ImageView mImageView;
		public TextView mTextView;
		public int mPosition;

		public Views(ImageView imageview, TextView textview, int position) {

			mPosition = position;

			imageview.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// The new selection is drawn before the listener is notified.
					select(mPosition);
					if (mSelectListener != null)
						mSelectListener.onSelect(mPosition);
				}
			});

			mImageView = imageview;

			textview.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					select(mPosition);
					if (mSelectListener != null)
						mSelectListener.onSelect(mPosition);
				}
			});

			mTextView = textview;
		}

		public void active(boolean active) {
			mImageView.setImageResource(active ? mSelectImageId : mImageId);
		}
	}

	public interface OnSelectListener {
		public void onSelect(int position);
	}
}
