package io.draveza.service.main.listener;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener set by the SDK itself. ReflectionUtil tells it apart from the app's own
 * listeners; on its own it does nothing and leaves the touch to the view.
 */
public class NoOpListener implements View.OnTouchListener {

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}
}
