package com.velderex.openweather;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Full-screen intro showing the app's name while the first weather loads. It cannot be cancelled;
 * MainActivity dismisses it when the first main data arrives.
 */
public class IntroDialogFragment extends DialogFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_NoTitleBar);
		setCancelable(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		FrameLayout bgview = new FrameLayout(getActivity());
		bgview.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		bgview.setBackgroundColor(Color.rgb(41, 128, 205));

		// The name is the application's label from the manifest.
		TextView textview = new TextView(getActivity());
		textview.setText(getActivity().getApplicationInfo().loadLabel(getActivity().getPackageManager()));
		textview.setTextColor(Color.WHITE);
		textview.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
		bgview.addView(textview, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

		return bgview;
	}
}
