package com.velderex.openweather;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.TimePicker;

/**
 * 시간 Dialog Fragment
 * 
 *
 */
public class TimeDialogFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

	public static final String KEY_REQUEST = "Request";
	public static final String KEY_HOUR = "Hour";
	public static final String KEY_MINUTE = "Minute";

	private TimeDialogDismissListener mResultListener;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// 12:00 is used only when there are no arguments. Missing keys inside the arguments read
		// as 0.
		int hour = 12;
		int minute = 0;

		Bundle arguments = getArguments();
		if (arguments != null) {
			hour = arguments.getInt(KEY_HOUR);
			minute = arguments.getInt(KEY_MINUTE);

			if (mResultListener != null) {
				// The request code and the shown time reach the listener only if
				// setResultListener was called before the dialog is created. A dialog closed
				// without a set reports the time it opened with.
				mResultListener.setRequest(arguments.getInt(KEY_REQUEST));
				mResultListener.setTime(hour, minute);
			}
		}

		// true selects 24-hour display.
		return new TimePickerDialog(
				getActivity(), TimePickerDialog.THEME_HOLO_LIGHT, this, hour, minute, true
		);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// After the fragment's own handling. TimePickerDialog reports the time before dismissing,
		// so the listener holds the time when dismissed.
		if (mResultListener != null) mResultListener.onDismiss(dialog);
	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		// Requires setResultListener to have been called.
		mResultListener.setTime(hourOfDay, minute);
	}

	/**
	 * 시간 리스너 설정
	 * @param listener
	 */
	public void setResultListener(TimeDialogDismissListener listener) {
		mResultListener = listener;
	}

}
