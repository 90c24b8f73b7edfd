/*
 * Shows a small dialog with a title and an icon, both taken from the fragment arguments. It closes
 * on its own back button or on the hardware back key. Every way of closing goes through onDismiss,
 * which passes the event on to the listener set with setResultListener.
 */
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
import android.widget.ImageView;
import android.widget.TextView;

public class IconDialogFragment extends DialogFragment {
	/**
	 * These are the keys expected in the arguments bundle; onCreateView reads the same literal
	 * strings.
	 */
	public static final String KEY_TEXT = "Text", KEY_IMAGEID = "ImageId";
	private DialogInterface.OnDismissListener mResultListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Dialog);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		//レイアウト作成
		View bgview = inflater.inflate(R.layout.icon, container, false);
		//キーに応じたテキストとアイコンを設定
		Bundle arguments = getArguments();
		if(arguments != null) {
			((TextView)bgview.findViewById(R.id.TitleTextView)).setText(getResources().getString(R.string.setup_icon_title) + " " + arguments.getString("Text"));
			((ImageView)bgview.findViewById(R.id.IconImageView)).setImageResource(arguments.getInt("ImageId"));
		}
		//イベント処理の設定
		setListener(bgview);
		return bgview;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		//結果の設定
		Dialog dialog = getDialog();
		//アニメーションの設定
		Window window = dialog.getWindow();
		window.getAttributes().windowAnimations = android.R.style.Animation_Dialog;
		// Clearing the window background leaves only the inflated layout visible.
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	/**
	 * After the fragment's own handling, which removes it. Reaches the listener only if
	 * setResultListener was called.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if(mResultListener != null) mResultListener.onDismiss(dialog);
	}

	private void setListener(View bgview){
		//戻るボタンを押す
		bgview.findViewById(R.id.BackButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		//戻るボタンを押す(HWB)
		getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
				// Reacts on key release only, and returning false leaves the event unconsumed.
				if(keyEvent.getAction() == KeyEvent.ACTION_UP){
					if(keyCode == KeyEvent.KEYCODE_BACK){
						dismiss();
					}
				}
				return false;
			}
		});
	}

	public void setResultListener(DialogInterface.OnDismissListener listener) {
		mResultListener = listener;
	}
}
