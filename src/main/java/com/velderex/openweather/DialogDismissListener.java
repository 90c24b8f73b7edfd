package com.velderex.openweather;

import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Carries named values from a dialog to the subclass's onDismiss. A name that was never set reads
 * as the default given.
 */
public abstract class DialogDismissListener implements DialogInterface.OnDismissListener {

	private Bundle mValues = new Bundle();

	public void setValue(String key, boolean value) {
		mValues.putBoolean(key, value);
	}

	public boolean getValueForBool(String key, boolean defValue) {
		return mValues.getBoolean(key, defValue);
	}
}
